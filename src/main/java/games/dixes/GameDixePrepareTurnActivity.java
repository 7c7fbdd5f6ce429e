/*
 * Shows the dixes of one game, given in the intent as gameKey, as a row of pictures above a row of
 * names. NetworkCallTask fetches the list with the account token, retrying once after a token
 * timeout, and hands the ids to showDixes. showDixes removes cells for ids no longer listed and
 * adds cells for new ones, each starting a DixeCallTask that looks up the dixe and loads its
 * picture. onStart starts GameDixePrepareTurnService and registers a receiver for its broadcasts;
 * onPause and onStop undo both and cancel the list request, and onResume restarts them.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * reconnect, simpleReconnect, getJSONObjectFromURI and goHistory are not declared here, so they
 * come from ParentActivity or its ancestors; DataHolder holds the shared login state, host and
 * locale read throughout.
 */
public class GameDixePrepareTurnActivity extends ParentActivity {
    private ImageView ivDisconnected=null;
    /**
     * Message for the disconnected icon's dialog and the list error dialog. The icon's click
     * listener reads this field when clicked, so a later failure in NetworkCallTask changes what
     * that dialog shows.
     */
    private String network_msg=null;
    /**
     * The list request in flight, or the last one run. Only a cancelled task is replaced in
     * onResume; one that completed stays as is.
     */
    private AsyncTask networkCall=null;

    private String gameKey;
    private Hashtable hDixes;
    private Hashtable hDixesAtk;
    private Hashtable hDixesDef;

    /**
     * trDixes1 receives the pictures and trDixes2 the names, as showDixes is called; the cell at
     * index i in one row belongs with index i in the other.
     */
    private TableRow trDixes1,trDixes2;
    private TableRow trDixesAtk1,trDixesAtk2;
    private TableRow trDixesDef1,trDixesDef2;

    /**
     * The height of clDixes sets the width of each new picture in showDixes.
     */
    private ConstraintLayout clDixes,clDixesAtk,clDixesDef;

