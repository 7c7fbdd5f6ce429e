package games.dixes;

import android.content.ComponentName;
import android.content.Intent;

/**
 * The versus puzzle (4000006), opened from the lobby with gameKey and gameId. Board, answers and
 * bonuses are those of GamePuzzleActivity, whose status receiver already reads the opponent's
 * state; only the poller differs: GamePuzzleVersusService (type=versus) instead of
 * GamePuzzleService.
 */
public class GamePuzzleVersusActivity extends GamePuzzleActivity {

    @Override
    public ComponentName startService(Intent service) {
        // The intent is changed in place, so stopService(serviceIntent) stops the same service.
        if (service.getComponent() != null && service.getComponent().getClassName().equals(GamePuzzleService.class.getName())) {
            service.setClass(this, GamePuzzleVersusService.class);
        }
        return super.startService(service);
    }
}
