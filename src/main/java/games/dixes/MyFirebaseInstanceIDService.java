package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by LoginActivity after /get-user. Push notifications are delivered by another party's
 * service, which opens LoginActivity with the extras type, gameKey, name, id and logout; whether the
 * player gets them is the server option fcm_notif. The game server has no call taking a push token,
 * so there is nothing to register here: the service logs its start and stops itself.
 */
public class MyFirebaseInstanceIDService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MyFirebaseInstanceIDService", "onStartCommand");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