    private Context mContext;
    private Intent myIntent;
    /**
     * True between onPause and the next onStart or onResume. onStart clears it, so after a stop
     * the receiver and service are set up once, by onStart, and onResume skips its own setup.
     */
    private boolean paused=false;

    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_dixe_prepare_turn);
        mContext=this;

        // getExtras returns null when the intent has no extras, and this line then throws; the key
        // is forwarded to the service in onStart and used in the list URL.
        gameKey=this.getIntent().getExtras().getString("gameKey");

        hDixes=new Hashtable();
        hDixesAtk=new Hashtable();
        hDixesDef=new Hashtable();

        trDixes1=findViewById(R.id.TableRow_dixes1);
        trDixes2=findViewById(R.id.TableRow_dixes2);
        trDixesAtk1=findViewById(R.id.TableRow_dixes_atk1);
        trDixesAtk2=findViewById(R.id.TableRow_dixes_atk2);
        trDixesDef1=findViewById(R.id.TableRow_dixes_def1);
        trDixesDef2=findViewById(R.id.TableRow_dixes_def2);

        clDixes=findViewById(R.id.cl_dixes);
        clDixesAtk=findViewById(R.id.cl_dixes_atk);
        clDixesDef=findViewById(R.id.cl_dixes_def);

        ivDisconnected=findViewById(R.id.image_disconnected);

        // Registered for INIT_RESULT in onStart and onResume and unregistered in onPause and
        // onStop; it reads the status extra of each broadcast.
        receiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context,Intent intent){
                intent.getStringExtra(GameDixePrepareTurnService.MSG_STATUS);
            }
        };
        // Logged in but with no account object: reconnect on the UI thread. A failure does not end
        // the screen; it shows a tappable disconnected icon whose dialog explains the cause.
        if(DataHolder.connected&&DataHolder.account==null){
            try{
                reconnect();
            }
            catch(Exception e){
                network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                // The exception message picks the text: "network" gives networkKOWithCache,
                // "google" gives googleKOWithCache, and any other message, null included, keeps
                // pageNotConnected.
                if("network".equals(e.getMessage())){
                    network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if("google".equals(e.getMessage())){
                    network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        new AlertDialog.Builder(GameDixePrepareTurnActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int which){

                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
        // The list request starts here. onPause and onStop cancel it; onResume starts it again.
        networkCall=new NetworkCallTask(GameDixePrepareTurnActivity.this).execute();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Same check as in onCreate, which runs just before this on first launch; it only tries
        // again if the account is still missing.
        if(DataHolder.connected&&DataHolder.account==null){
            try{
                reconnect();
            }
            catch(Exception e){
                network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(e.getMessage())){
                    network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if("google".equals(e.getMessage())){
                    network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        new AlertDialog.Builder(GameDixePrepareTurnActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int which){

                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }

        // After a pause without a stop, onStart is not called again, so what onPause stopped is
        // started here.
        if(paused){
            paused=false;
            // Restores what onPause undid, reusing the intent built in the last onStart.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter(GameDixePrepareTurnService.INIT_RESULT));
            startService(myIntent);
        }
        // A list request cancelled by onPause or onStop is started again.
        if(networkCall!=null&&networkCall.isCancelled()){
            // A new task object is needed because an AsyncTask instance can be executed only once.
            networkCall=new NetworkCallTask(GameDixePrepareTurnActivity.this).execute();
        }
    }

    @Override
    protected void onStart(){
        paused=false;
        // A new intent on each start, carrying gameKey; onPause, onStop and onResume reuse it to
        // stop or restart the service.
        myIntent=new Intent(this,GameDixePrepareTurnService.class);
        myIntent.putExtra("gameKey",gameKey);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter(GameDixePrepareTurnService.INIT_RESULT));
        startService(myIntent);
        super.onStart();
    }

    @Override
    protected void onStop(){
        // onStop usually follows onPause, so these steps repeat what onPause already did.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopService(myIntent);
        if(networkCall!=null){
            // cancel(true) interrupts the background thread if it is running, and AsyncTask then
            // calls onCancelled instead of onPostExecute, so the rows are not touched.
            networkCall.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onPause(){
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Registration and service start happen in onStart, and again in onResume after a pause
        // without a stop.
        paused=true;
        stopService(myIntent);
        if(networkCall!=null){
            networkCall.cancel(true);
        }
        super.onPause();
    }

    /**
     * Brings the two rows in line with vDixes, a list of id strings. First, each name cell whose
     * text is not in vDixes is removed together with the picture cell at the same index; then each
     * id without a name cell gets a new picture cell, name cell and DixeCallTask. Example: names
     * A, B, C with vDixes [B, D] keep B and append D, giving B, D. trPictures must have a child at
     * every index trNames has.
     */
    private void showDixes(TableRow trPictures,TableRow trNames,ConstraintLayout cl,Vector vDixes){
        try{
            for(int i=0;i<trNames.getChildCount();i++){
                View v=trNames.getChildAt(i);
                boolean bFound=false;

                // A child that is not a TextView counts as not found and is removed.
                if(v instanceof TextView){
                    if(vDixes.contains(((TextView)v).getText().toString())){
                        bFound=true;
                    }
                }
                if(!bFound){
                    trPictures.removeViewAt(i);
                    trNames.removeViewAt(i);
                    // Removal shifts later children down by one, so i is stepped back to check the
                    // child that moved into this index.
                    i--;
                }
            }

            Enumeration eDixes=vDixes.elements();
            while(eDixes.hasMoreElements()){
                String dId=(String)eDixes.nextElement();

                boolean bDixeFound=false;
                // Linear scan of the names row; cells added for earlier ids are included, so an id
                // repeated in vDixes gets only one cell.
                for(int i=0;i<trNames.getChildCount();i++){
                    View v=trNames.getChildAt(i);

                    if(v instanceof TextView){
                        if(((TextView)v).getText().toString().equals(dId)){
                            bDixeFound=true;
                        }
                    }
                }

                if(!bDixeFound){
                    //dixes image
                    ImageView iv=new ImageView(mContext);
                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Width is 90% of the container's height, e.g. 200 px gives 180 px; before
                    // layout getHeight returns 0, so the picture is 0 wide.
                    iv.setLayoutParams(new TableRow.LayoutParams((int)(((double)cl.getHeight())*0.9),
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    trPictures.addView(iv);

                    //dixes name
                    TextView tView=new TextView(mContext);
                    tView.setText(dId);
                    tView.setLines(1);
                    tView.setGravity(Gravity.CENTER); // to center the text
                    trNames.addView(tView);

                    //dixes json + picture
                    Hashtable hDIx=new Hashtable();
                    hDIx.put("dixeId",dId);
                    hDIx.put("imageView",iv);
                    // The thread pool lets several picture loads run at once instead of one after
                    // another on the default serial executor.
                    new DixeCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,hDIx);
                }
            }

        }
        catch(Exception e){
            // Any exception stops the update part way and shows the unknown-error dialog; the rows
            // keep whatever was already changed.
            e.printStackTrace();
            try{
                new AlertDialog.Builder(GameDixePrepareTurnActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(DataHolder.res.getString(R.string.msg_error_unknown)).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which){
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
            catch(Exception ee){
                ee.printStackTrace();
            }
        }
    }

    // Get dixes information and dixes figure
    class DixeCallTask extends AsyncTask<Hashtable,Void,Hashtable>{
        /**
         * Context whose private figures directory caches the pictures; showDixes passes the
         * activity.
         */
        private Context mContext;

        public DixeCallTask(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute(){
        }

        protected void onProgressUpdate(String...strings){
        }

        @Override
        protected void onPostExecute(Hashtable hDixes){
        }

        /**
         * Runs one lookup on a pool thread. The input map must hold dixeId and imageView; the
         * result carries both back, plus the dixe JSON under dixe and the bitmap under img when
         * those steps succeed. Any failure after that is logged and the partial map is returned.
         */
        @Override
        protected Hashtable doInBackground(Hashtable...table){
            Hashtable hResult=new Hashtable();
            Hashtable hDixe=table[0];
            ImageView imgDixe=(ImageView)hDixe.get("imageView");
            String dId=(String)hDixe.get("dixeId");

            hResult.put("imageView",imgDixe);
            hResult.put("dixeId",dId);
            try{
                // The id and locale are appended to the query as they are.
                JSONObject jDixe=getJSONObjectFromURI("/dixes-id?id="+dId+"&locale="+DataHolder.locale);
                // fails when the response has no result
                jDixe.getString("result");

                hResult.put("dixe",jDixe);
                String image=jDixe.getString("Image");
                String identifiant=jDixe.getString("identifiant");

                String imgUrl=DataHolder.dixeIO+"/dixes-media/"+image;
                // load image
                File figDir=new ContextWrapper(mContext).getDir("figures",Context.MODE_PRIVATE);
                // The cached file is named after the identifiant field, not the dixe id.
                File fig=new File(figDir,identifiant);

                Bitmap bm=null;
                // Downloads when the file is missing or does not decode; on a hit the file is
                // decoded again in the else branch.
                if(!fig.exists()||BitmapFactory.decodeFile(fig.toString())==null){
                    try{
                        InputStream bitmapOrigin=(InputStream)new URL(imgUrl).getContent();
                        try{
                            bm=BitmapFactory.decodeStream(bitmapOrigin);
                            FileOutputStream out=new FileOutputStream(fig);
                            try{
                                // PNG is lossless, so the quality value 100 is ignored; the
                                // decoded picture is written to the cache file.
                                bm.compress(Bitmap.CompressFormat.PNG,100,out);
                                out.flush();
                            }
                            finally{
                                out.close();
                            }
                        }
                        finally{
                            bitmapOrigin.close();
                        }
                    }
                    catch(IOException e){
                        // Only I/O errors are caught here, leaving bm null; a null from
                        // decodeStream makes compress throw a NullPointerException, which reaches
                        // the outer catch.
                        e.printStackTrace();
                    }
                }
                else{
                    bm=BitmapFactory.decodeFile(fig.toString());
                }

                // Hashtable refuses null values, so a null bm makes this throw, the outer catch
                // logs it and the result has no img.
                hResult.put("img",bm);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return(hResult);
        }
    }

    // Get the dixes of the game
    private class NetworkCallTask extends AsyncTask<Void,Void,HashMap>{
        /**
         * Passed in by the activity; the methods below use the activity's fields and inherited
         * methods directly.
         */
        private Context mContext;

        public NetworkCallTask(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute(){
        }

        protected void onProgressUpdate(String...strings){
        }

        /**
         * Runs on the UI thread with the map from doInBackground. Result ko shows a dialog whose
         * OK button calls goHistory; otherwise the dixeId of each entry in the dixes array goes to
         * showDixes.
         */
        @Override
        protected void onPostExecute(HashMap hm){
            try{
                if(!isCancelled()){
                    // Any "ko" shows this dialog. Its text defaults to pageKO and is replaced for
                    // the messages "network" and "google".
                    if(hm.get("result").equals("ko")){
                        network_msg=DataHolder.res.getString(R.string.msg_error_pageKO);
                        if(hm.containsKey("network_failure")&&hm.get("network_failure").equals("network")){
                            network_msg=DataHolder.res.getString(R.string.msg_error_networkKO);
                        }
                        if(hm.containsKey("network_failure")&&hm.get("network_failure").equals("google")){
                            network_msg=DataHolder.res.getString(R.string.msg_error_googleKO);
                        }

                        new AlertDialog.Builder(GameDixePrepareTurnActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(network_msg).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which){
                                goHistory(GameDixePrepareTurnActivity.this);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    else{
                        Hashtable hDixes=new Hashtable();
                        Vector dixesFound=new Vector();

                        // Example: {"dixes":[{"dixeId":"a"},{"dixeId":"b"}]} yields [a, b]. A
                        // missing dixes array or dixeId throws and lands in the unknown-error
                        // dialog below.
                        for(int i=0;i<((JSONObject)hm.get("jDixes")).getJSONArray("dixes").length();i++){
                            dixesFound.add(((JSONObject)hm.get("jDixes")).getJSONArray("dixes").getJSONObject(i).getString("dixeId"));
                        }

                        // Only the first picture and name rows are filled from this list.
                        showDixes(trDixes1,trDixes2,clDixes,dixesFound);
                    }

                }
            }
            catch(Exception e){
                e.printStackTrace();
                try{
                    new AlertDialog.Builder(GameDixePrepareTurnActivity.this).setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(DataHolder.res.getString(R.string.msg_error_unknown)).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which){
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                }
                catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        }

        /**
         * Starts from result ok and sets ko when reconnecting fails, when the request fails, or
         * when there is still no connection or account; a failure's exception message goes under
         * network_failure, which picks the dialog text.
         */
        @Override
        protected HashMap doInBackground(Void...empty){
            HashMap hResult=new HashMap();
            try{
                JSONObject jDixes;
                Hashtable ht=new Hashtable();
                // default result success
                hResult.put("result","ok");

                try{
                    // Here reconnect runs on the background thread; the isCancelled checks skip
                    // network work once onPause or onStop has cancelled the task.
                    if(!isCancelled()&&DataHolder.connected&&DataHolder.account==null){
                        reconnect();
                    }
                }
                catch(Exception e){
                    hResult.put("network_failure",e.getMessage());
                    hResult.put("result","ko");
                }

                if(!isCancelled()&&DataHolder.connected&&DataHolder.account!=null){
                    ht.put("jwt-token",DataHolder.account.getIdToken());
                    try{
                        jDixes=getJSONObjectFromURI("/game-dixe-get-dixes?status=not_tower&gameKey="+gameKey+"&locale="+DataHolder.locale,ht);
                        // optString gives an empty string for a missing result, so only an
                        // explicit token_timeout leads to one reconnect and one retry with a new
                        // token; the retry's answer is kept whatever it says.
                        if(jDixes.optString("result").equals("token_timeout")){
                            Log.d("MainActivity","disconnected");
                            simpleReconnect();

                            ht.put("jwt-token",DataHolder.account.getIdToken());
                            jDixes=getJSONObjectFromURI("/game-dixe-get-dixes?status=not_tower&gameKey="+gameKey+"&locale="+DataHolder.locale,ht);
                        }
                        // The reply is stored as received for onPostExecute to read.
                        hResult.put("jDixes",jDixes);
                    }
                    catch(Exception e){
                        hResult.put("network_failure",e.getMessage());
                        hResult.put("result","ko");
                    }
                }
                else{
                    // No network_failure is set here, so onPostExecute shows the pageKO text.
                    hResult.put("result","ko");
                }

            }
            catch(Exception e){
                e.printStackTrace();
            }
            return hResult;
        }
    }
}
