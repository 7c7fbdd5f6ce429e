/*
 * Runs a repeating poller while started and offers helpers that fetch JSON over HTTP GET.
 * getJSONObjectFromURI prefixes the host held in DataHolder.dixeIO and, on any failure, switches
 * to the other configured host and tries once more. getJSONObjectFromURL copies header pairs onto
 * the connection, and getInternalJSONObjectFromURL reads the body on a worker thread under a
 * 5-second watchdog before parsing it. onCreate schedules the poller and onDestroy cancels it and
 * shuts the scheduler down.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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

/**
 * Started by GameDixePrepareTurnActivity in onStart and stopped in onPause or onStop. From
 * creation it runs poller every 3 seconds on a single scheduler thread.
 */
public class GameDixePrepareTurnService extends Service{
    /**
     * Set in onCreate from the application-wide LocalBroadcastManager, the one the activity
     * registers its receiver with.
     */
    LocalBroadcastManager broadcaster;
    public final static String INIT_RESULT="REQUEST_PROCESSED";
    public static final String MSG_STATUS="STATUS";

    /**
     * Handle of the scheduled poller, set by pollPeriodically and cleared by stopPolling.
     */
    ScheduledFuture pollerHandle;

    /**
     * One thread: with scheduleAtFixedRate a slow poller run delays the next one rather than
     * overlapping it.
     */
    private final ScheduledExecutorService scheduler=Executors.newScheduledThreadPool(1);
    private String gameKey;

    final Runnable poller=new Runnable(){
        public void run(){
            try{
                final Intent intentSend=new Intent(INIT_RESULT);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(){
        super.onCreate();
        broadcaster=LocalBroadcastManager.getInstance(this);
        pollPeriodically(3);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // Each start command with an intent replaces gameKey with the one from the new intent.
        if(intent!=null){
            gameKey=intent.getExtras().getString("gameKey");
        }

        // The base implementation returns a sticky mode, so a system restart may deliver a null
        // intent, which the check above skips, leaving gameKey unset in the new instance.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy(){
        // Cancels the poller first, then shutdownNow interrupts the scheduler thread and drops
        // queued runs.
        stopPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent){
        // Binding throws, so the service is used only through startService and stopService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class LocalBinder extends Binder{
        GameDixePrepareTurnService getService(){
            return GameDixePrepareTurnService.this;
        }
    }

    /**
     * Prefixes the current host from DataHolder.dixeIO and sends ht as request headers. On any
     * failure the host is switched and the request tried once more; a second failure propagates.
     * Example: if dixeIO equals dixeIOfree it becomes dixeIOnumericable, and any other value
     * becomes dixeIOfree. The switch stays in DataHolder for later calls.
     */
    public JSONObject getJSONObjectFromURI(String sUri,Hashtable ht) throws IOException,JSONException,InterruptedException,ExecutionException{
        JSONObject jResponse;

        try{
            jResponse=getJSONObjectFromURL(DataHolder.dixeIO+sUri,ht);
        }
        catch(Exception e){
            if(DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))){
                DataHolder.dixeIO=getString(R.string.dixeIOnumericable);
            }
            else{
                DataHolder.dixeIO=getString(R.string.dixeIOfree);
            }
            jResponse=getJSONObjectFromURL(DataHolder.dixeIO+sUri,ht);
        }

        return(jResponse);
    }

    /**
     * Same host switch and single retry as above, with no headers.
     */
    public JSONObject getJSONObjectFromURI(String sUri) throws IOException,JSONException,InterruptedException,ExecutionException{
        JSONObject jResponse;

        try{
            jResponse=getJSONObjectFromURL(DataHolder.dixeIO+sUri);
        }
        catch(Exception e){
            if(DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))){
                DataHolder.dixeIO=getString(R.string.dixeIOnumericable);
            }
            else{
                DataHolder.dixeIO=getString(R.string.dixeIOfree);
            }
            jResponse=getJSONObjectFromURL(DataHolder.dixeIO+sUri);
        }

