/*
 * Drives the table-game screens in Robolectric against the test server that AppHost runs, with the
 * server state set up ahead of time by direct calls made as PLAYER or FRIEND. The builders battle,
 * battleRound and puxe each create a game and keep its key in the shared field key, and every
 * later call and intent in that test reads it. Each test then opens a screen, starts its service
 * where needed, waits on views, clicks, and checks the next started screen and the requests the
 * server logged. battleRound runs battle first, and chooseTowers needs a screen that openRound has
 * already shown with its DiXes. setUp and tearDown delegate to a MultiplayerTest fixture, so these
 * tests start from the same signed-in state as the lobby tests.
 */
package games.dixes;

import static games.dixes.MultiplayerTest.FRIEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The table games after the lobby: the DiXe battle rounds, Puxe turns, MemoDiXe and DiXkibluff. */
@RunWith(RobolectricTestRunner.class)
public class TableGamesTest {
    /**
     * A lobby fixture that is borrowed rather than run as a test: its setUp and tearDown are
     * called from this class's own, so FRIEND and the player exist on the server before any
     * builder runs.
     */
    final MultiplayerTest lobby = new MultiplayerTest();
    /**
     * Game key taken from the /create-game reply in battle or puxe; it stays null in tests that
     * call neither, such as the try round, MemoDiXe and DiXkibluff.
     */
    String key;

    @Before
    public void setUp() {
        lobby.setUp();
    }

    @After
    public void tearDown() {
        // Screens opened through AppHost are closed first, and only then is the lobby fixture torn
        // down, the reverse of the order in setUp.
        AppHost.close();
        lobby.tearDown();
    }

