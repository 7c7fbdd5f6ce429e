package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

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
 * Classe do servico que executa em outra thread e verifica periodicamente o status de preparo dos jogadores.
 */

public class GameDixePrepareService extends Service {
    // Chave e local usados para o broadcast
    public static final String INIT_RESULT = "PREPARE_REQUEST_PROCESSED";
    /**
     * Extra key carrying the preparation status. The only value this service sends is finished.
     */
    public static final String MSG_STATUS = "PREPARE_STATUS";
    LocalBroadcastManager broadcaster;

    // Executor para execucao repetitiva
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    // Controle da tarefa periodica agendada
    ScheduledFuture pollerHandle;
    // Chave de reserva de sala, jogo e time de um jogador
    private String gameKey;

    /**
     * Realiza acoes que precisam ser executadas na criacao.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Only the broadcaster is set up here. Polling waits for onStartCommand so gameKey is set
        // before the first request.
        broadcaster = LocalBroadcastManager.getInstance(this);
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
        if(intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        gameKey = intent.getExtras().getString("gameKey");

        // Inicia a execucao periodica
        stopPolling();
        pollPeriodically(3);
        // Polling starts after gameKey is read. Each start replaces the earlier periodic task, so
        // pollerHandle holds the only one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Realiza acoes que precisam ser executadas na destruicao do servico.
     */
    @Override
    public void onDestroy(){
        // stopPolling tolerates a handle already cleared by the finishing run, since that run's
        // stopSelf leads here.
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
        // Binding always throws, so callers start the service and listen for the local broadcast.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Funcao que executa o codigo a ser repetido em outra thread, verificando o status dos outros jogadores.
     */
    final Runnable poller = new Runnable() {
        // Every exception is caught inside run because a periodic task that throws is not
        // scheduled again.
        public void run() {
            try {
                Intent intent = new Intent(INIT_RESULT);

                // Requisita o status dos outros jogadores
                Hashtable<String, String> header = new Hashtable<>();
                // The current account's ID token is sent in the jwt-token header.
                header.put("jwt-token", DataHolder.account.getIdToken());
                // Asks the server whether the isTowered status is reached for this gameKey.
                JSONObject jsonObject = getJSONObjectFromURI("/players-check-status?gameKey=" + gameKey + "&status=isTowered", header);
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
                        // blockingConnect and await block the pool thread, so this must not run on
                        // the main thread.
                        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();

                        if(connectionResult.isSuccess()) {
                            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                            GoogleSignInResult result = pendingResult.await();
                            // This replaces the app-wide account, so every later request uses the
                            // refreshed token.
                            if(result.isSuccess()) {
                                DataHolder.account = result.getSignInAccount();
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); } finally { mGoogleApiClient.disconnect(); }

                    // The header takes whatever token is held after the sign-in attempt, and the
                    // request is retried once per run.
                    header.put("jwt-token", DataHolder.account.getIdToken());
                    jsonObject = getJSONObjectFromURI("/players-check-status?gameKey=" + gameKey + "&status=isTowered", header);
                }

                // Android's getString coerces values, so both a boolean true and the text true
                // match. A missing locks key throws, and the run ends without broadcasting.
                if(jsonObject.getString("locks").equals("true")) {
                    // The finished status is broadcast before polling stops, so receivers get it
                    // before the service ends.
                    intent.putExtra(MSG_STATUS, "finished");
                    broadcaster.sendBroadcast(intent);

                    // cancel(true) here interrupts the thread running this very task, after the
                    // broadcast has gone out. stopSelf then ends the service, and onDestroy calls
                    // stopPolling again.
                    stopPolling();
                    stopSelf();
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
        // 3, 6 and 9 seconds. Runs on the single thread never overlap.
        pollerHandle = scheduler.scheduleAtFixedRate(poller, taskTimeSeconds, taskTimeSeconds, TimeUnit.SECONDS);
    }

    /**
     * Controla a parada da thread.
     */
    public void stopPolling() {
        // The null check lets stopPolling run twice, once from the finishing run and once from
        // onDestroy, or run before polling was started.
        if(pollerHandle != null) {
            pollerHandle.cancel(true);
        }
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
        // On any failure DataHolder.dixeIO flips to the other server for the whole app and the
        // request is retried once. A second failure is thrown to the caller.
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
    public static JSONObject getJSONObjectFromURL(String url, Hashtable header) throws IOException, JSONException, InterruptedException, ExecutionException {
        HttpURLConnection urlConnection = initConnection(url);

        // Every header is added before connecting, since request properties cannot change after
        // the connection opens.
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
                // Connecting inside the worker puts the connect step under the watchdog as well.
                urlConnection.connect();
                StringBuilder result = new StringBuilder();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                }
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        result.append(line + "\n");
                    }
                } finally {
                    reader.close();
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

        // This blocks the caller until the body is read or the watchdog fires, about 5 seconds at
        // most.
        String result = future.get();
        // On success this drops the pending watchdog so the pool's threads end.
        executor.shutdownNow();
        // Throws JSONException when the body is not a JSON object, and the URI methods count that
        // as a server failure.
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
        // These 10 s and 15 s timeouts exceed the 5 s watchdog, which therefore ends a stalled
        // request first.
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
        GameDixePrepareService getService() {
            return GameDixePrepareService.this;
        }
    }
}
