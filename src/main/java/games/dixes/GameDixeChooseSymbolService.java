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
import com.google.android.gms.common.ConnectionResult;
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

/*
 * Classe do servico que executa em outra thread as tarefas repetitivas, tais podendo ser a leitura dos dados disponibilizados no servidor,
 * entre outras acoes sem segundo plano, que nao afetem a usabilidade do usuario.
 */

public class GameDixeChooseSymbolService extends Service {

    /**
     * Action name of the local broadcast. Receivers must register a filter with this exact string
     * to get results.
     */
    public static final String INIT_RESULT = "REQUEST_PROCESSED";
    public static final String MSG_STATUS = "STATUS";
    /**
     * Extra key under which the text of the latest shared array is delivered.
     */
    public static final String MSG_RESULT = "MSG";
    LocalBroadcastManager broadcaster;

    // Executor para execucao repetitiva
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    // Controle da tarefa periodica agendada
    ScheduledFuture pollerHandle;
    // Chave de reserva de sala, jogo e time de um jogador
    private String gameKey;

    /**
     * Text of the last shared array that was broadcast. A new broadcast goes out only when the
     * server's array text differs from it.
     */
    private String shared = "";

    /**
     * Realiza acoes que precisam ser executadas na criacao.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster is fetched before polling is scheduled because every run sends through
        // it. Polling starts here, before onStartCommand sets gameKey, and with a period of 3 the
        // first run comes 3 seconds after creation.
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Inicia a execucao periodica
        pollPeriodically(3);
    }

    /**
     * Realiza acoes que precisam ser executadas no inicio do servico.
     *
     * @param intent Intencao de inicio de servico com ambiente do app definida.
     * @param flags Configuracoes para lidar com multiplas requisicoes.
     * @param startId Identifica cada requisicao.
     * @return Status de startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Captura os dados de ambiente
        if (intent != null && intent.getExtras() != null) {
            gameKey = intent.getExtras().getString("gameKey");
        }
        // Each start only replaces gameKey. Polling keeps its existing schedule, and later runs
        // use the new key.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Realiza acoes que precisam ser executadas na destruicao do servico.
     */
    @Override
    public void onDestroy(){
        // Cancelling before super.onDestroy interrupts a run that is still in progress.
        stopPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Conexao ao servico nao e suportada.
     *
     * @param intent Intencao de conexao ao servico definida.
     * @return Nunca retorna.
     * @throws UnsupportedOperationException Sempre.
     */
    @Override
    public IBinder onBind(Intent intent){
        // Binding always throws, so callers start the service and read results from the local
        // broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Funcao que executa o codigo a ser repetido em outra thread, atualizando os dados dos outros jogadores.
     */
    final Runnable poller = new Runnable() {
        // Every exception is caught inside run because the scheduler never runs a periodic task
        // again once it has thrown.
        public void run() {
            try {
                Intent intent = new Intent(INIT_RESULT);

                // Requisita o status dos outros jogadores
                Hashtable<String, String> header = new Hashtable<>();
                // The current account's ID token travels in the jwt-token header on every poll.
                header.put("jwt-token", DataHolder.account.getIdToken());
                JSONObject jsonObject = getJSONObjectFromURI("/clash-get-shared?gameKey=" + gameKey, header);
                // optString does not throw for a missing key, so only an explicit token_timeout
                // triggers the silent sign-in and the single retry.
                if(jsonObject.optString("result").equals("token_timeout")){
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(DataHolder.res.getString(R.string.default_web_client_id))
                            .build();

                    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();

                    try {
                        // blockingConnect and await block this pool thread, so this code must stay
                        // off the main thread.
                        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();

                        if(connectionResult.isSuccess()) {
                            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                            GoogleSignInResult result = pendingResult.await();
                            // This replaces the app-wide account, so later polls and every other
                            // reader of DataHolder see the refreshed token.
                            if (result.isSuccess()) {
                                DataHolder.account = result.getSignInAccount();
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); } finally { mGoogleApiClient.disconnect(); }

                    // The header is overwritten with whatever token is held after the sign-in
                    // attempt, even a failed one, and the request is retried once per run.
                    header.put("jwt-token", DataHolder.account.getIdToken());
                    jsonObject = getJSONObjectFromURI("/clash-get-shared?gameKey=" + gameKey, header);
                }

                // Se recebeu dados, salva dentro da workspace
                if(jsonObject.getString("result").equals("ok") && !jsonObject.getJSONArray("shared").toString().equals(shared)){
                    // The text is stored before sending so the next run compares against what
                    // receivers already have.
                    shared = jsonObject.getJSONArray("shared").toString();
                    intent.putExtra(MSG_RESULT, shared);
                    broadcaster.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Realiza o controle de execucao da thread.
     *
     * @param taskTimeSeconds Intervalo de execucao da thread secundaria.
     */
    public void pollPeriodically(long taskTimeSeconds) {
        // The initial delay and the period are both taskTimeSeconds, so with 3 the runs start at
        // 3, 6 and 9 seconds. The single thread never overlaps runs, and a slow run pushes the
        // next one to start right after it.
        pollerHandle = scheduler.scheduleAtFixedRate(poller, taskTimeSeconds, taskTimeSeconds, TimeUnit.SECONDS);
    }

    /**
     * Controla a parada da thread.
     */
    public void stopPolling() {
        // cancel(true) also interrupts a run that is still waiting on the network.
        pollerHandle.cancel(true);
        pollerHandle = null;
    }

    /**
     * Retorna um objeto json com os dados requeridos.
     *
     * @param specificURI URI com os dados desejados.
     * @param header Cabecalhos HTTP.
     * @return JsonObject com os dados requeridos.
     * @throws IOException Se ocorrer um problema de entrada e saida de dados.
     * @throws JSONException Se o JSONObject ocorrer algum erro simples de CSP.
     * @throws InterruptedException Se a thread for interrompida forcadamente.
     * @throws ExecutionException Se a thread causar alguma excecao.
     */
    public JSONObject getJSONObjectFromURI(String specificURI, Hashtable header) throws IOException, JSONException, InterruptedException, ExecutionException {
        // On any failure DataHolder.dixeIO flips to the other server and the request is retried
        // once. The flip stays in place for every later call in the app, and a second failure is
        // thrown to the caller.
        JSONObject result;
        try{
            // Tenta usar um dos servidores
            result = getJSONObjectFromURL(DataHolder.dixeIO + specificURI, header);
        } catch(Exception e) {
            // Troca de servidor
            if(DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))){
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            } else {
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            }

            // Realiza a requisicao no novo servidor
            result = getJSONObjectFromURL(DataHolder.dixeIO + specificURI, header);
        }
        return result;
    }

    /**
     * Retorna um objeto json com os dados requeridos, usado quando nao precisa de atualizacoes.
     *
     * @param specificURI URI com os dados desejados.
     * @return JsonObject com os dados requeridos.
     * @throws IOException Se ocorrer um problema de entrada e saida de dados.
     * @throws JSONException Se o JSONObject ocorrer algum erro simples de CSP.
     * @throws InterruptedException Se a thread for interrompida forcadamente.
     * @throws ExecutionException Se a thread causar alguma excecao.
     */
    public JSONObject getJSONObjectFromURI(String specificURI) throws IOException, JSONException, InterruptedException, ExecutionException {
        // Same failover as the header version, but without request headers.
        JSONObject result;
        try{
            // Tenta usar um dos servidores
            result = getJSONObjectFromURL(DataHolder.dixeIO + specificURI);
        } catch(Exception e) {
            // Troca de servidor
            if(DataHolder.dixeIO.equals(getString(R.string.dixeIOfree))){
                DataHolder.dixeIO = getString(R.string.dixeIOnumericable);
            } else {
                DataHolder.dixeIO = getString(R.string.dixeIOfree);
            }

            // Realiza a requisicao no novo servidor
            result = getJSONObjectFromURL(DataHolder.dixeIO + specificURI);
        }
        return result;
    }

    /**
     * Retorna um objeto json com os dados requeridos no servidor para atualizacoes.
     *
     * @param url URL do endpoint do servidor.
     * @param header Cabecalhos HTTP.
     * @return JsonObject com os dados requeridos.
     * @throws IOException Se ocorrer um problema de entrada e saida de dados.
     * @throws JSONException Se o JSONObject ocorrer algum erro simples de CSP.
     * @throws InterruptedException Se a thread for interrompida forcadamente.
     * @throws ExecutionException Se a thread causar alguma excecao.
     */
    public JSONObject getJSONObjectFromURL(String url, Hashtable header) throws IOException, JSONException, InterruptedException, ExecutionException {
        // The logged URL includes the query string with gameKey.
        Log.d("getJSONObjectFromURL==>", url);
        HttpURLConnection urlConnection = initConnection(url);

        // Headers are added before connecting because request properties cannot be set once the
        // connection is open.
        Enumeration<String> keys = header.keys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement();
            urlConnection.addRequestProperty(key, (String) header.get(key));
        }

        return getInternalJSONObjectFromURL(urlConnection);
    }

    /**
     * Retorna um objeto json com os dados requeridos no servidor.
     *
     * @param url URL do endpoint do servidor.
     * @return JsonObject com os dados requeridos.
     * @throws IOException Se ocorrer um problema de entrada e saida de dados.
     * @throws JSONException Se o JSONObject ocorrer algum erro simples de CSP.
     * @throws InterruptedException Se a thread for interrompida forcadamente.
     * @throws ExecutionException Se a thread causar alguma excecao.
     */
    public static JSONObject getJSONObjectFromURL(String url) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(url);

        return getInternalJSONObjectFromURL(urlConnection);
    }

    /**
     * Retorna um objeto json com os dados requeridos no servidor.
     *
     * @param urlConnection Obtem a conexao de rede.
     * @return JsonObject com os dados requeridos.
     * @throws IOException Se ocorrer um problema de entrada e saida de dados.
     * @throws JSONException Se o JSONObject ocorrer algum erro simples de CSP.
     * @throws InterruptedException Se a thread for interrompida forcadamente.
     * @throws ExecutionException Se a thread causar alguma excecao.
     */
    private static JSONObject getInternalJSONObjectFromURL(final HttpURLConnection urlConnection) throws IOException, JSONException, InterruptedException, ExecutionException {
        // A fresh two-thread pool per request: one thread runs the request and the other the
        // five-second watchdog.
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Connecting inside the worker puts the connect step under the watchdog too.
                urlConnection.connect();
                StringBuilder result = new StringBuilder();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Lines are rejoined with newlines, which the JSON parser ignores.
                        result.append(line + "\n");
                    }
                } finally {
                    if (reader != null) reader.close();
                    urlConnection.disconnect();
                }
                return result.toString();
            }
        });

        // Cancela a requisicao apos 5 segundos
        executor.schedule(new Runnable() {
            public void run() {
                urlConnection.disconnect();
                future.cancel(true);
                executor.shutdownNow();
            }
        }, 5000, TimeUnit.MILLISECONDS);

        // This blocks the caller until the body is read or the watchdog fires, so a request lasts
        // about 5 seconds at most.
        String result = future.get();
        // On success this also drops the still-pending watchdog so the pool's threads end.
        executor.shutdownNow();
        // Throws JSONException when the body is not a JSON object, which also counts as a failure
        // for server switching.
        return new JSONObject(result);
    }

    /**
     * Realiza a conexao com o servidor.
     *
     * @param url URL do endpoint do servidor.
     * @return Conexao de rede com o servidor.
     * @throws IOException Se ocorrer um problema de entrada e saida de dados.
     * @throws JSONException Se o JSONObject ocorrer algum erro simples de CSP.
     */
    private static HttpURLConnection initConnection(String url) throws IOException, JSONException {
        URL urlObj = new URL(url);
        // openConnection does not connect yet, so the method, timeouts and headers can still be
        // set.
        HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
        urlConnection.setRequestMethod("GET");
        // The 10 s read and 15 s connect timeouts are longer than the 5 s watchdog, so the
        // watchdog ends a stalled request first.
        urlConnection.setReadTimeout(10 * 1000);
        urlConnection.setConnectTimeout(15 * 1000);

        return urlConnection;
    }

    /**
     * Classe de binder para permitir que as classes da main conversem com essa de servicos.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance.
         */
        GameDixeChooseSymbolService getService() {
            return GameDixeChooseSymbolService.this;
        }
    }
}
