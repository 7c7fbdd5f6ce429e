/*
 * Runs the timed side of a puzzle training game as a started service. One scheduled task ticks
 * every DataHolder.refresh_rate seconds and changes game state held in statics of
 * GamePuzzleTrainingActivity. A tick expires, starts and reschedules numbered malus effects, then
 * runs an else-if chain that reports one transition; only when that chain reports nothing does it
 * add to the owed fall count and place that many dixes into jPuzzle. Unless an exception ends it
 * early, each tick broadcasts one result. onCreate must set the broadcaster and onStartCommand
 * must set fall_date before the first tick.
 */
package games.dixes;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static games.dixes.GamePuzzleTrainingActivity.*;

/**
 * Declares only the scheduling handles and the counters fall and fall_date itself. Everything else
 * a tick reads or writes (startGameDate, the effect vectors, malus timers, bonus fields, jPuzzle,
 * jDixes, minX, error, firstBonus) comes through the static import of GamePuzzleTrainingActivity,
 * and the tick changes it from the scheduler thread, not the main thread.
 */
public class GamePuzzleTrainingService extends Service {
  
  /**
   * Extra key for a tick's status word: lost, addDixe, bonus+puzzle, other_bonus+puzzle, or the
   * event name itself, which is empty when the tick changed nothing it reports.
   */
  public static final String MSG_STATUS = "STATUS";
  /**
   * Extra key for the payload. On addDixe it holds the JSON array text of the dixes placed in that
   * tick; in every other case it is an empty string.
   */
  public static final String MSG_RESULT = "MSG";
  /**
   * Action string of each intent the poller broadcasts, so a receiver must register for this
   * action with the same LocalBroadcastManager to hear tick results.
   */
  public static final String INIT_RESULT = "REQUEST_PROCESSED";
  
  /**
   * Set in onCreate, which the platform runs before onStartCommand, so it is ready before the
   * first tick reads it.
   */
  LocalBroadcastManager broadcaster;
  private String gameKey;

  /**
   * A single thread, so poller runs never overlap.
   */
  private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  private JSONObject curPlayersStatus = new JSONObject();
  private Boolean first = true;
  /**
   * Number of dixes still owed to the puzzle. Ticks raise it from elapsed time, errors, the end of
   * malus 400 and the short-puzzle rule. It goes back to 0 only after a tick places every owed
   * dixe and the puzzle stays within 30 pieces.
   */
  private int fall = 0;
  private String other_bonus;
  /**
   * Time of the last time-based increase of fall. Each start resets it, so the first increase
   * comes one full interval after the service starts, for example 60 s into a fresh game.
   */
  private Date fall_date;
  
  @Override
  public void onCreate() {
    super.onCreate();

    // Broadcasts sent through this instance stay inside the app process and reach receivers
    // registered with the same singleton.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
    
  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
       
    // A null intent arrives when the platform recreates the service under a sticky start mode.
    // There is then no gameKey to read, so this start is stopped before any polling is set up.
    if (intent == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // The extras bundle must be present here, or this line throws before any polling is scheduled.
    gameKey = intent.getExtras().getString("gameKey");
      
    // Starts the fall interval clock from this start, not from game start, so a restart also
    // delays the next time-based increase.
    fall_date = new Date();

    // refresh_rate is taken as seconds. Each start replaces the previous schedule.
    stopPolling();
    // Cancelling first matters because pollPeriodically overwrites pollerHandle. Without the
    // cancel, the older future would keep ticking with nothing left to cancel it. The first tick
    // of the new task runs at once.
    pollPeriodically(DataHolder.refresh_rate);
    
    // The base class returns the platform's default start mode, which lets the system recreate the
    // service, possibly with the null intent handled above.
    return super.onStartCommand(intent,flags,startId);
  }
    
  @Override
  public void onDestroy() {
    Log.d("GamePuzzleService", "onDestroy");
    // Cancelling first leaves pollerHandle null. shutdownNow then interrupts a tick still running
    // and refuses new tasks, so this instance cannot poll again. A new service instance builds its
    // own scheduler from the field initializer.
    stopPolling(); 
    scheduler.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // TODO: Return the communication channel to the service.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public class LocalBinder extends Binder {
    GamePuzzleTrainingService getService() {
      return GamePuzzleTrainingService.this;
    }
  }

 
  ScheduledFuture pollerHandle;

  /**
   * One game tick on the scheduler thread. Inside one try block, its phases run in a fixed order:
   * malus expiry, malus start, rescheduling of overdue malus timers, and a single-event else-if
   * chain. Only the chain's final branch runs fall accounting and dixe placement. One broadcast
   * follows.
   */
  Runnable poller = new Runnable() {
    @Override
    public void run(){
      try{
        Log.d("GamePuzzleTraining","beep1");
        Intent intent = new Intent(INIT_RESULT);
        // Later phases overwrite this, so the last assignment wins. A placement result (addDixe or
        // lost) replaces a bonus set by the start phase, and an empty string means there is
        // nothing to report.
        String event = "";
        // Malus and bonus updates. 
          
        int maxMalus = 0;
        // Every time comparison in this tick uses this one snapshot, so all phases agree on
        // elapsed time even if the tick itself runs for a while.
        Date curDate = new Date();
        // Cap on how many malus effects may be active at once, growing with game age: 0 up to 120
        // s, 1 after that, 2 after 360 s and 3 after 660 s. For example, 400 s into the game
        // allows two.
        if(curDate.getTime() - startGameDate.getTime() > 660*1000){
          maxMalus = 3;
        }else if(curDate.getTime() - startGameDate.getTime() > 360*1000){
          maxMalus = 2;
        }else if(curDate.getTime() - startGameDate.getTime() > 120*1000){
          maxMalus = 1;
        }
          
        Log.d("GamePuzzleTraining","maxMalus : " + String.valueOf(maxMalus));
        Log.d("GamePuzzleTraining","otherBonusEffects size : " + String.valueOf(otherBonusEffects.size()));

        // Collects the dixes placed in this tick. It is sent as MSG_RESULT only when the tick ends
        // as addDixe.
        JSONArray addedDixes = new JSONArray();

        // Malus 400 expires 20 s after its timer, which the start phase sets to the moment it
        // starts. On expiry it adds 3 to the owed fall, then schedules the next occurrence.
        if(otherBonusEffects.indexOf(400) != -1 && curDate.getTime() - malus400timer.getTime() > 20*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(400));
          fall = fall + 3;
          // The next start lands 30 s to just under 150 s from now: floor(random * 120000) gives
          // 0..119999 ms, and 30000 is added. A random value of 0.5 gives now + 90 s. Every
          // reschedule below uses the same formula.
          malus400timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }                   
            
        // For 401, and likewise 402, 501, 502, 504, 600 and 602, the limit is 60 s past the timer.
        // The start phase leaves their timer at the scheduled moment, so those 60 s count from
        // when the malus became due.
        if(otherBonusEffects.indexOf(401) != -1 && curDate.getTime() - malus401timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(401));
          malus401timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }                  
          
        if(otherBonusEffects.indexOf(402) != -1 && curDate.getTime() - malus402timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(402));
          malus402timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }                  
          
        // Malus 500 lasts 20 s. When it ends it also takes one entry out of bonusEffects and
        // stores that code in bonus500.
        if(otherBonusEffects.indexOf(500) != -1 && curDate.getTime() - malus500timer.getTime() > 20*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(500));
          malus500timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
            
          // An empty bonusEffects is skipped. Otherwise the scan stops at the first qualifying
          // entry in list order, or at the end of the list with fl still false, in which case
          // nothing is taken.
          if(bonusEffects.size() != 0){
            int i = 0;
            Boolean fl = false;
            while( i < bonusEffects.size() && !fl){
              // Codes 100-103, 200, 300 and 301 always qualify; 203, 302, 303, 304 and 305 qualify
              // only while their bonus field is null. For example, with bonusEffects [104, 203,
              // 301] and bonus203 set, the scan skips 104 and 203 and takes 301.
              if( bonusEffects.get(i) == 100 
                  || bonusEffects.get(i) == 101
                  || bonusEffects.get(i) == 102
                  || bonusEffects.get(i) == 103
                  || bonusEffects.get(i) == 200
                  || (bonusEffects.get(i) == 203 && bonus203 == null)
                  || bonusEffects.get(i) == 300
                  || bonusEffects.get(i) == 301
                  || (bonusEffects.get(i) == 302 && bonus302 == null)
                  || (bonusEffects.get(i) == 303 && bonus303 == null)
                  || (bonusEffects.get(i) == 304 && bonus304 == null)
                  || (bonusEffects.get(i) == 305 && bonus305 == null)){
                // Any value other than -1 makes the event chain below report otherbonus500 ahead
                // of every other branch.
                bonus500 = bonusEffects.get(i);
                fl = true;
              }else{
                i++;
              }
            }
            if(fl){
              // Removes by position, not by value. The loop stops incrementing once fl is set, so
              // i still points at the matched entry.
              bonusEffects.remove(i);
            }
          }
        }                  
          
