/*
 * Drives the puzzle game's screens end to end under Robolectric, against the test server reached
 * through AppHost: each test opens the hub from the game page, or opens a screen directly, then
 * plays by delivering NFC tags through onNewIntent and checks views, started Intents and the
 * request log the server keeps. The helpers chain together: hub() waits until the levels table and
 * the two gating flags are ready, scan() runs ready() then tag() and waits for a new
 * /puzzle-response carrying that id, and hidden() asks the server for the puzzle so a test can
 * answer right. State is shared through static fields of DataHolder and
 * GamePuzzleTrainingActivity, so tests set the ones they rely on before opening screens. Where a
 * test needs a service's result, it drives one run of that service with AppHost.runService.
 */
package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/** The puzzle game (4000006): its hub, challenge, discover and training screens, ranks and history. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    /**
     * Used as the wrong answer: the tests assert that scanning it lights the bad mark, and five
     * scans of it make the five errors that end a challenge.
     */
    static final String STRANGER = "04FFFFFFFFFFFF";

    /**
     * Runs before each test. DataHolder fields are statics that outlive a test, so puzzleGame is
     * put back to 0 here rather than left from the previous test; the player is signed in last,
     * after AppHost.reset and AppHost.sounds.
     */
    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.sounds();
        DataHolder.puzzleGame = 0;
        AppHost.signIn(AppHost.PLAYER);
    }

    /**
     * AppHost.close runs after each test even when that test fails, so a failed assertion does not
     * skip it.
     */
    @After
    public void tearDown() {
        AppHost.close();
    }

    /**
     * An explicit Intent for the given screen class in the Robolectric application, with no
     * extras; callers chain putExtra on it, since putExtra returns the same Intent.
     */
    static Intent to(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Opens the hub the way a player does: the game page for game 4000006, then its Play. Play is
     * clicked only once it has a click listener, because performClick on a view without one does
     * nothing.
     */
    GameInitPuzzleActivity hub() {
        GameActivity game = AppHost.open(GameActivity.class, to(GameActivity.class).putExtra("gameId", "4000006"));
        AppHost.waitUntil(() -> game.findViewById(R.id.button_play).hasOnClickListeners());
        game.findViewById(R.id.button_play).performClick();
        GameInitPuzzleActivity hub = AppHost.next(game, GameInitPuzzleActivity.class);
        // The hub counts as ready once the levels table has more than two rows (its third row
        // holds the discover tiles that level() and the tests read) and both flags that gate its
        // Play buttons are true.
        AppHost.waitUntil(() -> ((TableLayout) hub.findViewById(R.id.tableLayout_puzzle_levels)).getChildCount() > 2 && flag(hub, "loaded") && flag(hub, "updated"));
        return hub;
    }

    /** Picks a mode on the hub and presses its Play. */
    static void play(GameInitPuzzleActivity hub, int mode) {
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(mode);
        // Play is tapped at its place on the screen rather than clicked through performClick, so a
        // view lying over the button would take the tap and the test would fail.
        AppHost.tap(hub, hub.findViewById(R.id.button_play));
    }

    /** Opens discover level 1 from its tile and the Start of its dialog. */
    static void level1(GameInitPuzzleActivity hub) {
        // The first tile is child 0 of the tile row.
        level(hub, 1);
    }

    /**
     * n counts from 1: tile n is child n - 1 of the third row of the levels table, so level(hub,
     * 4) taps child 3. The tap opens the level's dialog, and its positive button, Start, launches
     * the level.
     */
    static void level(GameInitPuzzleActivity hub, int n) {
        AppHost.tap(hub, ((ViewGroup) ((TableLayout) hub.findViewById(R.id.tableLayout_puzzle_levels)).getChildAt(2)).getChildAt(n - 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Walks every mode of the hub and checks the screen each one starts by the class and extras of
     * the started Intent. getNextStartedActivity removes the Intent it returns, so each check
     * reads the next one: discover, challenge, challenge rank, versus rank, history, training; a
     * failed create comes last.
     */
    @Test
    public void hubStartsEachMode() {
        GameInitPuzzleActivity hub = hub();
        // The request log keeps each path with its query, so a startsWith match shows the hub
        // asked for the discover level infos while loading.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/game-puzzle-discover-infos")));
        // Five discover levels (maxLevels1), one row of tiles.
        assertEquals(5, ((ViewGroup) ((TableLayout) hub.findViewById(R.id.tableLayout_puzzle_levels)).getChildAt(2)).getChildCount());
        level1(hub);
        // started() polls, so the discover Intent may be sent some time after the dialog's Start
        // returns.
        Intent discover = started(hub);
        assertEquals(GamePuzzleDiscoverActivity.class.getName(), discover.getComponent().getClassName());
        assertEquals("1", discover.getStringExtra("level"));
        assertEquals("4000006", discover.getStringExtra("gameId"));
        // The key's value varies from run to run, so only that it is non-empty is checked.
        assertTrue(discover.getStringExtra("gameKey").length() > 0);
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.challenge);
        // Play's visibility depends on the chosen mode, so it is checked again after switching to
        // challenge.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.button_play).getVisibility());
        hub.findViewById(R.id.button_play).performClick();
        Intent challenge = started(hub);
        assertEquals(GamePuzzleActivity.class.getName(), challenge.getComponent().getClassName());
        assertTrue(challenge.getStringExtra("gameKey").length() > 0);
        // opens() taps and reads the started class with no wait. In challenge mode the rank button
        // starts the challenge rank; in versus mode, checked next, it starts the versus rank.
        assertEquals(GamePuzzleRankActivity.class.getName(), opens(hub, R.id.button_rank));
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.versus);
        assertEquals(GamePuzzleVersusRankActivity.class.getName(), opens(hub, R.id.button_rank));
        assertEquals(GamePuzzleHistoryActivity.class.getName(), opens(hub, R.id.button_history));
        // play() taps Play at its place; the training Intent is read at once, with no wait.
        play(hub, R.id.training);
        Intent training = shadowOf(hub).getNextStartedActivity();
        assertEquals(GamePuzzleTrainingActivity.class.getName(), training.getComponent().getClassName());
        assertEquals("4000006", training.getStringExtra("gameId"));
        // The server refuses to create the game: the player is told, no screen opens.
        AppHost.server.failEndpoint("/create-game");
        play(hub, R.id.challenge);
        // The dialog is awaited both to exist and to show, since getLatestDialog returns the
        // latest dialog made even after it has been dismissed.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(DataHolder.res.getString(R.string.msg_error_actionUnknown), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Every Intent started earlier in the test has already been read, so null here means the
        // failed create started no screen at all.
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    /**
     * Native graphics lets Robolectric draw real pixels, which the picture of the hub taken
     * through AppHost.snap relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hubSoundBoxSetsTheMusicOption() throws Exception {
        GameInitPuzzleActivity hub = hub();
        AppHost.snap(hub, "puzzle_hub");
        CheckBox sound = hub.findViewById(R.id.checkbox_sound);
        sound.performClick();
        // The expected value is read after the click, from the box's new state (checked sends 1,
        // unchecked 0), so the test holds whichever way the option started.
        AppHost.waitUntil(() -> AppHost.asked("/set-option?option=puzzle_music&value=" + (sound.isChecked() ? "1" : "0")));
    }

    /**
     * A wrong scan lights the bad mark and hides the good one; a right scan does the reverse and
     * lowers the count of DiXes left by one, so a puzzle of six DiXes reads 5 after the first
     * right answer.
     */
    @Test
    public void challengeRightAnswerMovesPlayOnWrongOneIsBad() throws Exception {
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.challenge);
        GamePuzzleActivity game = AppHost.next(hub, GamePuzzleActivity.class);
        // hidden() is read straight from the server before any scan, so index 0 is the first DiXe
        // the game asks for.
        String[] hidden = hidden(game.getIntent().getStringExtra("gameKey"));
        // The wrong answer comes first, so the run of right answers counted below starts with
        // hidden[0].
        scan(game, STRANGER);
        assertEquals(View.VISIBLE, game.findViewById(R.id.imageView_bad1).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.imageView_good1).getVisibility());
        scan(game, hidden[0]);
        assertEquals(View.VISIBLE, game.findViewById(R.id.imageView_good1).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.imageView_bad1).getVisibility());
        assertEquals("" + (hidden.length - 1), ((TextView) game.findViewById(R.id.textView_Number)).getText().toString());
        // Each logged request ends with a space and the account that sent it, so the whole line is
        // matched, player included.
        assertTrue(AppHost.server.requests().contains("/puzzle-response?key=" + game.getIntent().getStringExtra("gameKey") + "&type=dixe&proposedId=" + hidden[0] + " " + AppHost.PLAYER));
        // A third right answer in a row earns a bonus: its slot shows, and a tap uses it.
        scan(game, hidden[1]);
        // hidden[0], hidden[1] and hidden[2] make three right answers in a row after the wrong
        // one.
        scan(game, hidden[2]);
        assertEquals(View.VISIBLE, game.findViewById(R.id.imageView_bonus1).getVisibility());
        game.findViewById(R.id.imageView_bonus1).performClick();
        // The bonus request is matched on its type, the game's key and its bonus value of 500.
        AppHost.waitUntil(() -> AppHost.asked("/puzzle-bonus?type=challenge&key=" + game.getIntent().getStringExtra("gameKey") + "&bonus=500"));
    }

    /** An answer lost on the way (both ports down) does not block the next one. */
    @Test
    public void challengeAnswerLostOnTheWayDoesNotBlockTheNext() throws Exception {
        // All ports are set down before the tag, so the answer cannot reach the game; the server's
        // log still records the attempts, and the test waits until at least two of them are seen.
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.challenge);
        GamePuzzleActivity game = AppHost.next(hub, GamePuzzleActivity.class);
        // The tag is delivered only once the pile and the game's service are up.
        ready(game);
        for (int port : GameServer.PORTS) AppHost.server.setDown(port, true);
        // tag() rather than scan(), since scan() waits for a verdict that cannot come while the
        // ports are down.
        tag(game, STRANGER);
        AppHost.waitUntil(() -> answers(STRANGER) >= 2);
        // A pause so that the failed send has ended before the ports come back; otherwise that
        // answer could still get through and the test would no longer check a lost one.
        Thread.sleep(500);
        for (int port : GameServer.PORTS) AppHost.server.setDown(port, false);
        // With the ports back, the next answer must get its verdict, the bad mark, whatever
        // happened to the lost one.
        scan(game, STRANGER);
        assertEquals(View.VISIBLE, game.findViewById(R.id.imageView_bad1).getVisibility());
    }

    /** Home and back during a challenge: the board is still there, and the status service still reaches the game. */
    @Test
    public void challengeKeepsItsBoardAfterHomeAndBack() {
        // The board's child count is taken before the screen is paused, stopped, restarted and
        // resumed, and must be the same afterwards.
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.challenge);
        GamePuzzleActivity game = AppHost.next(hub, GamePuzzleActivity.class);
        ready(game);
        ViewGroup board = game.findViewById(R.id.clPuzzle);
        int shown = board.getChildCount();
        AppHost.controller(game).pause().stop().restart().resume();
        assertEquals(shown, board.getChildCount());
        // Five wrong answers, the number that loses a challenge in the next test, then one run of
        // the status service must bring the end text.
        for (int i = 0; i < 5; i++) scan(game, STRANGER);
        AppHost.runService(game, GamePuzzleService.class);
        AppHost.waitUntil(() -> ((TextView) game.findViewById(R.id.textView_end)).getText().toString().equals(DataHolder.res.getString(R.string.msg_games_gameEnd)));
    }

    @Test
    public void challengeFiveErrorsLoseTheGame() {
        // One wrong answer goes out while both ports are up, then four more after the first port
        // goes down.
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.challenge);
        GamePuzzleActivity game = AppHost.next(hub, GamePuzzleActivity.class);
        scan(game, STRANGER);
        // The first port goes down: the answers reach the other one.
        AppHost.server.setDown(GameServer.PORTS[0], true);
        for (int i = 0; i < 4; i++) scan(game, STRANGER);
        // A lower bound on the second port's log: it must have taken each of the four answers sent
        // while the first port was down.
        assertTrue(AppHost.server.requests(GameServer.PORTS[1]).stream().filter(r -> r.startsWith("/puzzle-response")).count() >= 4);
        // The status service learns the end: five errors lose the game.
        AppHost.runService(game, GamePuzzleService.class);
        TextView end = game.findViewById(R.id.textView_end);
        AppHost.waitUntil(() -> end.getText().toString().equals(DataHolder.res.getString(R.string.msg_games_gameEnd)));
        assertEquals(View.VISIBLE, end.getVisibility());
        // The end is checked further for its size and its Menu.
        menuOpensTheHub(game);
    }

    /** The end's Game over is large and its Menu, tapped where it shows, opens the hub. */
    static void menuOpensTheHub(Activity game) {
        // Frames for 2.5 seconds so that the end has fully come up before its text size, in
        // pixels, is read and required to be over 40. Menu is tapped at its place on the screen,
        // and the hub must be what it starts.
        AppHost.frames(java.time.Duration.ofMillis(2500));
        assertTrue(((TextView) game.findViewById(R.id.textView_end)).getTextSize() > 40);
        AppHost.tap(game, game.findViewById(R.id.button_menu));
        assertEquals(GameInitPuzzleActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versusFromPrivateRoomToGameEnd() throws Exception {
        // DataHolder.refresh_rate is a static; the versus tests set it to 1 before their screens
        // open.
        DataHolder.refresh_rate = 1;
        // Versus plus a private room, then Create, must open the waiting room as its creator,
        // after a /create-game for game 4000006 with type 3.
        GameInitPuzzleActivity hub = hub();
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.versus);
        ((RadioGroup) hub.findViewById(R.id.radioShared)).check(R.id.radio_private);
        hub.findViewById(R.id.button_create).performClick();
        GameInit2Activity room = AppHost.next(hub, GameInit2Activity.class);
        String key = room.getIntent().getStringExtra("gameKey");
        assertEquals("true", room.getIntent().getStringExtra("creator"));
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/create-game?id=4000006&type=3&")));
        // The room's service runs while a second account joins with the room's key; Start then
        // shows, and it opens the versus game on the same key.
        AppHost.runService(room, GameInit2Service.class);
        AppHost.call("friend@dixes.test", "/join-game?key=" + key);
        AppHost.waitUntil(() -> room.findViewById(R.id.button_start).getVisibility() == View.VISIBLE);
        room.findViewById(R.id.button_start).performClick();
        GamePuzzleVersusActivity game = AppHost.next(room, GamePuzzleVersusActivity.class);
        assertEquals(key, game.getIntent().getStringExtra("gameKey"));
        // hidden(key) gives the DiXes in the order the server asks for them, so scanning them all
        // finishes the puzzle.
        for (String id : hidden(key)) scan(game, id);
        // The versus poller learns the win and closes the game.
        AppHost.runService(game, GamePuzzleVersusService.class);
        // One run of the versus service must make the game send /game-end as the signed-in player.
        AppHost.waitUntil(() -> AppHost.server.requests().contains("/game-end?gameKey=" + key + " " + AppHost.PLAYER));
    }

    /** The star row under the discover tiles has a cell per unlocked level. */
    static int unlocked(GameInitPuzzleActivity hub) {
        // The levels table's fourth row (index 3); three cells there mean levels 1 to 3 are open.
        return ((ViewGroup) ((TableLayout) hub.findViewById(R.id.tableLayout_puzzle_levels)).getChildAt(3)).getChildCount();
    }

    @Test
    public void discoverLevelEndsWhenWonAndUnlocksTheNext() throws Exception {
        // Three levels are counted unlocked, and level 4 is then opened and won by scanning its
        // DiXes in the asked order.
        GameInitPuzzleActivity hub = hub();
        assertEquals(3, unlocked(hub));
        level(hub, 4);
        GamePuzzleDiscoverActivity level = AppHost.next(hub, GamePuzzleDiscoverActivity.class);
        for (String id : hidden(level.getIntent().getStringExtra("gameKey"))) scan(level, id);
        assertEquals("Well done!", ((TextView) level.findViewById(R.id.textView_description)).getText().toString());
        AppHost.tap(level, level.findViewById(R.id.button_menu));
        assertEquals(GameInitPuzzleActivity.class.getName(), shadowOf(level).getNextStartedActivity().getComponent().getClassName());
        // A second hub, opened anew from the game page, must come to count four unlocked levels:
        // the win was kept.
        GameInitPuzzleActivity again = hub();
        AppHost.waitUntil(() -> unlocked(again) == 4);
    }

    /** The player looks away during a level (Home, then back): the board is still there and the level is still won. */
    @Test
    public void discoverLevelSurvivesABriefLeave() throws Exception {
        // The board must have children before the player leaves, so the check after coming back
        // compares against a board that was really there.
        GameInitPuzzleActivity hub = hub();
        level(hub, 4);
        GamePuzzleDiscoverActivity level = AppHost.next(hub, GamePuzzleDiscoverActivity.class);
        ViewGroup board = level.findViewById(R.id.clPuzzle);
        ready(level);
        AppHost.waitUntil(() -> board.getChildCount() > 0);
        // Here the leave runs pause, stop, restart, start and resume in turn.
        AppHost.controller(level).pause().stop().restart().start().resume();
        assertTrue(board.getChildCount() > 0);
        for (String id : hidden(level.getIntent().getStringExtra("gameKey"))) scan(level, id);
        // Winning after the leave shows that the level still plays on the same key.
        assertEquals("Well done!", ((TextView) level.findViewById(R.id.textView_description)).getText().toString());
    }

    /** Versus challenges reach the player's hub, naming the challenger; refusing the first shows the next one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void versusChallengeNamesTheChallengerAndRefusingShowsTheNext() throws Exception {
        // puzzleStatus is cleared after the hub opens and before the challenges are sent, so the
        // hub's service learns of the challenges it finds on its next poll.
        DataHolder.refresh_rate = 1;
        GameInitPuzzleActivity hub = hub();
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.versus);
        DataHolder.puzzleStatus = null;
        for (String p : new String[]{"friend@dixes.test", "rival@dixes.test"})
            AppHost.call(p, "/puzzle-challenge?player=" + AppHost.PLAYER + "&gameKey=" + AppHost.call(p, "/create-game?id=4000006&type=4&nbPlayers=0&nbDixes=0").getString("key"));
        // One run of the hub's service must put the first challenger's name in the message.
        AppHost.runService(hub, GameInitPuzzleService.class);
        TextView msg = hub.findViewById(R.id.textView_challenge_msg);
        // Only the start of the message, the name and its opening bracket, is matched.
        AppHost.waitUntil(() -> msg.getText().toString().startsWith("Fran Friend ("));
        AppHost.snap(hub, "puzzle-challenged");
        // Refusing the first challenge must bring the second challenger's name into the message,
        // with the message still showing.
        hub.findViewById(R.id.button_challenge_refuse).performClick();
        AppHost.waitUntil(() -> msg.getText().toString().startsWith("Rory Rival (") && msg.getVisibility() == View.VISIBLE);
    }

    /** The hub partly covered (paused, not stopped) and back: a challenge still reaches it. */
    @Test
    public void hubPausedAndBackStillGetsChallenges() throws Exception {
        // Only pause and resume here, with no stop, as when the hub is partly covered.
        DataHolder.refresh_rate = 1;
        GameInitPuzzleActivity hub = hub();
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.versus);
        AppHost.controller(hub).pause().resume();
        DataHolder.puzzleStatus = null;
        String friend = "friend@dixes.test";
        // The challenge is sent after the pause and resume, so it is the paused-and-back hub that
        // must receive it.
        AppHost.call(friend, "/puzzle-challenge?player=" + AppHost.PLAYER + "&gameKey=" + AppHost.call(friend, "/create-game?id=4000006&type=4&nbPlayers=0&nbDixes=0").getString("key"));
        AppHost.runService(hub, GameInitPuzzleService.class);
        TextView msg = hub.findViewById(R.id.textView_challenge_msg);
        AppHost.waitUntil(() -> msg.getText().toString().startsWith("Fran Friend ("));
    }

    /** A failed refresh of the versus player list does not stop the next one. */
    @Test
    public void versusPlayersRefreshAgainAfterAFailedRefresh() {
        // The player list is refreshed while its endpoint fails: the table falls to a single row
        // and an error dialog shows.
        GameInitPuzzleActivity hub = hub();
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.versus);
        TableLayout players = hub.findViewById(R.id.tableLayout_puzzle_games);
        AppHost.server.failEndpoint("/list-puzzle-players");
        AppHost.tap(hub, hub.findViewById(R.id.imageView_refresh));
        AppHost.waitUntil(() -> players.getChildCount() == 1 && ShadowDialog.getLatestDialog() != null);
        // The dialog is dismissed before the next tap, which lands at the refresh icon's place on
        // the screen.
        ShadowDialog.getLatestDialog().dismiss();
        // The second argument false turns the failure back off, so the next refresh must fill the
        // table again.
        AppHost.server.failEndpoint("/list-puzzle-players", false);
        AppHost.tap(hub, hub.findViewById(R.id.imageView_refresh));
        AppHost.waitUntil(() -> players.getChildCount() > 1);
    }

    /** The friend finishes the versus puzzle first: the player sees his end, and the game is in his history. */
    @Test
    public void versusLoserSeesHisEnd() throws Exception {
        // The whole game is set up through server calls: the friend creates a type 3 game at level
        // 0, the player joins, and the friend sets it to playing before the player's screen opens
        // on the key.
        String friend = "friend@dixes.test", key = AppHost.call(friend, "/create-game?id=4000006&type=3&level=0&nbPlayers=0&nbDixes=0").getString("key");
        AppHost.call(AppHost.PLAYER, "/join-game?key=" + key);
        AppHost.call(friend, "/set-status-game?gameKey=" + key + "&status=playing");
        GamePuzzleVersusActivity game = AppHost.open(GamePuzzleVersusActivity.class, to(GamePuzzleVersusActivity.class).putExtra("gameKey", key).putExtra("gameId", "4000006"));
        ready(game);
        // The friend answers every DiXe in order, so the friend wins; one run of the versus
        // service must bring the player's end.
        for (String id : hidden(key)) AppHost.call(friend, "/puzzle-response?key=" + key + "&type=dixe&proposedId=" + id);
        AppHost.runService(game, GamePuzzleVersusService.class);
        TextView end = game.findViewById(R.id.textView_end);
        AppHost.waitUntil(() -> end.getText().toString().equals(DataHolder.res.getString(R.string.msg_games_gameEnd)));
        // The history's first row that opens a player must open the friend.
        assertEquals(friend, row(AppHost.open(GamePuzzleHistoryActivity.class, to(GamePuzzleHistoryActivity.class))));
        // The hub in versus mode does not reopen the finished game.
        DataHolder.refresh_rate = 1;
        // puzzleStatus is cleared again so that the new hub's service reads the player's status
        // afresh rather than one left from the finished game.
        DataHolder.puzzleStatus = null;
        GameInitPuzzleActivity hub = hub();
        ((RadioGroup) hub.findViewById(R.id.radioMode)).check(R.id.versus);
        AppHost.runService(hub, GameInitPuzzleService.class);
        // Waits for at least two /player-status requests in the log, counted from the test's
        // start, before checking that the hub started no screen for the finished game.
        AppHost.waitUntil(() -> AppHost.server.requests().stream().filter(r -> r.startsWith("/player-status")).count() >= 2);
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void trainingRunsAndIsLostWhenThePileOverflows() throws Exception {
        // Training is played by tag() rather than scan(), and the waits are on the game's own
        // statics: its error count and minX.
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.training);
        GamePuzzleTrainingActivity game = AppHost.next(hub, GamePuzzleTrainingActivity.class);
        ready(game);
        // minX is read once ready() has returned; the right answer tagged below must make it grow.
        int minX = GamePuzzleTrainingActivity.minX;
        tag(game, STRANGER);
        AppHost.waitUntil(() -> GamePuzzleTrainingActivity.error == 1);
        AppHost.waitUntil(() -> game.findViewById(R.id.imageView_bad1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.imageView_good1).getVisibility());
        tag(game, target());
        AppHost.waitUntil(() -> GamePuzzleTrainingActivity.minX > minX);
        AppHost.waitUntil(() -> game.findViewById(R.id.imageView_good1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.imageView_bad1).getVisibility());
        // 30 more errors: the next tick drops more DiXes than the pile holds.
        GamePuzzleTrainingActivity.error += 30;
        AppHost.runService(game, GamePuzzleTrainingService.class);
        TextView end = game.findViewById(R.id.textView_end);
        AppHost.waitUntil(() -> end.getText().toString().equals(DataHolder.res.getString(R.string.msg_games_gameEnd)));
        assertEquals(View.VISIBLE, end.getVisibility());
        menuOpensTheHub(game);
    }

    @Test
    public void ranksAndHistoryRowsOpenPlayers() {
        // The two other accounts of the tests, used where either may come first.
        List<String> others = java.util.Arrays.asList("friend@dixes.test", "rival@dixes.test");
        // This week's and last week's challenge ranks agree: the longest run (the friend's) first.
        Activity rank = AppHost.open(GamePuzzleRankActivity.class, to(GamePuzzleRankActivity.class));
        // row() returns the account of the first row that opens a player, so this checks who leads
        // the rank.
        assertEquals("friend@dixes.test", row(rank));
        rank.findViewById(R.id.button_last).performClick();
        assertEquals("friend@dixes.test", row(AppHost.next(rank, GamePuzzleLastRankActivity.class)));
        Activity versus = AppHost.open(GamePuzzleVersusRankActivity.class, to(GamePuzzleVersusRankActivity.class));
        // In the versus ranks only that the leader is one of the two others is checked.
        assertTrue(others.contains(row(versus)));
        versus.findViewById(R.id.button_last).performClick();
        assertTrue(others.contains(row(AppHost.next(versus, GamePuzzleVersusLastRankActivity.class))));
        // History: the newest versus game first.
        assertEquals("rival@dixes.test", row(AppHost.open(GamePuzzleHistoryActivity.class, to(GamePuzzleHistoryActivity.class))));
    }

    /** The history shows the server's UTC game times in the phone's zone. */
    @Test
    public void historyShowsGameTimesInThePhonesZone() {
        // The default time zone is saved and set to Paris; the finally block puts it back, so
        // later tests get the original zone even when an assertion here fails.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
        try {
            Activity history = AppHost.open(GamePuzzleHistoryActivity.class, to(GamePuzzleHistoryActivity.class));
            TableLayout games = history.findViewById(R.id.tableLayout_games);
            // The table must have more than three rows before a game's cell is searched.
            AppHost.waitUntil(() -> games.getChildCount() > 3);
            // 2024-05-12T19:30:00.000Z is 21:30 in Paris (summer time).
            assertTrue(AppHost.withText(games, "dim. 12 21:30") != null);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** Waits for the screen's table of players, then taps its rows until one opens another player: his account. */
    static String row(Activity screen) {
        // The history lists its games in tableLayout_games, while every rank screen lists its
        // players in tableLayout_players.
        TableLayout t = screen.findViewById(screen instanceof GamePuzzleHistoryActivity ? R.id.tableLayout_games : R.id.tableLayout_players);
        // Rows with a click listener are tapped in order, and each tap's started Intent is read,
        // which removes it. A row that starts nothing, or a screen other than GamerActivity, is
        // passed over; the first that opens GamerActivity gives its accountId.
        AppHost.waitUntil(() -> t.getChildCount() > 3);
        for (int i = 0; i < t.getChildCount(); i++)
            if (t.getChildAt(i).hasOnClickListeners()) {
                t.getChildAt(i).performClick();
                Intent started = shadowOf(screen).getNextStartedActivity();
                if (started != null && started.getComponent().getClassName().equals(GamerActivity.class.getName())) return started.getStringExtra("accountId");
            }
        // Reached only when no row opens a player.
        throw new AssertionError("no row opens a player");
    }

    /** Waits for the game screen to have its pile: it then starts its own service (GamePuzzleActivity: GamePuzzleService...). */
    static void ready(Activity screen) {
        // The service name comes from the screen's class name, with Activity replaced by Service:
        // GamePuzzleTrainingActivity expects GamePuzzleTrainingService. The wait also needs
        // DataHolder.working to be false.
        AppHost.waitUntil(() -> !DataHolder.working && shadowOf(screen).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(screen.getClass().getName().replace("Activity", "Service"))));
    }

    /** Holds a DiXe to the phone once the pile is there, and waits for the server's verdict. */
    static void scan(Activity screen, String dixeId) {
        // The count is taken before the tag, so the wait is for a new answer with this id;
        // scanning the same id twice still works. Waiting for working to end and the spinner to
        // hide means the verdict has reached the screen.
        ready(screen);
        long before = answers(dixeId);
        tag(screen, dixeId);
        AppHost.waitUntil(() -> answers(dixeId) > before && !DataHolder.working
                && screen.findViewById(R.id.global_progressbar).getVisibility() != View.VISIBLE);
    }

    static long answers(String dixeId) {
        // Counts every logged /puzzle-response whose query contains proposedId= followed by the
        // id, from the test's start.
        return AppHost.server.requests().stream().filter(r -> r.startsWith("/puzzle-response") && r.contains("proposedId=" + dixeId)).count();
    }

    /** Delivers a DiXe's tag to the screen in front, as Android does. */
    static void tag(Activity screen, String dixeId) {
        // onNewIntent is protected in Activity, so it is reached by reflection. An exception
        // thrown inside the screen arrives as InvocationTargetException, a
        // ReflectiveOperationException, so it fails the test as an AssertionError holding the
        // cause.
        try {
            java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(screen, AppHost.nfcTag(dixeId, "s"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The DiXe the training game asks for: the one at the play front. */
    static String target() throws Exception {
        // The front is the DiXe with x equal to the game's minX and with y and z both 1, read from
        // the game's static jPuzzle.
        JSONArray p = GamePuzzleTrainingActivity.jPuzzle;
        for (int i = 0; i < p.length(); i++)
            if (p.getJSONObject(i).getInt("x") == GamePuzzleTrainingActivity.minX && p.getJSONObject(i).getInt("y") == 1 && p.getJSONObject(i).getInt("z") == 1)
                return p.getJSONObject(i).getString("id");
        // Reached when no DiXe of the pile sits at the front.
        throw new AssertionError("no DiXe at the front");
    }

    /** The DiXes of the server's puzzle in the order it asks for them (the player looks at the pile). */
    static String[] hidden(String key) throws Exception {
        // The puzzle is asked for as the signed-in player, with the game's key.
        JSONArray p = AppHost.call(AppHost.PLAYER, "/get-puzzle?key=" + key).getJSONArray("puzzle");
        String[] ids = new String[p.length()];
        // Each DiXe goes to index length minus x, taking x to run from 1 to the puzzle's size:
        // with six DiXes, x = 6 goes to index 0 and is asked first, and x = 1 to index 5.
        for (int i = 0; i < p.length(); i++) ids[p.length() - p.getJSONObject(i).getInt("x")] = p.getJSONObject(i).getString("id");
        return ids;
    }

    /** The screen's own "media loaded" / "data updated" flags, which gate its Play buttons. */
    static boolean flag(Object screen, String name) {
        try {
            // getDeclaredField on the runtime class, so the field must be declared on the screen's
            // own class, not on a superclass.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // Boolean.TRUE.equals gives false for null as well as for false.
            return Boolean.TRUE.equals(f.get(screen));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String opens(Activity screen, int button) {
        // No wait: the screen must start its target during the tap, or the read below finds no
        // Intent.
        AppHost.tap(screen, screen.findViewById(button));
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    static Intent started(Activity from) {
        // A one-cell array, because a lambda may only capture effectively final locals; each poll
        // removes the Intent it reads, so the one found is kept in the cell.
        Intent[] i = new Intent[1];
        AppHost.waitUntil(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0];
    }

    /** A cache cut short (the app ended while writing it): each rank screen and the history still load their table from the server. */
    @Test
    public void rankScreensLoadOverACutCache() throws Exception {
        // Before each screen opens, its cache file in jsons is cut short; each screen must still
        // fill its table and have a row that opens a player.
        CatalogScreensTest.cut("jsons", "gamepuzzlerank");
        assertEquals("friend@dixes.test", row(AppHost.open(GamePuzzleRankActivity.class, to(GamePuzzleRankActivity.class))));
        CatalogScreensTest.cut("jsons", "gamepuzzlelastrank");
        assertEquals("friend@dixes.test", row(AppHost.open(GamePuzzleLastRankActivity.class, to(GamePuzzleLastRankActivity.class))));
        CatalogScreensTest.cut("jsons", "gamepuzzleversuslastrank");
        // For the versus last rank, only that some row opens a player is checked.
        row(AppHost.open(GamePuzzleVersusLastRankActivity.class, to(GamePuzzleVersusLastRankActivity.class)));
        CatalogScreensTest.cut("jsons", "gamepuzzleversusrank");
        assertTrue(java.util.Arrays.asList("friend@dixes.test", "rival@dixes.test").contains(row(AppHost.open(GamePuzzleVersusRankActivity.class, to(GamePuzzleVersusRankActivity.class)))));
        CatalogScreensTest.cut("jsons", "gamepuzzlehistory");
        assertEquals("rival@dixes.test", row(AppHost.open(GamePuzzleHistoryActivity.class, to(GamePuzzleHistoryActivity.class))));
    }

    /** Two players tied on time and rank in this week's challenge rank, and two tied on points and rank in the versus
        rank (each shown offline from its cache): both are listed. */
    @Test
    public void rankScreensListPlayersTiedOnTheirRank() throws Exception {
        // Offline, so both screens show their tables from the cache files written here.
        DataHolder.connected = false;
        // Two accounts tied at rank 1 with the same time.
        cacheLine("gamepuzzlerank", "{\"result\":\"ok\",\"accounts\":["
                + "{\"rank\":1,\"time\":95,\"account\":\"friend@dixes.test\",\"name\":\"Fran Friend\",\"dixes\":\"4\"},"
                + "{\"rank\":1,\"time\":95,\"account\":\"rival@dixes.test\",\"name\":\"Rory Rival\",\"dixes\":\"3\"}]}");
        bothListed(AppHost.open(GamePuzzleRankActivity.class, to(GamePuzzleRankActivity.class)));
        // Two accounts tied at rank 1 with the same points.
        cacheLine("gamepuzzleversusrank", "{\"result\":\"ok\",\"rank\":\"3\",\"accounts\":["
                + "{\"rank\":1,\"points\":12,\"account\":\"friend@dixes.test\",\"name\":\"Fran Friend\",\"dixes\":\"4\"},"
                + "{\"rank\":1,\"points\":12,\"account\":\"rival@dixes.test\",\"name\":\"Rory Rival\",\"dixes\":\"3\"}]}");
        bothListed(AppHost.open(GamePuzzleVersusRankActivity.class, to(GamePuzzleVersusRankActivity.class)));
    }

    private static void bothListed(Activity rank) {
        // Waits for more than three rows, then both names must be found in the table.
        TableLayout players = rank.findViewById(R.id.tableLayout_players);
        AppHost.waitUntil(() -> players.getChildCount() > 3);
        assertTrue(AppHost.withText(players, "Fran Friend") != null);
        assertTrue(AppHost.withText(players, "Rory Rival") != null);
    }

    /** Writes the screen's cache file (jsons/name) as the app keeps it: one line. */
    private static void cacheLine(String name, String line) throws Exception {
        // getDir returns the app's private jsons directory, creating it if needed; the file takes
        // the screen's cache name.
        java.io.File dir = new android.content.ContextWrapper(RuntimeEnvironment.getApplication()).getDir("jsons", android.content.Context.MODE_PRIVATE);
        // FileWriter replaces any earlier content, and try-with-resources closes the file so the
        // line is written before the screen opens.
        try (java.io.FileWriter w = new java.io.FileWriter(new java.io.File(dir, name))) {
            w.write(line);
        }
    }

    /** Home and back during training: the board is still there, and the next right answer counts. */
    @Test
    public void trainingKeepsItsBoardAfterHomeAndBack() throws Exception {
        // A first right answer must move the front forward before the player leaves.
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.training);
        GamePuzzleTrainingActivity game = AppHost.next(hub, GamePuzzleTrainingActivity.class);
        ready(game);
        int first = GamePuzzleTrainingActivity.minX;
        tag(game, target());
        AppHost.waitUntil(() -> GamePuzzleTrainingActivity.minX > first && !DataHolder.working);
        int front = GamePuzzleTrainingActivity.minX;
        // The next target is read before leaving, so after coming back the same DiXe must still be
        // the one asked for.
        String next = target();
        ViewGroup board = game.findViewById(R.id.clPuzzle);
        int shown = board.getChildCount();
        AppHost.controller(game).pause().stop().restart().resume();
        // Same board after the screen is paused, stopped, restarted and resumed.
        assertEquals(shown, board.getChildCount());
        tag(game, next);
        AppHost.waitUntil(() -> GamePuzzleTrainingActivity.minX > front && !DataHolder.working);
        // The right answer after coming back must move the front again without counting an error.
        assertEquals(0, GamePuzzleTrainingActivity.error);
    }

    /** A player with fewer than six DiXes (the friend has four) starts training: he is told the puzzle cannot be made. */
    @Test
    public void trainingWithFewerThanSixDixesSaysThePuzzleCannotBeMade() {
        // A second reset, then the friend is signed in instead of the player signed in by setUp.
        AppHost.reset();
        AppHost.signIn("friend@dixes.test");
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.training);
        GamePuzzleTrainingActivity game = AppHost.next(hub, GamePuzzleTrainingActivity.class);
        TextView alert = game.findViewById(R.id.textView_alert);
        String problem = DataHolder.res.getString(R.string.msg_games_puzzleCreationProblem);
        // The alert must show the creation problem message, and the progress bar must be hidden.
        AppHost.waitUntil(() -> alert.getText().toString().equals(problem));
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.global_progressbar).getVisibility());
    }

    /** Two and a half minutes into training a malus starts on a tick that drops no DiXe: its icon shows. */
    @Test
    public void trainingShowsAMalusThatStarts() throws Exception {
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.training);
        GamePuzzleTrainingActivity game = AppHost.next(hub, GamePuzzleTrainingActivity.class);
        ready(game);
        // The game's start is moved 150 seconds back, two and a half minutes, and malus400timer
        // one second back, before one service run.
        long now = System.currentTimeMillis();
        GamePuzzleTrainingActivity.startGameDate = new java.util.Date(now - 150 * 1000);
        GamePuzzleTrainingActivity.malus400timer = new java.util.Date(now - 1000);
        AppHost.runService(game, GamePuzzleTrainingService.class);
        // After that run the game's effects must hold 400 and its first other-bonus icon must
        // show.
        AppHost.waitUntil(() -> GamePuzzleTrainingActivity.otherBonusEffects.contains(400));
        AppHost.waitUntil(() -> game.findViewById(R.id.imageView_other_bonus1).getVisibility() == View.VISIBLE);
    }

    /** Home while the challenge still loads its board, then back: the board still comes. */
    @Test
    public void challengeLoadSurvivesABriefLeave() {
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.challenge);
        // The screen is built here from the started Intent instead of through AppHost.next, so
        // that it can be sent away right after setup(), while its board is still loading.
        org.robolectric.android.controller.ActivityController<GamePuzzleActivity> screen = org.robolectric.Robolectric.buildActivity(GamePuzzleActivity.class, started(hub)).setup();
        // Added to AppHost.screens alongside the screens AppHost opens itself.
        AppHost.screens.add(screen);
        screen.pause().stop().restart().resume();
        GamePuzzleActivity game = screen.get();
        // The board has come when the count of DiXes shows.
        AppHost.waitUntil(() -> ((TextView) game.findViewById(R.id.textView_NumberDixes)).getText().length() > 0);
    }

    /** A plain chip (no NDEF) held to the challenge game sends no answer, and the spinner it showed goes away. */
    @Test
    public void challengePlainChipLeavesNoSpinner() {
        GameInitPuzzleActivity hub = hub();
        play(hub, R.id.challenge);
        GamePuzzleActivity game = AppHost.next(hub, GamePuzzleActivity.class);
        ready(game);
        View spinner = game.findViewById(R.id.global_progressbar);
        AppHost.waitUntil(() -> spinner.getVisibility() != View.VISIBLE);
        // The answers sent so far are counted first; the chip must add none.
        long sent = AppHost.server.requests().stream().filter(r -> r.startsWith("/puzzle-response")).count();
        holdPlainChip(game);
        // The spinner shows as soon as the chip is delivered, and must go away again afterwards.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        AppHost.waitUntil(() -> spinner.getVisibility() != View.VISIBLE);
        // Still in play: the end's Menu has not come up, so the chip's own result hid the spinner.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.button_menu).getVisibility());
        // The count of answers is unchanged, so the chip sent nothing to the server.
        assertEquals(sent, AppHost.server.requests().stream().filter(r -> r.startsWith("/puzzle-response")).count());
    }

    /** Delivers, as Android does, a chip that has only NfcA (no NDEF). */
    private static void holdPlainChip(Activity screen) {
        // Tag.createMockTag builds a tag with the given id bytes, a single technology, NFC_A, with
        // empty extras, and a service handle of 0.
        android.nfc.Tag chip = android.nfc.Tag.createMockTag(new byte[]{4, 1, 2, 3, 4, 5, 6}, new int[]{android.nfc.tech.TagTechnology.NFC_A}, new android.os.Bundle[]{new android.os.Bundle()}, 0);
        try {
            java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
            m.setAccessible(true);
            // The chip arrives as an ACTION_TAG_DISCOVERED Intent carrying the tag in EXTRA_TAG,
            // and is delivered through the protected onNewIntent, as tag() does.
            m.invoke(screen, new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, chip));
        } catch (ReflectiveOperationException e) {
            // A failure inside the screen fails the test with its cause.
            throw new AssertionError(e);
        }
    }
}
