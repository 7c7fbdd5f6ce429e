/*
 * Robolectric tests drive the multiplayer lobby against the local test server through AppHost.
 * GameInitActivity creates or joins a game, and GameInit2Activity is the waiting room, whose
 * GameInit2Service polls the game's status. The friend acts only through direct AppHost.call
 * requests, never through a screen. Checks read the intents of started screens, dialog or alert
 * texts, and the server's request log. Each logged entry is the path and query followed by a space
 * and the caller's account, so query order and the locale must match exactly. The helpers
 * openRoom, friendJoins and fullRoom build a room in that order and leave it in the shared room
 * field.
 */
package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;


/** The lobby of the multiplayer games: create, join, resume and the waiting room. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    /**
     * Second account, used only through AppHost.call, to create, join, change or delete games that
     * the player's screens then react to.
     */
    static final String FRIEND = "friend@dixes.test";

    /** The player signs in at the launcher and reaches home; the game services poll every second. */
    @Before
    public void setUp() {
        // Clears what earlier tests left behind before the player is signed in again, so request
        // logs and DataHolder state start empty.
        AppHost.reset();
        AppHost.signIn(AppHost.PLAYER);
        // The waits below on names appearing in the room or polls reaching the server depend on
        // this short refresh rate to finish quickly.
        DataHolder.refresh_rate = 1;
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    /**
     * Waits first for the /game-id request and then for a non-empty title, so the screen has
     * loaded its game before a test fills its fields or presses its buttons.
     */
    GameInitActivity init(String gameId) {
        GameInitActivity screen = AppHost.open(GameInitActivity.class, new Intent().putExtra("gameId", gameId));
        AppHost.waitUntil(() -> AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/game-id")));
        AppHost.waitUntil(() -> !((TextView) screen.findViewById(R.id.textView_title)).getText().toString().isEmpty());
        return screen;
    }

    @Test
    public void createPuxeGameOpensWaitingRoom() {
        GameInitActivity screen = init("4000003");
        ((EditText) screen.findViewById(R.id.editText_nb_players)).setText("2");
        ((RadioButton) screen.findViewById(R.id.radioFree)).setChecked(true);
        screen.findViewById(R.id.button_create).performClick();
        GameInit2Activity room = AppHost.next(screen, GameInit2Activity.class);
        assertEquals("true", room.getIntent().getStringExtra("creator"));
        assertEquals("free", room.getIntent().getStringExtra("type"));
        // nbDixes=4 is sent although this test never set that field, so it comes from the screen's
        // own value; the test only set the player count and the free type.
        assertTrue(AppHost.server.requests().contains("/create-game?type=free&id=4000003&nbPlayers=2&nbDixes=4&locale=" + DataHolder.locale + " " + AppHost.PLAYER));
        assertEquals(room.getIntent().getStringExtra("gameKey"), ((TextView) room.findViewById(R.id.textView_Key)).getText().toString());
    }

    @Test
    public void createRefusals() {
        GameInitActivity screen = init("4000003");
        ((EditText) screen.findViewById(R.id.editText_nb_players)).setText("1");
        screen.findViewById(R.id.button_create).performClick();
        // All shown dialogs are searched, not only the latest, so the refusal is still found if a
        // later dialog is shown over it.
        AppHost.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && shadowOf((AlertDialog) d).getMessage().toString().equals(DataHolder.res.getString(R.string.msg_games_need2Players))));
        // Second case on another game: a 99-dixe deck is checked with /game-can-play, the deck
        // message is shown, and no /create-game request is ever sent.
        screen = init("4000005");
        ((EditText) screen.findViewById(R.id.editText_nb_players)).setText("2");
        ((EditText) screen.findViewById(R.id.editText_nb_dixes)).setText("99");
        screen.findViewById(R.id.button_create).performClick();
        AppHost.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(DataHolder.res.getString(R.string.msg_games_gameNeedGoodDeck)));
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/game-can-play?nbDixes=99")));
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.startsWith("/create-game")));
    }

    /** The server is out of reach when a pro Puxe game is created: the network message, not an unknown error. */
    @Test
    public void createWithServerDownTellsTheNetwork() {
        GameInitActivity screen = init("4000003");
        ((EditText) screen.findViewById(R.id.editText_nb_players)).setText("2");
        ((RadioButton) screen.findViewById(R.id.radioPro)).setChecked(true);
        // Every server port is down, so failover has no other address to reach; the test accepts
        // either the network message or the page message.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        screen.findViewById(R.id.button_create).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String shown = AppHost.dialogMessage();
        assertTrue(shown, shown.equals(DataHolder.res.getString(R.string.msg_error_networkKO)) || shown.equals(DataHolder.res.getString(R.string.msg_error_pageKO)));
    }

    @Test
    public void battleCreatedAfterAOnePlayerTry() {
        GameInitActivity screen = init("4000005");
        ((EditText) screen.findViewById(R.id.editText_nb_players)).setText("1");
        ((EditText) screen.findViewById(R.id.editText_nb_dixes)).setText("4");
        // The first try with one player is refused; the same screen, now set to 2, then creates
        // the game, which shows the refusal leaves the screen usable.
        screen.findViewById(R.id.button_create).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataHolder.res.getString(R.string.msg_games_need2Players), AppHost.dialogMessage());
        ((EditText) screen.findViewById(R.id.editText_nb_players)).setText("2");
        screen.findViewById(R.id.button_create).performClick();
        GameInit2Activity room = AppHost.next(screen, GameInit2Activity.class);
        // The player count travels to the room as the string "2", not as an int extra.
        assertEquals("2", room.getIntent().getStringExtra("nbPlayers"));
    }

    @Test
    public void joinProGameByKey() throws Exception {
        // The friend creates the pro game, so the player joins as a non-creator and the room's
        // intent must say creator false and carry the friend's key.
        String key = AppHost.call(FRIEND, "/create-game?type=pro&id=4000003&nbPlayers=2&nbDixes=4").getString("key");
        GameInitActivity screen = init("4000003");
        ((EditText) screen.findViewById(R.id.editText_key)).setText(key);
        screen.findViewById(R.id.button_join).performClick();
        GameInit2Activity room = AppHost.next(screen, GameInit2Activity.class);
        assertEquals("false", room.getIntent().getStringExtra("creator"));
        assertEquals("pro", room.getIntent().getStringExtra("type"));
        assertEquals(key, room.getIntent().getStringExtra("gameKey"));
        // Before /join-game, the app checks the player's deck against the game's nbDixes of 4 with
        // /game-can-play.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/game-can-play?nbDixes=4")));
        assertTrue(AppHost.server.requests().contains("/join-game?key=" + key + "&locale=" + DataHolder.locale + " " + AppHost.PLAYER));
    }

    @Test
    public void joinRefusals() throws Exception {
        GameInitActivity screen = init("4000005");
        // Join refusals appear in this text view, not in a dialog, and no screen is started for
        // them.
        TextView alert = screen.findViewById(R.id.textView_Alert);
        ((EditText) screen.findViewById(R.id.editText_key)).setText("NOPE");
        screen.findViewById(R.id.button_join).performClick();
        AppHost.waitUntil(() -> alert.getText().toString().equals(DataHolder.res.getString(R.string.msg_games_gameProblem)));
        // A real key whose game is already in decking status gets the already-started message
        // instead of the unknown-game one given for NOPE.
        String key = AppHost.call(FRIEND, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        AppHost.call(FRIEND, "/set-status-game?gameKey=" + key + "&status=decking");
        ((EditText) screen.findViewById(R.id.editText_key)).setText(key);
        screen.findViewById(R.id.button_join).performClick();
        AppHost.waitUntil(() -> alert.getText().toString().equals(DataHolder.res.getString(R.string.msg_games_gameAlreadyStarted)));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void runningGameResumesAtItsStep() throws Exception {
        // The player's own game is already in decking status, so opening the lobby moves on to the
        // deck screen at once, with no click, and keeps the player as creator.
        String key = AppHost.call(AppHost.PLAYER, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        AppHost.call(FRIEND, "/join-game?key=" + key);
        AppHost.call(AppHost.PLAYER, "/set-status-game?gameKey=" + key + "&status=decking");
        GameInitActivity screen = AppHost.open(GameInitActivity.class, new Intent().putExtra("gameId", "4000005"));
        GameDeckActivity deck = AppHost.next(screen, GameDeckActivity.class);
        assertEquals(key, deck.getIntent().getStringExtra("gameKey"));
        assertEquals("true", deck.getIntent().getStringExtra("creator"));
    }

    /** The creator starts a full room: a free Puxe goes to its table, a battle to the deck choice. */
    @Test
    public void fullWaitingRoomStarts() throws Exception {
        // The type=free prefix makes openRoom add the free type, which leads to the Puxe table
        // after a set-status-game playing request.
        String key = fullRoom("type=free&id=4000003");
        GamePuxeActivity table = AppHost.next(room, GamePuxeActivity.class);
        assertEquals(key, table.getIntent().getStringExtra("gameKey"));
        assertTrue(AppHost.server.requests().contains("/set-status-game?gameKey=" + key + "&status=playing&locale=" + DataHolder.locale + " " + AppHost.PLAYER));
        // Without a type the battle goes to the deck choice; the set-order-game request is waited
        // for, not asserted at once.
        key = fullRoom("id=4000005");
        GameDeckActivity deck = AppHost.next(room, GameDeckActivity.class);
        assertEquals(key, deck.getIntent().getStringExtra("gameKey"));
        assertEquals("true", deck.getIntent().getStringExtra("creator"));
        String order = "/set-order-game?gameKey=" + key + "&locale=" + DataHolder.locale + " " + AppHost.PLAYER;
        AppHost.waitUntil(() -> AppHost.server.requests().contains(order));
    }

    /**
     * Set by openRoom and read by fullRoom's callers through AppHost.next(room, ...); each call
     * replaces the room opened before.
     */
    GameInit2Activity room;

    /** The player's room (as GameInitActivity opens it) fills up with the friend; Start is pressed. */
    String fullRoom(String game) throws Exception {
        String key = openRoom(game);
        friendJoins(key);
        room.findViewById(R.id.button_start).performClick();
        return key;
    }

    /** The player's room as GameInitActivity opens it, with the player alone in it. */
    String openRoom(String game) throws Exception {
        // The caller's string is appended after nbPlayers and nbDixes, so it may only add the type
        // and id.
        String key = AppHost.call(AppHost.PLAYER, "/create-game?nbPlayers=2&nbDixes=4&" + game).getString("key");
        // The last seven characters become gameId, so the string must end with the seven-digit id:
        // "type=free&id=4000003" gives "4000003".
        Intent intent = new Intent().putExtra("gameId", game.substring(game.length() - 7)).putExtra("nbPlayers", "2")
                .putExtra("creator", "true").putExtra("gameKey", key);
        // Only a string that starts with "type=" adds the type extra, and the value given is
        // always "free".
        room = AppHost.open(GameInit2Activity.class, game.startsWith("type=") ? intent.putExtra("type", "free") : intent);
        // The room's player list is filled by this service's polling; the waits on TableRow02
        // below depend on it running.
        AppHost.runService(room, GameInit2Service.class);
        TableRow names = room.findViewById(R.id.TableRow02);
        // One name means only the creator is in the room, and Start stays invisible while the room
        // is not full.
        AppHost.waitUntil(() -> names.getChildCount() == 1);
        assertEquals(View.INVISIBLE, room.findViewById(R.id.button_start).getVisibility());
        return key;
    }

    /** The friend joins the room on his phone and the room shows both players. */
    void friendJoins(String key) throws Exception {
        // The friend joins on the server, and the room sees it only on a later poll, hence the
        // wait for a second name.
        AppHost.call(FRIEND, "/join-game?key=" + key);
        TableRow names = room.findViewById(R.id.TableRow02);
        AppHost.waitUntil(() -> names.getChildCount() == 2);
    }

    /** The server is out of reach when the creator starts a full battle room: he is told so, and the room does not move on. */
    @Test
    public void startWithServerDownTellsTheNetwork() throws Exception {
        // The room is full before the ports go down, so Start is visible and pressing it reaches
        // the server request that fails.
        friendJoins(openRoom("id=4000005"));
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        room.findViewById(R.id.button_start).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String shown = AppHost.dialogMessage();
        assertTrue(shown, shown.equals(DataHolder.res.getString(R.string.msg_error_networkKO)) || shown.equals(DataHolder.res.getString(R.string.msg_error_pageKO)));
        // No next screen was started, so the room stays where it was after the failed start.
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    /** The room paused and resumed (a window over it, not stopped) still sees the friend join, and starts. */
    @Test
    public void pausedAndResumedRoomStillFillsAndStarts() throws Exception {
        String key = openRoom("id=4000005");
        // Pause then resume without stop, like a window shown over the room; the service is then
        // run again before the friend joins.
        AppHost.controller(room).pause().resume();
        AppHost.runService(room, GameInit2Service.class);
        friendJoins(key);
        assertEquals(View.VISIBLE, room.findViewById(R.id.button_start).getVisibility());
        room.findViewById(R.id.button_start).performClick();
        AppHost.next(room, GameDeckActivity.class);
    }

    /** The creator's versus room (opened without needJoin) takes him off the public versus list, as himself. */
    @Test
    public void creatorsVersusRoomMakesHimInvisible() throws Exception {
        // The player is first made visible, so the later "0" can only come from the room opening.
        AppHost.call(AppHost.PLAYER, "/puzzle-set-visible?visible=true");
        String key = AppHost.call(AppHost.PLAYER, "/create-game?type=3&id=4000006&nbPlayers=2&nbDixes=1").getString("key");
        // No needJoin extra is given, which is the creator's case; the room must then make the
        // player invisible on the versus list as himself.
        room = AppHost.open(GameInit2Activity.class, new Intent().putExtra("gameId", "4000006").putExtra("nbPlayers", "2")
                .putExtra("creator", "true").putExtra("gameKey", key));
        AppHost.waitUntil(() -> versusVisible().equals("0"));
    }

    /**
     * Wraps the checked exceptions of AppHost.call so this can be called inside the waitUntil
     * lambda.
     */
    String versusVisible() {
        try {
            return AppHost.call(AppHost.PLAYER, "/game-puzzle-discover-infos").getString("visible");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The room's service restarted by the system (sticky) without its intent stops instead of crashing. */
    @Test
    public void roomServiceRestartedWithoutIntentStops() {
        GameInit2Service service = Robolectric.buildService(GameInit2Service.class).create().get();
        // A null intent with START_FLAG_RETRY is what a sticky service gets when the system
        // restarts it; the service has no game key and must stop itself.
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroyed by hand because the service was created outside AppHost.
        service.onDestroy();
    }

    /** The room's service started again while it runs polls on one schedule only, which its stop ends. */
    @Test
    public void roomServiceStartedTwiceStopsPollingAtOnce() throws Exception {
        String key = AppHost.call(FRIEND, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        ServiceController<GameInit2Service> service = Robolectric.buildService(GameInit2Service.class, new Intent().putExtra("gameKey", key))
                .create().startCommand(0, 1).startCommand(0, 2);
        AppHost.services.add(service);
        String poll = "/game-status?gameKey=" + key;
        AppHost.waitUntil(() -> AppHost.asked(poll));
        service.get().stopPolling();
        // A poll already under way may still reach the server.
        Thread.sleep(1000);
        long polled = AppHost.server.requests().stream().filter(r -> r.startsWith(poll)).count();
        // 2.5 seconds covers more than two refresh periods of one second, so any schedule still
        // running would raise the count.
        Thread.sleep(2500);
        assertEquals(polled, AppHost.server.requests().stream().filter(r -> r.startsWith(poll)).count());
    }

    /** The room's service ends its poll thread when it is destroyed. */
    @Test
    public void roomServiceEndsItsPollThreadWhenDestroyed() throws Exception {
        String key = AppHost.call(FRIEND, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        ServiceController<GameInit2Service> service = Robolectric.buildService(GameInit2Service.class, new Intent().putExtra("gameKey", key))
                .create().startCommand(0, 1);
        AppHost.waitUntil(() -> AppHost.asked("/game-status?gameKey=" + key));
        // The private scheduler is read by reflection so the test can wait for its threads to end
        // after destroy.
        ExecutorService scheduler = ReflectionHelpers.getField(service.get(), "scheduler");
        service.destroy();
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
    }

    /** A new player with a Google avatar joins the player's room: both are shown and the room can start. */
    @Test
    public void googleAvatarPlayerJoinsTheRoom() throws Exception {
        AppHost.call("nina@dixes.test", "/create-user?name=Nina&avatarType=google");
        // nbDixes=0, so no deck check can block the Google-avatar player from joining.
        String key = AppHost.call(AppHost.PLAYER, "/create-game?id=4000005&nbPlayers=2&nbDixes=0").getString("key");
        room = AppHost.open(GameInit2Activity.class, new Intent().putExtra("gameId", "4000005").putExtra("nbPlayers", "2")
                .putExtra("creator", "true").putExtra("gameKey", key));
        AppHost.runService(room, GameInit2Service.class);
        AppHost.call("nina@dixes.test", "/join-game?key=" + key);
        TableRow names = room.findViewById(R.id.TableRow02);
        AppHost.waitUntil(() -> names.getChildCount() == 2);
        // The new player's name must be shown in the row, not only counted.
        assertTrue(AppHost.withText(names, "Nina") != null);
        assertEquals(View.VISIBLE, room.findViewById(R.id.button_start).getVisibility());
    }

    /** The room's service moves to the other address when the one in use is down. */
    @Test
    public void waitingRoomFailsOver() throws Exception {
        String key = AppHost.call(FRIEND, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        String down = DataHolder.dixeIO;
        AppHost.server.setDown(Integer.parseInt(down.substring(down.lastIndexOf(':') + 1)), true);
        GameInit2Activity room = AppHost.open(GameInit2Activity.class, new Intent().putExtra("gameId", "4000005")
                .putExtra("creator", "false").putExtra("gameKey", key));
        AppHost.runService(room, GameInit2Service.class);
        AppHost.waitUntil(() -> ((TableRow) room.findViewById(R.id.TableRow02)).getChildCount() == 1);
        // After the room shows one player, the address in use must have moved away from the one
        // set down.
        assertTrue(!DataHolder.dixeIO.equals(down));
    }

    /** Whoever leaves the room, or finds the game deleted, goes back the way he came. */
    @Test
    public void leftOrDeletedGameSendsPlayerBack() throws Exception {
        String key = AppHost.call(FRIEND, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        GameInit2Activity room = joinBattle(key);
        room.findViewById(R.id.button_leave).performClick();
        AppHost.next(room, WelcomeActivity.class);
        // After the player leaves, the server lists one player, the friend, so leaving also
        // removed the player from the game.
        assertEquals(1, AppHost.call(FRIEND, "/list-players-game?key=" + key).getJSONArray("players").length());
        room = joinBattle(key);
        AppHost.runService(room, GameInit2Service.class);
        TableRow names = room.findViewById(R.id.TableRow02);
        AppHost.waitUntil(() -> names.getChildCount() == 2);
        // The friend deletes the game while the player waits; the room's polling must notice it
        // and send the player home.
        AppHost.call(FRIEND, "/delete-game?key=" + key);
        AppHost.next(room, WelcomeActivity.class);
    }

    /**
     * Joins the friend's battle from the lobby screen by its key and returns the waiting room it
     * opens.
     */
    GameInit2Activity joinBattle(String key) {
        GameInitActivity screen = init("4000005");
        ((EditText) screen.findViewById(R.id.editText_key)).setText(key);
        screen.findViewById(R.id.button_join).performClick();
        return AppHost.next(screen, GameInit2Activity.class);
    }
}