        return(jResponse);
    }

    /**
     * Each key and value of ht must be a String or the cast throws ClassCastException;
     * addRequestProperty adds a header rather than replacing one.
     */
    public JSONObject getJSONObjectFromURL(String sUrl,Hashtable ht) throws IOException,JSONException,InterruptedException,ExecutionException{
        Log.d("getJSONObjectFromURL==>",sUrl);
        final HttpURLConnection urlConnection=initConnection(sUrl);

        // Add properties
        Enumeration eKey=ht.keys();
        while(eKey.hasMoreElements()){
            String key=(String)eKey.nextElement();
            String value=(String)ht.get(key);
            urlConnection.addRequestProperty(key,value);
        }

        return getInternalJSONObjectFromURL(urlConnection);
    }

    public static JSONObject getJSONObjectFromURL(String sUrl) throws IOException,JSONException,InterruptedException,ExecutionException{
        final HttpURLConnection urlConnection=initConnection(sUrl);

        return getInternalJSONObjectFromURL(urlConnection);
    }

    /**
     * Reads the body on a worker of a two-thread executor while a watchdog waits 5000 ms. If the
     * read finishes first, shutdownNow drops the watchdog and the body is parsed; otherwise the
     * watchdog disconnects and cancels the read, and handler.get throws CancellationException,
     * which is unchecked and not in the throws list. Errors inside the read reach the caller
     * wrapped in ExecutionException.
     */
    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection)
            throws IOException,JSONException,InterruptedException,ExecutionException{
        final ScheduledExecutorService executor=Executors.newScheduledThreadPool(2);

        // Add task/runnable to executor
        final Future<String> handler=executor.submit(new Callable<String>(){
            @Override
            public String call() throws Exception{
                String line;
                BufferedReader rd=null;
                final StringBuilder sb=new StringBuilder();

                urlConnection.connect();

                try{
                    rd=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }
                catch(Exception e){
                    // error, no reader
                    e.printStackTrace();
                    // getInputStream throws for an HTTP error status, among other causes; rd is
                    // then null, readLine below throws, and the caller sees it as
                    // ExecutionException.
                    rd=null;
                }
                try{
                    while((line=rd.readLine())!=null){
                        // Every line, the last included, ends with a newline, which JSON parsing
                        // ignores.
                        sb.append(line+'\n');
                    }
                }
                finally{
                    if(rd!=null){
                        rd.close();
                    }
                    urlConnection.disconnect();
                }

                return sb.toString();
            }
        });

        // Timeout
        executor.schedule(new Runnable(){
            @Override
            public void run(){
                urlConnection.disconnect();
                handler.cancel(true);
                executor.shutdownNow();
            }
        },5000,TimeUnit.MILLISECONDS);

        // Wait for task
        final String result=handler.get();
        executor.shutdownNow();

        // A body that is not a JSON object, an empty one included, throws JSONException.
        return new JSONObject(result);
    }

    // Initialize connection
    private static HttpURLConnection initConnection(String sUrl)
            throws IOException,JSONException{
        final HttpURLConnection urlConnection=(HttpURLConnection)new URL(sUrl).openConnection();

        urlConnection.setRequestMethod("GET");
        // These limits are longer than the 5-second watchdog, which ends a slow request first.
        urlConnection.setReadTimeout(10000);   //milliseconds
        urlConnection.setConnectTimeout(15000); //milliseconds

        return urlConnection;
    }

    public void pollPeriodically(long iPeriod){
        // The first run comes after one period, then one every period; onCreate passes 3, giving
        // runs at 3 s, 6 s, 9 s and so on.
        pollerHandle=scheduler.scheduleAtFixedRate(poller,iPeriod,iPeriod,TimeUnit.SECONDS);
    }

    public void stopPolling(){
        // onCreate always schedules poller, so pollerHandle is set here. Passing true interrupts a
        // run in progress.
        pollerHandle.cancel(true);
        pollerHandle=null;
    }
}