    /** A two-player battle (player created it, friend joined) at the deck step, friend's deck locked. */
    void battle() throws Exception {
        // Two seats and four DiXes per player; the key is read from the JSON the server answers
        // with and feeds every call below.
        key = AppHost.call(AppHost.PLAYER, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        AppHost.call(FRIEND, "/join-game?key=" + key);
        AppHost.call(AppHost.PLAYER, "/set-order-game?gameKey=" + key);
        // The status moves the game to the deck step, after the order was set; the friend's deck
        // is then prepared and locked, so only the player's lock is missing.
        AppHost.call(AppHost.PLAYER, "/set-status-game?gameKey=" + key + "&status=decking");
        // The space in the deck name is written as %20 because the query is sent as it stands; the
        // server log holds it decoded, as the check in lockedDecksStartTheBattle shows.
        AppHost.call(FRIEND, "/player-game-dixe-prepare?gameKey=" + key + "&deck=Fran%20battle");
        AppHost.call(FRIEND, "/player-lock-deck?gameKey=" + key + "&status=lock");
    }

    /** Both decks in, towers set (the player's first two DiXes), the round started. */
    void battleRound() throws Exception {
        battle();
        // The player's deck is prepared here, after battle(), so both decks are in before any
        // towers are sent.
        AppHost.call(AppHost.PLAYER, "/player-game-dixe-prepare?gameKey=" + key + "&deck=Battle%20four");
        // Each side sends two tower ids; the friend's pair differs from the player's, and the
        // DiXes left out of the player's pair are the ones prepareTurnListsTheDixesThatAreNoTowers
        // expects.
        AppHost.call(AppHost.PLAYER, "/game-dixe-set-towers?gameKey=" + key + "&tower1=04A1B2C3D4E5F0&tower2=04A1B2C3D4E5F1");
        AppHost.call(FRIEND, "/game-dixe-set-towers?gameKey=" + key + "&tower1=04A1B2C3D4E5FA&tower2=04A1B2C3D4E5FB");
    }

    /**
     * Checks for a request made by the app as PLAYER: the server logs the path with "&locale=" and
     * DataHolder.locale appended, then a space and the caller. For example,
     * received("/player-lock-deck?gameKey=K&status=lock") looks for
     * "/player-lock-deck?gameKey=K&status=lock&locale=<locale> <PLAYER>" as an exact entry.
     */
    boolean received(String request) {
        return AppHost.server.requests().contains(request + "&locale=" + DataHolder.locale + " " + AppHost.PLAYER);
    }

    @Test
    public void lockedDecksStartTheBattle() throws Exception {
        battle();
        GameDeckActivity deck = AppHost.open(GameDeckActivity.class, new Intent().putExtra("gameKey", key)
                .putExtra("gameId", "4000005").putExtra("creator", "true"));
        // The deck service is started for the screen here, because the screen is opened directly
        // and not reached through another screen.
        AppHost.runService(deck, GameDeckService.class);
        View decks = deck.findViewById(R.id.linearLayout_decks);
        // The deck list fills in asynchronously, so the click waits until the "Battle four" entry
        // exists.
        AppHost.waitUntil(() -> AppHost.withText(decks, "Battle four") != null);
        AppHost.withText(decks, "Battle four").performClick();
        // With the friend's deck already locked, the player's lock completes the set, and the
        // screen moves on to tower preparation.
        deck.findViewById(R.id.button_toggle).performClick();
        GameDixePrepareActivity prepare = AppHost.next(deck, GameDixePrepareActivity.class);
        assertEquals(key, prepare.getIntent().getStringExtra("gameKey"));
        assertTrue(received("/player-lock-deck?gameKey=" + key + "&status=lock"));
        assertTrue(received("/player-game-dixe-prepare?gameKey=" + key + "&deck=Battle four"));
    }

    /** The deck choice paused and resumed (a window over it, not stopped) still hears that all decks are locked. */
    @Test
    public void deckChoicePausedAndResumedStartsTheBattle() throws Exception {
        battle();
        GameDeckActivity deck = AppHost.open(GameDeckActivity.class, new Intent().putExtra("gameKey", key)
                .putExtra("gameId", "4000005").putExtra("creator", "true"));
        AppHost.runService(deck, GameDeckService.class);
        // Pause and resume without a stop, as when a window covers the screen; the service must
        // still report that all decks are locked afterwards.
        AppHost.controller(deck).pause().resume();
        View decks = deck.findViewById(R.id.linearLayout_decks);
        AppHost.waitUntil(() -> AppHost.withText(decks, "Battle four") != null);
        AppHost.withText(decks, "Battle four").performClick();
        deck.findViewById(R.id.button_toggle).performClick();
        AppHost.next(deck, GameDixePrepareActivity.class);
    }

    /** The creator's delete of the game fails (server down): he is told so, and leaves with the dialog's button. */
    @Test
    public void failedGameDeleteIsShownBeforeLeaving() throws Exception {
        battle();
        // Here the deck screen is reached through GameInitActivity for the game id rather than
        // opened with the key, and no service is started by hand.
        GameDeckActivity deck = AppHost.next(AppHost.open(GameInitActivity.class, new Intent().putExtra("gameId", "4000005")), GameDeckActivity.class);
        AppHost.waitUntil(() -> AppHost.withText(deck.findViewById(R.id.linearLayout_decks), "Battle four") != null);
        // Every server port is taken down, so the delete request made by the button fails.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        deck.findViewById(R.id.button_delete).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataHolder.res.getString(R.string.msg_error_networkKO), AppHost.dialogMessage());
        // Nothing is started while the error dialog is up; the player leaves only through the
        // dialog's positive button.
        assertNull(shadowOf(deck).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.next(deck, WelcomeActivity.class);
    }

    /** The deck service restarted by the system (sticky) without its intent stops instead of crashing. */
    @Test
    public void deckServiceRestartedWithoutIntentStops() {
        // The service is built and created without any start intent, and onStartCommand then gets
        // a null intent with START_FLAG_RETRY, as on a sticky restart by the system; the start id
        // of 2 is arbitrary.
        GameDeckService service = org.robolectric.Robolectric.buildService(GameDeckService.class).create().get();
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service was built by hand, so nothing else destroys it, and the test does so itself.
        service.onDestroy();
    }

    /** A game deleted while the decks are chosen sends the player back the way he came. */
    @Test
    public void deletedGameClosesDeckChoice() throws Exception {
        battle();
        GameInitActivity init = AppHost.open(GameInitActivity.class, new Intent().putExtra("gameId", "4000005"));
        GameDeckActivity deck = AppHost.next(init, GameDeckActivity.class);
        AppHost.runService(deck, GameDeckService.class);
        // The friend deletes the game on the server while the deck service runs; the screen must
        // notice and open WelcomeActivity.
        AppHost.call(FRIEND, "/delete-game?key=" + key);
        AppHost.next(deck, WelcomeActivity.class);
    }

    @Test
    public void twoTowersThenSymbolChoice() throws Exception {
        battle();
        AppHost.call(AppHost.PLAYER, "/player-game-dixe-prepare?gameKey=" + key + "&deck=Battle%20four");
        // The status isTowered marks the friend as ready, so the round waits only for the player's
        // towers.
        AppHost.call(FRIEND, "/player-lock-deck?gameKey=" + key + "&status=isTowered");
        GameDixePrepareActivity prepare = openRound();
        // The other player's avatar: his Google picture, found by his Google user entry.
        TableRow avatars = prepare.findViewById(R.id.TableRow01);
        // The avatar counts as loaded only when the second child holds a BitmapDrawable whose
        // bitmap is non-null, which means the picture arrived and not just a placeholder.
        AppHost.waitUntil(() -> avatars.getChildCount() == 2 && ((ImageView) avatars.getChildAt(1)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) avatars.getChildAt(1)).getDrawable()).getBitmap() != null);
        // Validate stays hidden until the towers are chosen.
        assertEquals(View.INVISIBLE, prepare.findViewById(R.id.button_validate).getVisibility());
        chooseTowers(prepare);
        prepare.findViewById(R.id.button_validate).performClick();
        GameDixeChooseSymbolActivity symbol = AppHost.next(prepare, GameDixeChooseSymbolActivity.class);
        assertEquals(key, symbol.getIntent().getStringExtra("gameKey"));
        assertTrue(received("/player-lock-deck?gameKey=" + key + "&status=isTowered"));
        // The tower ids come from the DiXes picked in the screen, so a regex matches any ids that
        // start with 04 and accepts any caller after the space.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.matches("/game-dixe-set-towers\\?gameKey=" + key + "&tower1=04\\w+&tower2=04\\w+ .*")));
    }

