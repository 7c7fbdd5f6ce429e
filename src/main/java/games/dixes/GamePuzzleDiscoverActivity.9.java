package games.dixes;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import java.util.Hashtable;
import org.json.JSONObject;

public class GamePuzzleDiscoverActivity extends ParentActivity {

    private String gameKey;
    private int level;
    private ProgressBar pbGlobal;



    private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {


        protected void onProgressUpdate(String... messages) {

        }

        protected Hashtable doInBackground(Hashtable... data) {
            return new Hashtable<String, Object>();
        }

    }

    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;


        public ResponseCallTask(Context c) {
            mContext = c;
        }

        protected void onPreExecute() {
            // The progress bar is shown only when no other call holds the busy flag.
            if  (!DataHolder.working)
                pbGlobal.setVisibility(View.VISIBLE);
        }

        protected Hashtable doInBackground(Hashtable... data) {


            Hashtable<String, Object> res = new Hashtable<String, Object>();

            String proposed = (String) data[0].get("proposed");
            Hashtable<String, String> params = new Hashtable<String, String>();
            try {
                res.put("result", "ok");
                // DataHolder.working is a shared busy flag: if another call holds it, this task
                // returns "working" without contacting the server; otherwise it claims the flag.
                if (DataHolder.working) {
                    res.put("result", "working");
                    Log.d("GamePuzzleDiscover", "working");
                    return res;
                } else
                    DataHolder.working = true;

                try {
                    // A failed reconnect records its message under "network_failure".
                    if (DataHolder.connected && DataHolder.account == null)
                        reconnect();
                } catch (Exception e) {
                    res.put("network_failure", e.getMessage());
                    res.put("result", "ko");
                }
                // Without a connected account no request is sent and the result is "ko".
                if (DataHolder.connected && DataHolder.account != null)
                    params.put("jwt-token", DataHolder.account.getIdToken());
                else {
                    res.put("result", "ko");
                    return res;
                }
            } catch (Exception e) {
                e.printStackTrace();
                res.put("result", "ko");
                return res;
            }
            try {
                JSONObject jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole_discover&level=" + level + "&proposed=" + proposed, params);
                // On "token_timeout" the request is retried once with a token from
                // simpleReconnect; a second timeout becomes the result.
                if (jResult.optString("result").equals("token_timeout")) {
                    Log.d("MainActivity", "disconnected");
                    simpleReconnect();
                    params.put("jwt-token", DataHolder.account.getIdToken());
                    jResult = getJSONObjectFromURI("/puzzle-response?key=" + gameKey + "&type=symbole_discover&level=" + level + "&proposed=" + proposed, params);
                }


                // If the request or parsing throws, res keeps "ok" and has no "json" entry.
                res.put("result", jResult.getString("result"));
                Log.d("GamePuzzleDiscover", "jResult puzzle-response : " + jResult.toString());
                res.put("json", jResult);
            } catch(Exception e){
            }

            return res;
        }


        }

}