        if(otherBonusEffects.indexOf(501) != -1 && curDate.getTime() - malus501timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(501));
          malus501timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }                  
          
        if(otherBonusEffects.indexOf(502) != -1 && curDate.getTime() - malus502timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(502));
          malus502timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }                  
          
        // Malus 503 lasts 120 s instead of 60 s.
        if(otherBonusEffects.indexOf(503) != -1 && curDate.getTime() - malus503timer.getTime() > 2*60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(503));
          malus503timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }

        if(otherBonusEffects.indexOf(504) != -1 && curDate.getTime() - malus504timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(504));
          malus504timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }

        if(otherBonusEffects.indexOf(600) != -1 && curDate.getTime() - malus600timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(600));
          malus600timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }

        // Malus 601 lasts 180 s.
        if(otherBonusEffects.indexOf(601) != -1 && curDate.getTime() - malus601timer.getTime() > 3*60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(601));
          malus601timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }

        if(otherBonusEffects.indexOf(602) != -1 && curDate.getTime() - malus602timer.getTime() > 60*1000){
          otherBonusEffects.remove(otherBonusEffects.indexOf(602));
          malus602timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }


        // Start phase. Codes are tried in a fixed order (400, 401, 402, 500-504, 600-602), and the
        // size check is repeated before each one. So at most maxMalus effects are active, and
        // earlier codes take free slots first. With maxMalus 2, an empty list and 400, 401 and 402
        // all due, only 400 and 401 start.
        if(otherBonusEffects.size() < maxMalus){
          if(malus400timer != null){
            // A positive difference means the scheduled time has passed. The indexOf check keeps a
            // code from being added twice.
            if((int) (curDate.getTime() - malus400timer.getTime()) > 0 && otherBonusEffects.indexOf(400) == -1){
              otherBonusEffects.add(400);
              // Only 400 moves its timer to the start moment, which is what its 20 s expiry above
              // measures from.
              malus400timer = new Date(curDate.getTime());
              event = "bonus";
              Log.d("GamePuzzleTraining","event malus 400 started");
            }
          }else{
            // A null timer gets its first random schedule instead of starting, so no malus begins
            // on the tick that first finds room for it.
            malus400timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus401timer != null){
            if((int) (curDate.getTime() - malus401timer.getTime()) > 0 && otherBonusEffects.indexOf(401) == -1){
              event = "bonus";
              otherBonusEffects.add(401);
            }
          }else{
            malus401timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus402timer != null){
            if((int) (curDate.getTime() - malus402timer.getTime()) > 0 && otherBonusEffects.indexOf(402) == -1){
              event = "bonus";
              otherBonusEffects.add(402);
            }
          }else{
            malus402timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus500timer != null){
            if((int) (curDate.getTime() - malus500timer.getTime()) > 0 && otherBonusEffects.indexOf(500) == -1){
              event = "bonus";
              otherBonusEffects.add(500);
            }
          }else{
            malus500timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus501timer != null){
            if((int) (curDate.getTime() - malus501timer.getTime()) > 0 && otherBonusEffects.indexOf(501) == -1){
              event = "bonus";
              otherBonusEffects.add(501);
            }
          }else{
            malus501timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus502timer != null){
            if((int) (curDate.getTime() - malus502timer.getTime()) > 0 && otherBonusEffects.indexOf(502) == -1){
              event = "bonus";
              otherBonusEffects.add(502);
            }
          }else{
            malus502timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus503timer != null){
            if((int) (curDate.getTime() - malus503timer.getTime()) > 0 && otherBonusEffects.indexOf(503) == -1){
              event = "bonus";
              otherBonusEffects.add(503);
            }
          }else{
            malus503timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus504timer != null){
            if((int) (curDate.getTime() - malus504timer.getTime()) > 0 && otherBonusEffects.indexOf(504) == -1){
              event = "bonus";
              otherBonusEffects.add(504);
            }
          }else{
            malus504timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus600timer != null){
            if((int) (curDate.getTime() - malus600timer.getTime()) > 0 && otherBonusEffects.indexOf(600) == -1){
              event = "bonus";
              otherBonusEffects.add(600);
            }
          }else{
            malus600timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus601timer != null){
            if((int) (curDate.getTime() - malus601timer.getTime()) > 0 && otherBonusEffects.indexOf(601) == -1){
              event = "bonus";
              otherBonusEffects.add(601);
            }
          }else{
            malus601timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
          
        if(otherBonusEffects.size() < maxMalus){
          if(malus602timer != null){
            if((int) (curDate.getTime() - malus602timer.getTime()) > 0 && otherBonusEffects.indexOf(602) == -1){
              event = "bonus";
              otherBonusEffects.add(602);
            }
          }else{
            malus602timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          }
        }
        Log.d("GamePuzzleTraining","beep2");
          
        // Reschedule phase. A malus whose time has come but is not active, because no slot was
        // free, gets a fresh random time instead of starting on a later tick. Codes started in
        // this tick are in the list and keep their timers. The timer of 400 equals curDate, so its
        // difference is 0, not positive.
        if(malus400timer != null && curDate.getTime() - malus400timer.getTime() > 0 && otherBonusEffects.indexOf(400) == -1){
          malus400timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          Log.d("GamePuzzleTraining","recalc malus400timer, actual : " + String.valueOf(curDate.getTime()));
          Log.d("GamePuzzleTraining","recalc malus400timer, timer : " + String.valueOf(malus400timer.getTime()));
          Log.d("GamePuzzleTraining","recalc malus400timer, diff : " + String.valueOf(curDate.getTime() - malus400timer.getTime()));
        }
          
        if(malus401timer != null && curDate.getTime() - malus401timer.getTime() > 0 && otherBonusEffects.indexOf(401) == -1){
          malus401timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
          Log.d("GamePuzzleTraining","recalc malus401timer, actual : " + String.valueOf(curDate.getTime()));
          Log.d("GamePuzzleTraining","recalc malus401timer, timer : " + String.valueOf(malus401timer.getTime()));
          Log.d("GamePuzzleTraining","recalc malus401timer, diff : " + String.valueOf(curDate.getTime() - malus401timer.getTime()));
        }
          
        if(malus402timer != null && curDate.getTime() - malus402timer.getTime() > 0 && otherBonusEffects.indexOf(402) == -1){
          malus402timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus500timer != null && curDate.getTime() - malus500timer.getTime() > 0 && otherBonusEffects.indexOf(500) == -1){
          malus500timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus501timer != null && curDate.getTime() - malus501timer.getTime() > 0 && otherBonusEffects.indexOf(501) == -1){
          malus501timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus502timer != null && curDate.getTime() - malus502timer.getTime() > 0 && otherBonusEffects.indexOf(502) == -1){
          malus502timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus503timer != null && curDate.getTime() - malus503timer.getTime() > 0 && otherBonusEffects.indexOf(503) == -1){
          malus503timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus504timer != null && curDate.getTime() - malus504timer.getTime() > 0 && otherBonusEffects.indexOf(504) == -1){
          malus504timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus600timer != null && curDate.getTime() - malus600timer.getTime() > 0 && otherBonusEffects.indexOf(600) == -1){
          malus600timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }

        if(malus601timer != null && curDate.getTime() - malus601timer.getTime() > 0 && otherBonusEffects.indexOf(601) == -1){
          malus601timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }
          
        if(malus602timer != null && curDate.getTime() - malus602timer.getTime() > 0 && otherBonusEffects.indexOf(602) == -1){
          malus602timer = new Date((long) (curDate.getTime() + Math.floor(Math.random()*2*60*1000) + 30*1000));
        }

        // other_bonus update. 
        Log.d("GamePuzzleTraining","beep3");
        // At most one branch of this chain runs per tick. A tick therefore reports at most one
        // transition, and several pending ones come out on successive ticks in this priority
        // order. While bonus500 differs from -1, no later branch runs, and that includes fall
        // accounting.
        if(bonus500 != -1){
          event = "otherbonus500";
        }else if(otherBonusEffects.indexOf(401) == -1 && bonus401started != null){
          bonus401started = null;
          event = "otherbonus401end";
        }else if(otherBonusEffects.indexOf(401) != -1 && bonus401started == null){
          bonus401started = new Date();
          event = "otherbonus401start";
        }else if(otherBonusEffects.indexOf(402) == -1 && bonus402started == true){
          bonus402started = false;
          event = "otherbonus402end";
        }else if(otherBonusEffects.indexOf(402) != -1 && bonus402started == false){
          bonus402started = true;
          event = "otherbonus402start";
        }else if(otherBonusEffects.indexOf(403) == -1 && bonus403started != null){
          bonus403started = null;
          event = "otherbonus403end";
        }else if(otherBonusEffects.indexOf(403) != -1 && bonus403started == null){
          bonus403started = new Date();
          event = "otherbonus403start";
        }else if(otherBonusEffects.indexOf(404) == -1 && bonus404started == true){
          bonus404started = false;
          event = "otherbonus404end";
        }else if(otherBonusEffects.indexOf(404) != -1 && bonus404started == false){
          bonus404started = true;
          event = "otherbonus404start";
        }else if(otherBonusEffects.indexOf(501) == -1 && bonus501started == true){
          bonus501started = false;
          event = "otherbonus501end";
        }else if(otherBonusEffects.indexOf(501) != -1 && bonus501started == false){
          bonus501started = true;
          event = "otherbonus501start";
        }else if(otherBonusEffects.indexOf(502) == -1 && bonus502started == true){
          bonus502started = false;
          event = "otherbonus502end";
        }else if(otherBonusEffects.indexOf(502) != -1 && bonus502started == false){
          bonus502started = true;
          event = "otherbonus502start";
        }else if(otherBonusEffects.indexOf(503) == -1 && bonus503started == true){
          bonus503started = false;
          event = "otherbonus503end";
        }else if(otherBonusEffects.indexOf(503) != -1 && bonus503started == false){
          bonus503started = true;
          event = "otherbonus503start";
        }else if(otherBonusEffects.indexOf(504) == -1 && bonus504started == true){
          bonus504started = false;
          event = "otherbonus504end";
        }else if(otherBonusEffects.indexOf(504) != -1 && bonus504started == false){
          bonus504started = true;
          event = "otherbonus504start";
        }else if(otherBonusEffects.indexOf(600) == -1 && bonus600started == true){
          bonus600started = false;
          event = "otherbonus600end";
        }else if(otherBonusEffects.indexOf(600) != -1 && bonus600started == false){
          bonus600started = true;
          event = "otherbonus600start";
        }else if(otherBonusEffects.indexOf(601) == -1 && bonus601started == true){
          bonus601started = false;
          event = "otherbonus601end";
        }else if(otherBonusEffects.indexOf(601) != -1 && bonus601started == false){
          bonus601started = true;
          event = "otherbonus601start";
        }else if(otherBonusEffects.indexOf(602) == -1 && bonus602started == true){
          bonus602started = false;
          event = "otherbonus602end";
        }else if(otherBonusEffects.indexOf(602) != -1 && bonus602started == false){
          bonus602started = true;
          event = "otherbonus602start";
        }else if(otherBonusEffects.indexOf(603) == -1 && bonus603started == true){
          bonus603started = false;
          event = "otherbonus603end";
        }else if(otherBonusEffects.indexOf(603) != -1 && bonus603started == false){
          bonus603started = true;
          event = "otherbonus603start";
        }else if(bonusEffects.indexOf(104) > -1 && curDate.getTime() - bonus104.getTime() > 180000){
          bonusEffects.remove(bonusEffects.indexOf(104));
          bonus104 = null;
          event = "bonus104end";
        }else if(bonusEffects.indexOf(202) > -1 && curDate.getTime() - bonus202.getTime() > 60000){
          bonusEffects.remove(bonusEffects.indexOf(202));
          bonus202 = null;
          event = "bonus202end";
        }else if(bonusEffects.indexOf(302) > -1 && curDate.getTime() - bonus302.getTime() > 10000){
          bonusEffects.remove(bonusEffects.indexOf(302));
          bonus302 = null;
          event = "bonus302end";
        }else if(bonusEffects.indexOf(303) > -1 && curDate.getTime() - bonus303.getTime() > 60000){
          bonusEffects.remove(bonusEffects.indexOf(303));
          bonus303 = null;
          event = "bonus303end";
        }else{
          Log.d("GamePuzzleTraining","beep4");
          // Silent expiries, all checked in the same tick without an event: 201 after 30 s, 203
          // after 60 s, 204 after 120 s, 304 after 180 s and 305 after 60 s.
          if(bonusEffects.indexOf(201) > -1 && curDate.getTime() - bonus201.getTime() > 30000){
            bonusEffects.remove(bonusEffects.indexOf(201));
            bonus201 = null;
          }

          if(bonusEffects.indexOf(203) > -1 && curDate.getTime() - bonus203.getTime() > 60000){
            bonusEffects.remove(bonusEffects.indexOf(203));
            bonus203 = null;
          }

          if(bonusEffects.indexOf(204) > -1 && curDate.getTime() - bonus204.getTime() > 120000){
            bonusEffects.remove(bonusEffects.indexOf(204));
            bonus204 = null;
          }

          if(bonusEffects.indexOf(304) > -1 && curDate.getTime() - bonus304.getTime() > 180000){
            bonusEffects.remove(bonusEffects.indexOf(304));
            bonus304 = null;
          }

          if(bonusEffects.indexOf(305) > -1 && curDate.getTime() - bonus305.getTime() > 60000){
            bonusEffects.remove(bonusEffects.indexOf(305));
            bonus305 = null;
          }

          // Fall update. 
          Log.d("GamePuzzleTraining","fall 1 : " + String.valueOf(fall));
          // Bands by game age, checked from the oldest down. Beyond 10 min, 3 are added every 30
          // s. From 8:20 to 10:00, 3 every 40 s; from 6:40 to 8:20, 3 every 60 s; from 5:00 to
          // 6:40, 2 every 40 s; from 3:20 to 5:00, 2 every 60 s; from 1:40 to 3:20, 1 every 40 s;
          // below that, 1 every 60 s. The four bands above 10 min hold the same values.
          int time_delta = 0;
          int fall_b = 0;
          if(curDate.getTime() - startGameDate.getTime() > 15*60*1000){
            time_delta = 30000;
            fall_b = 3;
            // Pending errors become owed dixes with a multiplier that rises with game age: 1 until
            // 5:00, 2 until 8:20, then 3. Resetting error to 0 makes each error count only once.
            if(error != 0){  // malus erreur
              fall = fall + error*3;
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 13*60*1000+20*1000){
            time_delta = 30000;
            fall_b = 3;
            if(error != 0){  // malus erreur
              fall = fall + error*3;
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 11*60*1000+40*1000){
            time_delta = 30000;
            fall_b = 3;
            if(error != 0){  // malus erreur
              fall = fall + error*3;
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 10*60*1000){
            time_delta = 30000;
            fall_b = 3;
            if(error != 0){  // malus erreur
              fall = fall + error*3;
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 8*60*1000+20*1000){
            time_delta = 40000; 
            fall_b = 3;
            if(error != 0){  // malus erreur
              fall = fall + error*3;
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 6*60*1000+40*1000){
            time_delta = 60000; 
            fall_b = 3;
            if(error != 0){  // malus erreur
              fall = fall + error*2;
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 5*60*1000){
            time_delta = 40000;
            fall_b = 2;
            if(error != 0){  // malus erreur
              fall = fall + error*2; 
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 3*60*1000+20*1000){
            time_delta = 60000;
            fall_b = 2;
            if(error != 0){  // malus erreur
              fall = fall + error; 
              error = 0;
            }
          }else if(curDate.getTime() - startGameDate.getTime() > 60*1000+40*1000){
            time_delta = 40000;
            fall_b = 1;
            if(error != 0){  // malus erreur
              fall = fall + error; 
              error = 0;
            }
          }else{
            time_delta = 60000;  // Fall = 1 at the beginning of the game
            fall_b = 1;
            if(error != 0){  // malus erreur
              fall = fall + error;
              error = 0;
            }
          }
          Log.d("GamePuzzleTraining","fall 2 : " + String.valueOf(fall));
          // Adds fall_b once per interval. Example: 7 minutes in, with 61 s since fall_date and
          // error 2, fall goes from 0 to 4 for the errors and then to 7. fall_date moves to now,
          // so the next increase needs another 60 s.
          if(curDate.getTime() - fall_date.getTime() > time_delta){
            fall = fall + fall_b;
            fall_date = curDate;
          }
          
          Log.d("GamePuzzleTraining","fall 3 : " + String.valueOf(fall));
          int maxX = 0;

          // Highest x in the puzzle, starting from 0, so an empty jPuzzle gives maxX 0; it is then
          // compared with minX from the activity.
          for(int j = 0; j < jPuzzle.length(); j++){
            if(jPuzzle.getJSONObject(j).getInt("x") > maxX){
              maxX = jPuzzle.getJSONObject(j).getInt("x");
            }
          }
          if(maxX - minX < 2 && fall == 0){   // Force a fall when the puzzle is short.
            fall = fall + 1;
          }

          // Nothing is placed while bonus 201 is active. fall is kept rather than cleared, so the
          // owed count carries over and keeps growing until 201 ends.
          if(fall != 0 && bonusEffects.indexOf(201) == -1){
            JSONObject new_place = new JSONObject();
            new_place.put("dixes", new JSONArray());
            int cnt = 0;
            Boolean f = true;
            // Places up to fall dixes, one per pass, and stops at the first pass that cannot place
            // one. f carries the last pass's outcome to the lost or addDixe decision below.
            while(f && cnt < fall){
              Log.d("GamePuzzleTraining","search dixe ");
              cnt = cnt + 1;
              // Recomputed each pass because the previous pass may have appended a dixe at a new
              // x.
              maxX = 0;
              for(int j = 0; j < jPuzzle.length(); j++){
                if(jPuzzle.getJSONObject(j).getInt("x") > maxX){
                  maxX = jPuzzle.getJSONObject(j).getInt("x");
                }
              }
              Log.d("GamePuzzleTraining","maxX : " + String.valueOf(maxX));

              Boolean new_dixe_fl = false;
              JSONObject new_dixe = new JSONObject();
              // First strategy, used while the puzzle spans fewer than 5 columns from minX: extend
              // the base row at (maxX + 1, 1, 1) with an unused dixe whose symbols can meet the
              // dixe at (maxX, 1, 1).
              if(maxX - minX < 5){                          // Fill the hole at maxX + 1 first !

                String dixeId = null;
                int lastFaceId = 0;
                int lastSymbId = 0;
                for(int j = 0; j < jPuzzle.length(); j++){
                  // Finds the dixe at the base of the last column. If none sits there, dixeId
                  // stays null and both lastFaceId and lastSymbId stay 0.
                  if(jPuzzle.getJSONObject(j).getInt("x") == maxX && jPuzzle.getJSONObject(j).getInt("y") == 1 && jPuzzle.getJSONObject(j).getInt("z") == 1){
                    dixeId = jPuzzle.getJSONObject(j).getString("id");

                    // lastFaceId is the face opposite the anchor's first face (opposite pairs 0-5,
                    // 1-3, 2-4), which is the face turned toward the new column. An anchor with
                    // first 1 gives face 3.
                    if(jPuzzle.getJSONObject(j).getInt("first") == 0){
                      lastFaceId = 5;
                    }else if(jPuzzle.getJSONObject(j).getInt("first") == 1){
                      lastFaceId = 3;
                    }else if(jPuzzle.getJSONObject(j).getInt("first") == 2){
                      lastFaceId = 4;
                    }else if(jPuzzle.getJSONObject(j).getInt("first") == 3){
                      lastFaceId = 1;
                    }else if(jPuzzle.getJSONObject(j).getInt("first") == 4){
                      lastFaceId = 2;
                    }else if(jPuzzle.getJSONObject(j).getInt("first") == 5){
                      lastFaceId = 0;
                    }
                  } 
                }

                // Face index i from 0 to 4 reads field symb(i+1). Face 5 is the figure face, which
                // has no symb field here, so lastSymbId stays 0 in that case.
                for(int j = 0; j < jDixes.length(); j++){
                  if(jDixes.getJSONObject(j).getString("id").equals(dixeId)){
                    if(lastFaceId == 0){
                      lastSymbId = jDixes.getJSONObject(j).getInt("symb1");
                    }else if(lastFaceId == 1){
                      lastSymbId = jDixes.getJSONObject(j).getInt("symb2");
                    }else if(lastFaceId == 2){
                      lastSymbId = jDixes.getJSONObject(j).getInt("symb3");
                    }else if(lastFaceId == 3){
                      lastSymbId = jDixes.getJSONObject(j).getInt("symb4");
                    }else if(lastFaceId == 4){
                      lastSymbId = jDixes.getJSONObject(j).getInt("symb5");
                    }
                  }
                }

                Log.d("GamePuzzleTraining","analyse dixeId : " + dixeId + "; lastFaceId : " + String.valueOf(lastFaceId) + "; lastSymbId : " + String.valueOf(lastSymbId));
                Vector<JSONObject> possibles = new Vector<JSONObject>();
                for(int j = 0; j < jDixes.length(); j++){
                  // A candidate must carry lastSymbId on one of its symb faces, or may be any dixe
                  // when the facing side is face 5. It must also not be in jPuzzle already. That
                  // check scans the whole puzzle for each dixe.
                  if(lastFaceId == 5 || jDixes.getJSONObject(j).getInt("symb1") == lastSymbId || jDixes.getJSONObject(j).getInt("symb2") == lastSymbId
                      || jDixes.getJSONObject(j).getInt("symb3") == lastSymbId || jDixes.getJSONObject(j).getInt("symb4") == lastSymbId 
                      || jDixes.getJSONObject(j).getInt("symb5") == lastSymbId){
                    Boolean flag = false;
                    for(int q = 0; q < jPuzzle.length(); q++){
                      if(jPuzzle.getJSONObject(q).getString("id").equals(jDixes.getJSONObject(j).getString("id"))){
                        flag = true;
                      }
                    }
                    if(!flag){
                      possibles.add(jDixes.getJSONObject(j));
                    }
                  }
                }

                // With no candidate, new_dixe_fl stays false and the later strategies get their
                // turn.
                if(possibles.size() == 0){
                  Log.d("GamePuzzleTraining","no DiXe found for place maxX + 1");
                }else{
                  int try_cnt = 0;
                  // Up to 41 random draws, counted in try_cnt from 1.
                  while( !new_dixe_fl && try_cnt < 41 ){

                    // build a new dixe
                    try_cnt = try_cnt + 1;
                    // floor(random * size) gives an index from 0 to size - 1; separate draws may
                    // pick the same dixe again.
                    int choice = (int) Math.floor(Math.random()*possibles.size() );
                    JSONObject choosen_dixe = possibles.get(choice);
                    new_dixe = new JSONObject();
                    // Position and id are rewritten on every draw, so a rejected draw leaves
                    // nothing stale behind.
                    new_dixe.put("x", maxX + 1);
                    new_dixe.put("y", 1);
                    new_dixe.put("z", 1);
                    new_dixe.put("id", choosen_dixe.getString("id"));

                    // When the anchor turns face 5 toward the new column, the new dixe takes 5 as
                    // its first face too. second is drawn from 1..4, and up follows from second.
                    if(lastFaceId == 5){
                      new_dixe.put("first", 5);
                      int second = (int) Math.floor(Math.random()*4) + 1;
                      new_dixe.put("second", second);  

                      if(second == 1){
                        new_dixe.put("up", 4);
                      }else if(second == 2){
                        new_dixe.put("up", 1);
                      }else if(second == 3){
                        new_dixe.put("up", 2);
                      }else if(second == 4){
                        new_dixe.put("up", 3);
                      }
                    }else{
                      // A dixe may carry the symbol on more than one face, so every matching face
                      // is listed and one is picked at random to become first.
                      Vector<String> possible_choices = new Vector<String>();
                      if(choosen_dixe.getInt("symb1") == lastSymbId){
                        possible_choices.add("symb1");
                      }
                      if(choosen_dixe.getInt("symb2") == lastSymbId){
                        possible_choices.add("symb2");
                      }
                      if(choosen_dixe.getInt("symb3") == lastSymbId){
                        possible_choices.add("symb3");
                      }
                      if(choosen_dixe.getInt("symb4") == lastSymbId){
                        possible_choices.add("symb4");
                      }
                      if(choosen_dixe.getInt("symb5") == lastSymbId){
                        possible_choices.add("symb5");
                      }  

                      // For each first face, second is drawn from the four faces that are neither
                      // first nor its opposite, by remapping a 0..3 draw, and the (first, second)
                      // pair fixes up. For first 1, a draw of 3 becomes second 5, which gives up
                      // 2.
                      int symbId = (int) Math.floor(Math.random()*possible_choices.size() );
                      if(possible_choices.get(symbId).equals("symb1")){
                        new_dixe.put("first", 0);
                        int second = (int) Math.floor(Math.random()*4) + 1;
                        new_dixe.put("second", second);
                        if(second == 1){
                          new_dixe.put("up", 2);
                        }else if(second == 2){
                          new_dixe.put("up", 3);
                        }else if(second == 3){
                          new_dixe.put("up", 4);
                        }else if(second == 4){
                          new_dixe.put("up", 1);
                        }  
                      }else if(possible_choices.get(symbId).equals("symb2")){
                        new_dixe.put("first", 1);
                        // For first 1 the draw becomes 0, 4, 2 or 5: a draw of 1 (first itself) is
                        // remapped to 4, and a draw of 3 (its opposite) to 5.
                        int second = (int) Math.floor(Math.random()*4);
                        if(second == 1){
                          second = 4;
                        }
                        if(second == 3){
                          second = 5;
                        }
                        new_dixe.put("second", second);
                        if(second == 0){
                          new_dixe.put("up", 4);
                        }else if(second == 4){
                          new_dixe.put("up", 5);
                        }else if(second == 5){
                          new_dixe.put("up", 2);
                        }else if(second == 2){
                          new_dixe.put("up", 0);
                        }
                      }else if(possible_choices.get(symbId) == "symb3"){
                        new_dixe.put("first", 2);
                        // For first 2 a draw of 2 becomes 5, giving 0, 1, 5 or 3 and skipping 2
                        // and its opposite 4.
                        int second = (int) Math.floor(Math.random()*4);
                        if(second == 2){
                          second = 5;
                        }
                        new_dixe.put("second", second);
                        if(second == 0){
                          new_dixe.put("up", 1);
                        }else if(second == 1){
                          new_dixe.put("up", 5);
                        }else if(second == 5){
                          new_dixe.put("up", 3);
                        }else if(second == 3){
                          new_dixe.put("up", 0);
                        }
                      }else if(possible_choices.get(symbId) == "symb4"){
                        new_dixe.put("first", 3);
                        // For first 3 the remapping matches first 1, giving 0, 4, 2 or 5 and
                        // skipping 3 and its opposite 1.
                        int second = (int) Math.floor(Math.random()*4);
                        if(second == 1){
                          second = 4;
                        }
                        if(second == 3){
                          second = 5;
                        }
                        new_dixe.put("second", second);
                        if(second == 0){
                          new_dixe.put("up", 2);
                        }else if(second == 2){
                          new_dixe.put("up", 5);
                        }else if(second == 5){
                          new_dixe.put("up", 4);
                        }else if(second == 4){
                          new_dixe.put("up", 0);
                        }
                      }else if(possible_choices.get(symbId) == "symb5"){
                        new_dixe.put("first", 4);
                        // For first 4 the remapping matches first 2, giving 0, 1, 5 or 3 and
                        // skipping 4 and its opposite 2.
                        int second = (int) Math.floor(Math.random()*4);
                        if(second == 2){
                          second = 5;
                        }
                        new_dixe.put("second", second);
                        if(second == 0){
                          new_dixe.put("up", 3);
                        }else if(second == 3){
                          new_dixe.put("up", 5);
                        }else if(second == 5){
                          new_dixe.put("up", 1);
                        }else if(second == 1){
                          new_dixe.put("up", 0);
                        }
                      }
                    }
                    // Draws 1-30 are rejected unless second or up is face 5, but only while
                    // bonus203 is set or firstBonus is false. Otherwise, and from draw 31 on, the
                    // draw is accepted as it is.
                    if( try_cnt < 31 && ( bonus203 != null || !firstBonus ) && new_dixe.getInt("second") != 5 && new_dixe.getInt("up") != 5 ){
                      new_dixe_fl = false;
                    }else{
                      new_dixe_fl = true;
                    }
                  }
                }
              }

              int try_cnt_2 = 0;
              // Second strategy, tried only when the first placed nothing and the span is at most
              // 3. It puts an unused dixe at (maxX + 2, 1, 1) with no symbol matching, which
              // leaves column maxX + 1 empty. It has up to 41 tries.
              while( !new_dixe_fl && try_cnt_2 < 41 && maxX - minX <= 3 ){      // try a free dixe on place maxX + 2
                try_cnt_2 = try_cnt_2 + 1;
                Log.d("GamePuzzleTraining","DiXe not found on place maxX + 1 and place free");
                // Rebuilt on each try, although the puzzle does not change inside this loop.
                Vector<JSONObject> free_dixes = new Vector<JSONObject>();
                for(int k = 0; k < jDixes.length(); k++){
                  Boolean f1 = false;
                  for(int q = 0; q < jPuzzle.length(); q++){
                    if(jPuzzle.getJSONObject(q).getString("id").equals(jDixes.getJSONObject(k).getString("id"))){
                      f1 = true;
                    }
                  }
                  if(!f1){
                    free_dixes.add(jDixes.getJSONObject(k));
                  }
                }

                // With no free dixe the try passes without placing anything, so the loop simply
                // uses up its 41 tries.
                if(free_dixes.size() != 0){
                  int choice = (int) Math.floor(Math.random()*free_dixes.size() );
                  JSONObject choosen_dixe = free_dixes.get(choice);
                  new_dixe.put("x", maxX + 2);
                  new_dixe.put("y", 1);
                  new_dixe.put("z", 1);
                  new_dixe.put("id", choosen_dixe.getString("id"));

                  int firstFace;
                  // While bonus203 is set the first face is forced to 5; otherwise it is any of
                  // the six faces. The second and up tables below match those of the first
                  // strategy.
                  if(bonus203 == null){
                    firstFace = (int) Math.floor(Math.random()*6);
                  }else{
                    firstFace = 5;
                  }

                  if(firstFace == 0){
                    new_dixe.put("first", 0);
                    int second = (int) Math.floor(Math.random()*4) + 1;
                    new_dixe.put("second", second);
                    if(second == 1){
                      new_dixe.put("up", 2);
                    }else if(second == 2){
                      new_dixe.put("up", 3);
                    }else if(second == 3){
                      new_dixe.put("up", 4);
                    }else if(second == 4){
                      new_dixe.put("up", 1);
                    }
                  }else if(firstFace == 1){
                    new_dixe.put("first", 1);
                    int second = (int) Math.floor(Math.random()*4);
                    if(second == 1){
                      second = 4;
                    }
                    if(second == 3){
                      second = 5;
                    }
                    new_dixe.put("second", second);
                    if(second == 0){
                      new_dixe.put("up", 4);
                    }else if(second == 4){
                      new_dixe.put("up", 5);
                    }else if(second == 5){
                      new_dixe.put("up", 2);
                    }else if(second == 2){
                      new_dixe.put("up", 0);
                    }
                  }else if(firstFace == 2){
                    new_dixe.put("first", 2);
                    int second = (int) Math.floor(Math.random()*4);
                    if(second == 2){
                      second = 5;
                    }
                    new_dixe.put("second", second);
                    if(second == 0){
                      new_dixe.put("up", 1);
                    }else if(second == 1){
                      new_dixe.put("up", 5);
                    }else if(second == 5){
                      new_dixe.put("up", 3);
                    }else if(second == 3){
                      new_dixe.put("up", 0);
                    }
                  }else if(firstFace == 3){
                    new_dixe.put("first", 3);
                    int second = (int) Math.floor(Math.random()*4);
                    if(second == 1){
                      second = 4;
                    }
                    if(second == 3){
                      second = 5;
                    }
                    new_dixe.put("second", second);
                    if(second == 0){
                      new_dixe.put("up", 2);
                    }else if(second == 2){
                      new_dixe.put("up", 5);
                    }else if(second == 5){
                      new_dixe.put("up", 4);
                    }else if(second == 4){
                      new_dixe.put("up", 0);
                    }
                  }else if(firstFace == 4){
                    new_dixe.put("first", 4);
                    int second = (int) Math.floor(Math.random()*4);
                    if(second == 2){
                      second = 5;
                    }
                    new_dixe.put("second", second);
                    if(second == 0){
                      new_dixe.put("up", 3);
                    }else if(second == 3){
                      new_dixe.put("up", 5);
                    }else if(second == 5){
                      new_dixe.put("up", 1);
                    }else if(second == 1){
                      new_dixe.put("up", 0);
                    }
                  }else if(firstFace == 5){
                    new_dixe.put("first", 5);
                    int second = (int) Math.floor(Math.random()*4) + 1;
                    new_dixe.put("second", second);
                    if(second == 1){
                      new_dixe.put("up", 4);
                    }else if(second == 2){
                      new_dixe.put("up", 1);
                    }else if(second == 3){
                      new_dixe.put("up", 2);
                    }else if(second == 4){
                      new_dixe.put("up", 3);
                    }
                  }

                  // Same acceptance rule as the first strategy, except that first equal to 5 also
                  // counts. A draw with face 5 in first, second or up is accepted.
                  if( try_cnt_2 < 31 && ( bonus203 != null || !firstBonus ) && new_dixe.getInt("second") != 5 && new_dixe.getInt("up") != 5 && new_dixe.getInt("first") != 5 ){
                    new_dixe_fl = false;
                  }else{
                    new_dixe_fl = true;
                  }
                }
              }

              // Otherwise try a random free place inside the puzzle.
              Boolean place_fl = new_dixe_fl;
              // Third strategy: up to 41 tries to set an unused dixe on top of a random stack
              // inside the puzzle, matching every neighbour already there.
              int try_cnt_3 = 0;
              while( !place_fl && try_cnt_3 < 41 ){

                try_cnt_3 = try_cnt_3 + 1;

                // placeX runs from minX + 1 to maxX, because floor(random * (maxX - minX)) gives 0
                // to maxX - minX - 1. With minX 0 and maxX 4, placeX is 1..4. When maxX equals
                // minX the product is 0 and placeX is minX + 1.
                int placeX = minX + (int) Math.floor( Math.random()*( maxX  - minX ) ) + 1;
                int placeZ = 0;
                // Find the placeZ
                for(int h = 0; h < jPuzzle.length(); h++){
                  // Deepest z used in column placeX, or 0 if the column is empty.
                  if(jPuzzle.getJSONObject(h).getInt("x") == placeX && jPuzzle.getJSONObject(h).getInt("z") > placeZ){
                    placeZ = jPuzzle.getJSONObject(h).getInt("z");
                  }
                }
                // Below 5 lines, one extra line is allowed; at 5 no new line opens.
                if(placeZ < 5){
                  placeZ = placeZ + 1; // a new line is created on place with x placeX 
                }

                placeZ = (int) Math.floor( Math.random()*placeZ ) + 1;            // The first is 1

                int placeY = 0;
                for(int h = 0; h < jPuzzle.length(); h++){
                  // placeY lands on top of the stack at (placeX, placeZ), one above the highest y.
                  // That gives y 1 for an empty spot and 4 above a stack of three.
                  if(jPuzzle.getJSONObject(h).getInt("x") == placeX && jPuzzle.getJSONObject(h).getInt("z") == placeZ && jPuzzle.getJSONObject(h).getInt("y") > placeY){
                    placeY = jPuzzle.getJSONObject(h).getInt("y") ;            
                  }
                }
                placeY = placeY + 1;

                // A full stack of 5 uses up the try. The counter was already advanced, so full
                // columns cannot make the loop run forever.
                if(placeY > 5){
                  continue;
                }

                new_dixe.put("x", placeX);
                new_dixe.put("y", placeY);
                new_dixe.put("z", placeZ);                             

                // Each variable holds the symbol an existing neighbour turns toward the new spot.
                // A value of 0 means there is no neighbour there, or its id is absent from jDixes,
                // and puts no constraint on that side.
                int lastId_ns_up = 0;
                int lastId_ns_down = 0;
                int lastId_ew_sw = 0;
                int lastId_ew_ne = 0;
                int lastId_ud_u = 0;

                for(int j = 0; j < jPuzzle.length(); j++){
                  // Neighbour below: its up face, read with the face index rule (0..4 to
                  // symb1..symb5, 5 to figure).
                  if(jPuzzle.getJSONObject(j).getInt("x") == placeX  && jPuzzle.getJSONObject(j).getInt("z") == placeZ && jPuzzle.getJSONObject(j).getInt("y") == placeY - 1){
                    for(int k = 0; k < jDixes.length(); k++){
                      if(jPuzzle.getJSONObject(j).getString("id").equals(jDixes.getJSONObject(k).getString("id"))){
                        if(jPuzzle.getJSONObject(j).getInt("up") == 0){
                          lastId_ns_up = jDixes.getJSONObject(k).getInt("symb1");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("up") == 1){
                          lastId_ns_up = jDixes.getJSONObject(k).getInt("symb2");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("up") == 2){
                          lastId_ns_up = jDixes.getJSONObject(k).getInt("symb3");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("up") == 3){
                          lastId_ns_up = jDixes.getJSONObject(k).getInt("symb4");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("up") == 4){
                          lastId_ns_up = jDixes.getJSONObject(k).getInt("symb5");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("up") == 5){
                          lastId_ns_up = jDixes.getJSONObject(k).getInt("figure");
                        }
                      }
                    }
                  }

                  // Neighbour at x - 1: the face opposite its first, which is the side turned
                  // toward the new dixe.
                  if(jPuzzle.getJSONObject(j).getInt("x") == placeX - 1  && jPuzzle.getJSONObject(j).getInt("z") == placeZ && jPuzzle.getJSONObject(j).getInt("y") == placeY){
                    for(int k = 0; k < jDixes.length(); k++){
                      if(jPuzzle.getJSONObject(j).getString("id").equals(jDixes.getJSONObject(k).getString("id"))){
                        if(jPuzzle.getJSONObject(j).getInt("first") == 0){
                          lastId_ns_down = jDixes.getJSONObject(k).getInt("figure");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 1){
                          lastId_ns_down = jDixes.getJSONObject(k).getInt("symb4");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 2){
                          lastId_ns_down = jDixes.getJSONObject(k).getInt("symb5");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 3){
                          lastId_ns_down = jDixes.getJSONObject(k).getInt("symb2");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 4){
                          lastId_ns_down = jDixes.getJSONObject(k).getInt("symb3");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 5){
                          lastId_ns_down = jDixes.getJSONObject(k).getInt("symb1");
                        }
                      }
                    }
                  }

                  // Neighbour at x + 1: its own first face, which in this layout faces lower x and
                  // so points at the new dixe.
                  if(jPuzzle.getJSONObject(j).getInt("x") == placeX + 1  && jPuzzle.getJSONObject(j).getInt("z") == placeZ && jPuzzle.getJSONObject(j).getInt("y") == placeY){
                    for(int k = 0; k < jDixes.length(); k++){
                      if(jPuzzle.getJSONObject(j).getString("id").equals(jDixes.getJSONObject(k).getString("id"))){
                        if(jPuzzle.getJSONObject(j).getInt("first") == 0){
                          lastId_ud_u = jDixes.getJSONObject(k).getInt("symb1");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 1){
                          lastId_ud_u = jDixes.getJSONObject(k).getInt("symb2");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 2){
                          lastId_ud_u = jDixes.getJSONObject(k).getInt("symb3");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 3){
                          lastId_ud_u = jDixes.getJSONObject(k).getInt("symb4");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 4){
                          lastId_ud_u = jDixes.getJSONObject(k).getInt("symb5");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("first") == 5){
                          lastId_ud_u = jDixes.getJSONObject(k).getInt("figure");
                        }
                      }
                    }
                  }

                  // Neighbour at z - 1: its second face, which faces higher z.
                  if(jPuzzle.getJSONObject(j).getInt("x") == placeX && jPuzzle.getJSONObject(j).getInt("z") == placeZ - 1 && jPuzzle.getJSONObject(j).getInt("y") == placeY){
                    for(int k = 0; k < jDixes.length(); k++){
                      if(jPuzzle.getJSONObject(j).getString("id").equals(jDixes.getJSONObject(k).getString("id"))){
                        if(jPuzzle.getJSONObject(j).getInt("second") == 0){
                          lastId_ew_sw = jDixes.getJSONObject(k).getInt("symb1");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 1){
                          lastId_ew_sw = jDixes.getJSONObject(k).getInt("symb2");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 2){
                          lastId_ew_sw = jDixes.getJSONObject(k).getInt("symb3");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 3){
                          lastId_ew_sw = jDixes.getJSONObject(k).getInt("symb4");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 4){
                          lastId_ew_sw = jDixes.getJSONObject(k).getInt("symb5");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 5){
                          lastId_ew_sw = jDixes.getJSONObject(k).getInt("figure");
                        }
                      }
                    }
                  }

                  // Neighbour at z + 1: the face opposite its second, turned toward lower z.
                  if(jPuzzle.getJSONObject(j).getInt("x") == placeX && jPuzzle.getJSONObject(j).getInt("z") == placeZ + 1 && jPuzzle.getJSONObject(j).getInt("y") == placeY){
                    for(int k = 0; k < jDixes.length(); k++){
                      if(jPuzzle.getJSONObject(j).getString("id").equals(jDixes.getJSONObject(k).getString("id"))){
                        if(jPuzzle.getJSONObject(j).getInt("second") == 0){
                          lastId_ew_ne = jDixes.getJSONObject(k).getInt("figure");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 1){
                          lastId_ew_ne = jDixes.getJSONObject(k).getInt("symb4");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 2){
                          lastId_ew_ne = jDixes.getJSONObject(k).getInt("symb5");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 3){
                          lastId_ew_ne = jDixes.getJSONObject(k).getInt("symb2");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 4){
                          lastId_ew_ne = jDixes.getJSONObject(k).getInt("symb3");
                        }
                        if(jPuzzle.getJSONObject(j).getInt("second") == 5){
                          lastId_ew_ne = jDixes.getJSONObject(k).getInt("symb1");
                        }
                      }
                    }
                  }
                }

                // Unused dixes that fit the neighbours in at least one orientation.
                Vector<JSONObject> choices = new Vector<JSONObject>();

                // Each of the 24 disjuncts is one orientation. The candidate's first face must
                // match the x - 1 value and its opposite the x + 1 value. The face opposite up
                // must match the value from below, second the z + 1 value, and the face opposite
                // second the z - 1 value. Where the candidate's face 5 would meet a neighbour, the
                // test is a value above 100 instead of equality.
                for(int k = 0; k < jDixes.length(); k++){
                  JSONObject dixe = jDixes.getJSONObject(k);
                  if( ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb2") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb5") )
                        && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb3") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb2") )
                        && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb4") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb3") )
                        && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb5") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb4") )
                        && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb3") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb4") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb1") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb3") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb4") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb5") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb1") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb4") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb5") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb4") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb1") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb4") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb5") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb2") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb1") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb5") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb2") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb5") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb4") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb5") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb5") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb2") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb1") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb5") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb2") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb3") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb1") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb2") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb3") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb2") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb2") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb3") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb1") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb2") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb3") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb4") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb1") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb3") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down == dixe.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb4") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb3") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb3") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb4") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb1") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb2") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb3") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb1") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb5") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb2") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb1") ) )
                      || ( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe.getInt("symb4") )
                        && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe.getInt("symb5") )
                        && ( lastId_ud_u == 0 || lastId_ud_u == dixe.getInt("symb1") ) ) ){
                    // Only dixes absent from jPuzzle become choices.
                    Boolean used = false;
                    for(int q = 0; q < jPuzzle.length(); q++){
                      if(jPuzzle.getJSONObject(q).getString("id").equals(dixe.getString("id"))){
                        used = true;
                      }
                    }
                    if(!used){
                      choices.add(dixe);
                    }
                  }
                }

                // With no fitting unused dixe, the try ends without placing anything. new_dixe
                // keeps the position written above until the next try overwrites it.
                if(choices.size() != 0){

                  // Picks uniformly among the fitting unused dixes; the orientation is chosen
                  // separately below.
                  int dixe_choice = (int) Math.floor( Math.random() * choices.size() ) ;

                  JSONObject dixe_choice_json = choices.get(dixe_choice);

                  // Only the id is written here; first, second and up follow once the fitting
                  // orientations are known.
                  new_dixe.put("id", dixe_choice_json.getString("id"));

                  // Runs the same 24 tests again on the chosen dixe and records the (first,
                  // second, up) triple of each orientation that fits. The dixe passed one of these
                  // tests to become a choice, so the list has at least one entry.
                  Vector<JSONObject> possible_found = new Vector<JSONObject>();
                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) ){
                    JSONObject possible = new JSONObject();
                    // In this layout first 0 faces x - 1, second 2 faces z + 1 and up 3 faces the
                    // top. The other 23 triples read the same way.
                    possible.put("first", 0).put("second", 2).put("up", 3);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 0).put("second", 3).put("up", 4);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 0).put("second", 4).put("up", 1);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb1") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ud_u == 0 || lastId_ud_u > 100 ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 0).put("second", 1).put("up", 2);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb4") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 1).put("second", 0).put("up", 4);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb4") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 1).put("second", 4).put("up", 5);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb4") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 1).put("second", 5).put("up", 2);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb2") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb4") ) ){
                    JSONObject possible = new JSONObject();  
                    possible.put("first", 1).put("second", 2).put("up", 0);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb5") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 2).put("second", 1).put("up", 5);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb5") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 2).put("second", 5).put("up", 3);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb5") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 2).put("second", 3).put("up", 0);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb3") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb5") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 2).put("second", 0).put("up", 1);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb2") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 3).put("second", 0).put("up", 2);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb2") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 3).put("second", 2).put("up", 5);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb2") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 3).put("second", 5).put("up", 4);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb4") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb2") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 3).put("second", 4).put("up", 0);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb1") ) && ( lastId_ew_sw == 0 || lastId_ew_sw > 100 )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb3") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 4).put("second", 0).put("up", 3);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb3") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 4).put("second", 3).put("up", 5);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne > 100 ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb1") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb3") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 4).put("second", 5).put("up", 1);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down == dixe_choice_json.getInt("symb5") ) && ( lastId_ns_up == 0 || lastId_ns_up > 100 )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb3") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 4).put("second", 1).put("up", 0);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb2") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb1") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 5).put("second", 1).put("up", 4);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb5") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb3") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb1") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 5).put("second", 4).put("up", 3);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb4") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb2") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb1") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 5).put("second", 3).put("up", 2);
                    possible_found.add(possible);
                  }

                  if( ( lastId_ns_down == 0 || lastId_ns_down > 100 ) && ( lastId_ns_up == 0 || lastId_ns_up == dixe_choice_json.getInt("symb4") )
                      && ( lastId_ew_ne == 0 || lastId_ew_ne == dixe_choice_json.getInt("symb3") ) && ( lastId_ew_sw == 0 || lastId_ew_sw == dixe_choice_json.getInt("symb5") )
                      && ( lastId_ud_u == 0 || lastId_ud_u == dixe_choice_json.getInt("symb1") ) ){
                    JSONObject possible = new JSONObject();
                    possible.put("first", 5).put("second", 2).put("up", 1);
                    possible_found.add(possible);
                  }


                  double random = Math.random();
                  // Picks one fitting orientation uniformly among those recorded.
                  int faceNumber = (int) Math.floor( random*possible_found.size() );

                  new_dixe.put("first", possible_found.get(faceNumber).getInt("first"));
                  new_dixe.put("second", possible_found.get(faceNumber).getInt("second"));
                  new_dixe.put("up", possible_found.get(faceNumber).getInt("up"));
                  // Set before the rejection checks, which can only clear it.
                  place_fl = true;

                  // Same early-rejection rule as the other strategies for tries 1-30.
                  if( try_cnt_3 < 31 && ( bonus203 != null || !firstBonus ) && new_dixe.getInt("second") != 5 && new_dixe.getInt("up") != 5 && new_dixe.getInt("first") != 5 ){
                    place_fl = false;
                  }
                  // Applies on every try, not only the first 30. While bonus503started is true and
                  // bonus203 is null, any orientation with face 5 in first, second or up is
                  // refused. All 41 tries can then fail, and the pass ends with nothing placed.
                  if( place_fl && bonus503started && bonus203 == null && ( new_dixe.getInt("second") == 5 || new_dixe.getInt("up") == 5 || new_dixe.getInt("first") == 5 ) ){
                    place_fl = false;
                  }
                }
              }

              // A placed dixe goes into the tick's report and into jPuzzle itself. The next pass
              // needs it in jPuzzle when it computes maxX, neighbours and used ids.
              if(place_fl){
                addedDixes.put(new_dixe);
                jPuzzle.put(new_dixe);
              }
              // A failed pass ends the loop with f false, which turns the tick into a loss.
              f = place_fl;
            }

            // A loss happens when a pass fails or when the puzzle holds more than 30 dixes after
            // placing. For instance, 29 dixes and fall 2 with both placed gives 31, which is a
            // loss. Otherwise the owed count is cleared.
            if(f && jPuzzle.length() <= 30){
              fall = 0;
              event = "addDixe";
            }else{
              event = "lost";
            }
          }
        }
        Log.d("GamePuzzleTraining","event : " + event);
        // On a loss the receiver hears first, and only then is the task cancelled and the service
        // stopped, so no later tick follows.
        if(event.equals("lost")){
          intent.putExtra(MSG_STATUS, "lost");
          intent.putExtra(MSG_RESULT, "");
          broadcaster.sendBroadcast(intent);
          stopPolling();
          GamePuzzleTrainingService.this.stopSelf();
        }else if(event.equals("other_bonus")){
    
          // Plays the packaged resource named by the URI on the ring stream. prepareAsync returns
          // at once, playback starts in onPrepared, and onCompletion releases the player, so no
          // field keeps a reference to it.
          MediaPlayer mediaPlayer = new MediaPlayer();
          mediaPlayer.setDataSource(GamePuzzleTrainingService.this, Uri.parse("android.resource://" + getPackageName() + "/2131558413" ) );
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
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
          mediaPlayer.prepareAsync();
          intent.putExtra(MSG_RESULT, "");
          intent.putExtra(MSG_STATUS, "other_bonus+puzzle");
          broadcaster.sendBroadcast(intent);
        }else if(event.equals("bonus")){
          // bonus comes from the start phase when a malus began and no later phase overwrote it.
          intent.putExtra(MSG_RESULT, "");
          intent.putExtra(MSG_STATUS, "bonus+puzzle");
          broadcaster.sendBroadcast(intent);
        }else if(event.equals("addDixe")){
          // Only this status carries a payload: the JSON text of the dixes appended to jPuzzle
          // during this tick, in placement order.
          intent.putExtra(MSG_RESULT, addedDixes.toString());
          intent.putExtra(MSG_STATUS, "addDixe");
          broadcaster.sendBroadcast(intent);
        }else{
          // Reports the chain's event name as the status, for example otherbonus401start or
          // bonus104end, or an empty status when nothing happened.
          intent.putExtra(MSG_RESULT, "");
          intent.putExtra(MSG_STATUS, event);
          broadcaster.sendBroadcast(intent);
        }
        first = false;
      }catch(Exception e){
        // Any exception, such as a JSONException from a missing field, ends the tick without a
        // broadcast. Catching it here matters, because an exception escaping a scheduleAtFixedRate
        // task suppresses all of that task's later runs.
        e.printStackTrace();
      }

    }
  };

  /**
   * Runs poller at once, then every time_in_s seconds. The pool has one thread, so ticks never
   * overlap, and a tick that overruns delays the next one.
   */
  public synchronized void pollPeriodically(long time_in_s) {

    // The period must be positive, since scheduleAtFixedRate throws IllegalArgumentException for
    // zero or less. The returned future is the only handle that can cancel the task, which is why
    // onStartCommand calls stopPolling before this.
    pollerHandle = scheduler.scheduleAtFixedRate(poller,0,time_in_s,TimeUnit.SECONDS);

  }

  /**
   * Shares the instance lock with pollPeriodically, so a stop and a schedule from different
   * threads cannot interleave their updates to pollerHandle.
   */
  public synchronized void stopPolling(){

    // A null handle, as before the first start or after an earlier stop, is skipped. cancel(true)
    // also interrupts a tick in progress, and clearing the handle makes a second call do nothing.
    if(pollerHandle != null){
      pollerHandle.cancel(true);
    }
    pollerHandle = null;

  }

}