    /** A player back at a round where all are ready (his towers not sent) picks them again and goes on. */
    @Test
    public void readyPlayerBackPicksTowersAgain() throws Exception {
        battle();
        AppHost.call(AppHost.PLAYER, "/player-game-dixe-prepare?gameKey=" + key + "&deck=Battle%20four");
        AppHost.call(FRIEND, "/player-lock-deck?gameKey=" + key + "&status=isTowered");
        // The server already sees both players as ready, yet the player's towers were never sent;
        // the screen must ask for them again instead of moving on.
        AppHost.call(AppHost.PLAYER, "/player-lock-deck?gameKey=" + key + "&status=isTowered");
        GameDixePrepareActivity prepare = openRound();
        // "finished" comes before the towers are chosen; the screen asks again.
        AppHost.runService(prepare, GameDixePrepareService.class);
        chooseTowers(prepare);
        AppHost.next(prepare, GameDixeChooseSymbolActivity.class);
    }

    /** The round screen, open once it shows the player's four DiXes. */
    GameDixePrepareActivity openRound() {
        GameDixePrepareActivity prepare = AppHost.open(GameDixePrepareActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.runService(prepare, GameDixePrepareService.class);
        LinearLayout dixes = prepare.findViewById(R.id.linearLayout_dixes);
        AppHost.waitUntil(() -> dixes.getChildCount() == 4);
        return prepare;
    }

    void chooseTowers(GameDixePrepareActivity prepare) {
        LinearLayout dixes = prepare.findViewById(R.id.linearLayout_dixes);
        // Two iterations, one for each tower a round needs.
        for (int i = 0; i < 2; i++) {
            dixes.getChildAt(i).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The dialog's answer waits for the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Covered for a moment (paused, resumed), the screen still hears that all are ready. */
    @Test
    public void towersSentAfterAPause() throws Exception {
        battle();
        AppHost.call(AppHost.PLAYER, "/player-game-dixe-prepare?gameKey=" + key + "&deck=Battle%20four");
        AppHost.call(FRIEND, "/player-lock-deck?gameKey=" + key + "&status=isTowered");
        GameDixePrepareActivity prepare = openRound();
        // The screen is briefly covered after the DiXes loaded and before any tower is chosen.
        AppHost.controller(prepare).pause().resume();
        chooseTowers(prepare);
        prepare.findViewById(R.id.button_validate).performClick();
        AppHost.next(prepare, GameDixeChooseSymbolActivity.class);
    }

    @Test
    public void symbolChosenSharedAndTimedOut() throws Exception {
        battleRound();
        GameDixeChooseSymbolActivity screen = AppHost.open(GameDixeChooseSymbolActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.runService(screen, GameDixeChooseSymbolService.class);
        TableRow avatars = screen.findViewById(R.id.TableRow01), symbols = screen.findViewById(R.id.TableRow04);
        AppHost.waitUntil(() -> avatars.getChildCount() == 2);
        ((LinearLayout) screen.findViewById(R.id.linearLayout_symbols)).getChildAt(3).performClick();
        // Tapping the friend's avatar and then the dialog's positive button shares the clash with
        // him; the request names FRIEND as the player.
        avatars.getChildAt(1).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The friend answers on the server with symbol 5 and shares back with the player.
        AppHost.call(FRIEND, "/set-symbol-game?gameKey=" + key + "&symbol=5");
        AppHost.call(FRIEND, "/clash-share-player?gameKey=" + key + "&player=" + AppHost.PLAYER);
        // The comparison is by identity: the second slot of the symbol row must hold the very
        // drawable stored at DataHolder.symboles[5].
        AppHost.waitUntil(() -> ((ImageView) symbols.getChildAt(1)).getDrawable() == DataHolder.symboles[5]);
        assertTrue(AppHost.server.requests().contains("/set-symbol-game?gameKey=" + key + "&symbol=3 " + AppHost.PLAYER));
        assertTrue(AppHost.server.requests().contains("/clash-share-player?gameKey=" + key + "&player=" + FRIEND + " " + AppHost.PLAYER));
        // Ten seconds of main-looper time let the screen's timer run out and open the actions
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(key, AppHost.next(screen, GameDixeChooseActionsActivity.class).getIntent().getStringExtra("gameKey"));
    }

    /** The turn's data does not come (server down): the player is told so, and the timer does not move him on. */
    @Test
    public void symbolLoadFailureShowsTheErrorDialog() throws Exception {
        battleRound();
        // The ports are taken down before the screen opens, so its first load of the turn fails.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        GameDixeChooseSymbolActivity screen = AppHost.open(GameDixeChooseSymbolActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataHolder.res.getString(R.string.msg_error_networkKO), AppHost.dialogMessage());
        // Ten seconds pass with the error showing, and no screen may be started by the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Offline, or signed out with no way back in: the turn cannot load and the player is told so. */
    @Test
    public void symbolScreenOfflineOrSignedOutShowsTheErrorDialog() throws Exception {
        battleRound();
        // With DataHolder.connected false, the screen shows the page error rather than the network
        // error shown when the server is down.
        DataHolder.connected = false;
        AppHost.open(GameDixeChooseSymbolActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataHolder.res.getString(R.string.msg_error_pageKO), AppHost.dialogMessage());
        // The first dialog is kept so the second wait can tell a new dialog from the old one.
        android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        DataHolder.connected = true;
        com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(null);
        // The Google sign-in is cleared and so is the cached account, so the second opening has no
        // account to load the turn with.
        DataHolder.account = null;
        AppHost.open(GameDixeChooseSymbolActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals(DataHolder.res.getString(R.string.msg_error_pageKO), AppHost.dialogMessage());
    }

    /** Left within the ten seconds, the screen does not open the actions screen; covered and back, it still does. */
    @Test
    public void symbolTimerStopsWhenTheScreenIsLeft() throws Exception {
        battleRound();
        GameDixeChooseSymbolActivity left = AppHost.open(GameDixeChooseSymbolActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.waitUntil(() -> ((TableRow) left.findViewById(R.id.TableRow01)).getChildCount() == 2);
        // Home or Back: another screen comes over it, it is paused and stopped (not ended).
        AppHost.controller(left).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(left).getNextStartedActivity());
        GameDixeChooseSymbolActivity covered = AppHost.open(GameDixeChooseSymbolActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.waitUntil(() -> ((TableRow) covered.findViewById(R.id.TableRow01)).getChildCount() == 2);
        // Only paused and resumed: the timer still fires after the same ten seconds.
        AppHost.controller(covered).pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.next(covered, GameDixeChooseActionsActivity.class);
    }

    /** The DiXes kept out of the towers are listed by their ids. */
    @Test
    public void prepareTurnListsTheDixesThatAreNoTowers() throws Exception {
        battleRound();
        GameDixePrepareTurnActivity screen = AppHost.open(GameDixePrepareTurnActivity.class, new Intent().putExtra("gameKey", key));
        TableRow names = screen.findViewById(R.id.TableRow_dixes2);
        // The row fills in asynchronously; two names means four DiXes minus the two towers set in
        // battleRound.
        AppHost.waitUntil(() -> names.getChildCount() == 2);
        assertNotNull(AppHost.withText(names, "04A1B2C3D4E5F4"));
        assertNotNull(AppHost.withText(names, "04A1B2C3D4E5F7"));
    }

    @Test
    public void actionsOnlyOnActiveSymbols() throws Exception {
        battleRound();
        GameDixeChooseActionsActivity screen = AppHost.open(GameDixeChooseActionsActivity.class, new Intent().putExtra("gameKey", key));
        TableLayout table = screen.findViewById(R.id.tableLayout_dixes);
        // Four rows, one for each DiXe in the deck, once the figures have loaded.
        AppHost.waitUntil(() -> table.getChildCount() == 4);
        // The first row is the level-2 DiXe that is no tower: symbols 1-2 active, 3-5 not.
        TableRow row = (TableRow) table.getChildAt(0);
        // A click on an active cell marks it with a background, and a click on an inactive cell
        // leaves the background null.
        row.getChildAt(2).performClick();
        row.getChildAt(3).performClick();
        assertNotNull(row.getChildAt(2).getBackground());
        assertNull(row.getChildAt(3).getBackground());
    }

    /** Another app comes over the screen while the figures load; back on it, they show. */
    @Test
    public void actionsLoadAgainAfterAPause() throws Exception {
        battleRound();
        // The controller is built by hand so that pause and resume can come right after setup,
        // before the figures have loaded.
        org.robolectric.android.controller.ActivityController<GameDixeChooseActionsActivity> c =
                org.robolectric.Robolectric.buildActivity(GameDixeChooseActionsActivity.class, new Intent().putExtra("gameKey", key));
        // It is added to AppHost.screens by hand, because it is not opened through AppHost.open.
        AppHost.screens.add(c);
        c.setup().pause().resume();
        TableLayout table = c.get().findViewById(R.id.tableLayout_dixes);
        AppHost.waitUntil(() -> table.getChildCount() == 4);
    }

    /** A free Puxe game of the friend's that the player joined; the friend plays first. */
    void puxe() throws Exception {
        // A free game with two seats; the friend creates it, the player joins, and the status is
        // set to playing without a deck step.
        key = AppHost.call(FRIEND, "/create-game?type=free&id=4000003&nbPlayers=2&nbDixes=4").getString("key");
        AppHost.call(AppHost.PLAYER, "/join-game?key=" + key);
        AppHost.call(FRIEND, "/set-status-game?gameKey=" + key + "&status=playing");
    }

    @Test
    public void puxeTableOpensPlayOnMyTurn() throws Exception {
        puxe();
        GamePuxeActivity table = AppHost.open(GamePuxeActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.runService(table, GamePuxeService.class);
        TableLayout players = table.findViewById(R.id.tableLayout_players);
        AppHost.waitUntil(() -> AppHost.withText(players, "Fran Friend") != null && AppHost.withText(players, "Pat Player") != null);
        // It is not the player's turn yet, so the table must not open the play screen on its own.
        assertNull(shadowOf(table).getNextStartedActivity());
        // The friend passes the turn, and the running service opens the play screen for the same
        // key.
        AppHost.call(FRIEND, "/game-next-player?gameKey=" + key);
        assertEquals(key, AppHost.next(table, GamePuxePlayActivity.class).getIntent().getStringExtra("gameKey"));
    }

    @Test
    public void puxeTurnRollStopNext() throws Exception {
        puxe();
        // The turn is passed to the player before the play screen opens, so it loads as his turn.
        AppHost.call(FRIEND, "/game-next-player?gameKey=" + key);
        GamePuxePlayActivity play = AppHost.open(GamePuxePlayActivity.class, new Intent().putExtra("gameKey", key));
        View stop = play.findViewById(R.id.button_stop), next = play.findViewById(R.id.button_next);
        // The stop button appears once the play screen has loaded, and it disappears after being
        // pressed.
        AppHost.waitUntil(() -> stop.getVisibility() == View.VISIBLE);
        stop.performClick();
        AppHost.waitUntil(() -> stop.getVisibility() == View.INVISIBLE);
        // With two figures or more the player picks one.
        for (int i = 1; i <= 4 && next.getVisibility() != View.VISIBLE; i++)
            play.findViewById(play.getResources().getIdentifier("img" + i, "id", play.getPackageName())).performClick();
        next.performClick();
        assertEquals(key, AppHost.next(play, GamePuxeActivity.class).getIntent().getStringExtra("gameKey"));
        // The turn sends the roll with type=unKnown, the roll show and the turn change, and the
        // turn goes back to the friend.
        assertTrue(received("/game-puxe-roll?gameKey=" + key + "&type=unKnown"));
        assertTrue(received("/game-puxe-roll-show?gameKey=" + key));
        assertTrue(received("/game-next-player?gameKey=" + key));
        assertEquals(FRIEND, AppHost.call(FRIEND, "/is-my-turn?gameKey=" + key).getString("curPlayer"));
    }

    @Test
    public void puxeTryRoundNeedsNoGame() {
        // A try round is opened with only a game id and type "try", without a key, so no game
        // exists on the server.
        GamePuxePlayActivity play = AppHost.open(GamePuxePlayActivity.class, new Intent().putExtra("gameId", "4000003").putExtra("type", "try"));
        View stop = play.findViewById(R.id.button_stop), next = play.findViewById(R.id.button_next);
        AppHost.waitUntil(() -> stop.getVisibility() == View.VISIBLE);
        // No error dialog appears, although there is no game to load.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        stop.performClick();
        AppHost.waitUntil(() -> stop.getVisibility() == View.INVISIBLE);
        for (int i = 1; i <= 4 && next.getVisibility() != View.VISIBLE; i++)
            play.findViewById(play.getResources().getIdentifier("img" + i, "id", play.getPackageName())).performClick();
        next.performClick();
        // Next opens another try round instead of the table.
        assertEquals("try", AppHost.next(play, GamePuxePlayActivity.class).getIntent().getStringExtra("type"));
        // Any request from either player counts here: a try round must send neither the roll show
        // nor the turn change.
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.startsWith("/game-puxe-roll-show") || r.startsWith("/game-next-player")));
    }

    /** Finish is "I'm out": the last one left is told he won. */
    @Test
    public void puxeFinishLeavesTheWinToTheLastPlayer() throws Exception {
        puxe();
        GamePuxeActivity table = AppHost.open(GamePuxeActivity.class, new Intent().putExtra("gameKey", key));
        AppHost.runService(table, GamePuxeService.class);
        // The friend ends the game on the server, which leaves the player as the last one, and his
        // table must show the win message.
        AppHost.call(FRIEND, "/game-end?gameKey=" + key);
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataHolder.res.getString(R.string.msg_games_gameWon), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second game is built; key now holds the new game's key, so the checks below refer to
        // it.
        puxe();
        table = AppHost.open(GamePuxeActivity.class, new Intent().putExtra("gameKey", key));
        table.findViewById(R.id.button_finish).performClick();
        // Finish asks for confirmation first; the positive button sends /game-end and returns to
        // the game's sheet with the same id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("4000003", AppHost.next(table, GameActivity.class).getIntent().getStringExtra("gameId"));
        assertTrue(received("/game-end?gameKey=" + key));
    }

    /** MemoDiXe's table for the player and his friend, as the friends' screen opens it. */
    GameInitMemoActivity memoTable() {
        GameInitSoloActivity solo = AppHost.open(GameInitSoloActivity.class, new Intent().putExtra("gameId", "4000001"));
        TableRow avatars = solo.findViewById(R.id.TableRow01), names = solo.findViewById(R.id.TableRow02);
        AppHost.waitUntil(() -> AppHost.withText(names, "Fran Friend") != null);
        // The avatar is found at the index of the friend's name in the names row, which relies on
        // both rows listing players in the same order.
        avatars.getChildAt(names.indexOfChild(AppHost.withText(names, "Fran Friend"))).performClick();
        ((RadioButton) solo.findViewById(R.id.radioEasy)).setChecked(true);
        solo.findViewById(R.id.button_create).performClick();
        GameInitMemoActivity init = AppHost.next(solo, GameInitMemoActivity.class);
        AppHost.waitUntil(() -> ((TableRow) init.findViewById(R.id.TableRow01)).getChildCount() == 2);
        return init;
    }

    /** MemoDiXe: a friend at the table is the Oni; the others win by Win, the Oni when the time is out. */
    @Test
    public void memoDixeEndsByWinOrTimeOut() {
        GameInitMemoActivity init = memoTable();
        assertEquals("easy", init.getIntent().getStringExtra("difficulty"));
        TableRow players = init.findViewById(R.id.TableRow01);
        // The first player is tapped, and the intent check below expects FRIEND as master, the
        // Oni.
        players.getChildAt(0).performClick();
        ((CheckBox) init.findViewById(R.id.checkbox_sound)).setChecked(true);
        init.findViewById(R.id.button_create).performClick();
        Intent game = shadowOf(init).getNextStartedActivity();
        assertEquals(FRIEND, game.getStringExtra("master"));
        GameMemoActivity memo = AppHost.open(GameMemoActivity.class, game);
        AppHost.waitUntil(() -> memo.findViewById(R.id.button_win).getVisibility() == View.VISIBLE);
        memo.findViewById(R.id.button_win).performClick();
        // MemoDiXe end requests are logged with "-" where game requests carry the caller; Win by a
        // non-Oni gives status=not_oni with the player's id.
        AppHost.waitUntil(() -> AppHost.server.requests().contains("/memodixe-end?status=not_oni&player=" + AppHost.PLAYER + " -"));
        // A second game is opened with the same intent to test the other ending.
        GameMemoActivity timeOut = AppHost.open(GameMemoActivity.class, game);
        AppHost.waitUntil(() -> timeOut.findViewById(R.id.button_win).getVisibility() == View.VISIBLE);
        // 400 seconds of main-looper time run well past the round, so the Oni wins and status=oni
        // names FRIEND.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        AppHost.waitUntil(() -> AppHost.server.requests().contains("/memodixe-end?status=oni&player=" + FRIEND + " -"));
    }

    /** The chrono takes taps only while the round runs: none in the intro, and Win is not turned into an Oni win. */
    @Test
    public void memoChronoTapsOnlyWhileTheRoundRuns() {
        GameInitMemoActivity init = memoTable();
        ((TableRow) init.findViewById(R.id.TableRow01)).getChildAt(0).performClick();
        init.findViewById(R.id.button_create).performClick();
        GameMemoActivity memo = AppHost.open(GameMemoActivity.class, shadowOf(init).getNextStartedActivity());
        View chrono = memo.findViewById(R.id.textView_chrono);
        // This tap comes during the intro, before Win shows, and must be ignored.
        chrono.performClick();
        AppHost.waitUntil(() -> memo.findViewById(R.id.button_win).getVisibility() == View.VISIBLE);
        memo.findViewById(R.id.button_win).performClick();
        // Two taps after Win: the round is over, so they must not turn the result into an Oni win,
        // and the message image stays invisible after the time runs out.
        chrono.performClick();
        chrono.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        assertEquals(View.INVISIBLE, memo.findViewById(R.id.imageView_message).getVisibility());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void memoNamesThePlayerHimself() throws Exception {
        GameInitMemoActivity init = memoTable();
        assertNotNull(AppHost.withText(init.findViewById(R.id.TableRow02), "Pat Player"));
        ((TableRow) init.findViewById(R.id.TableRow01)).getChildAt(1).performClick();
        assertEquals("Pat Player" + DataHolder.res.getString(R.string.msg_games_playWithMe),
                ((android.widget.TextView) init.findViewById(R.id.textView_roller)).getText().toString());
        AppHost.snap(init, "memo-table");
    }

    /** DiXkibluff: 21 taps through the guide's texts, the 22nd goes back to the game's sheet. */
    @Test
    public void dixkibluffScriptEndsOnGameSheet() {
        GameDiXkibluffActivity demo = AppHost.open(GameDiXkibluffActivity.class, new Intent().putExtra("gameId", "4000004"));
        // Taps 1 to 21 each advance the guide's text, with 3 seconds of looper time so each text's
        // delayed step runs; none of them may start a screen.
        for (int tap = 1; tap < 22; tap++) {
            demo.findViewById(R.id.sylvain).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(demo).getNextStartedActivity());
        }
        // The 22nd tap leaves the guide for the game's sheet with the same id.
        demo.findViewById(R.id.sylvain).performClick();
        assertEquals("4000004", AppHost.next(demo, GameActivity.class).getIntent().getStringExtra("gameId"));
    }
}
