/*
 * Drives the app's Roll screens and On'Card's card collection under Robolectric against AppHost's
 * test server, checking both what the screens show and which requests reach the server. Every test
 * starts from a reset, signed-in AppHost and closes it afterwards. Tests that play Roll first save
 * a ten-DiXe deck with direct HTTP calls, then open the game page and press Play. The helpers
 * advance the main looper in 50 ms steps so timed work runs, read TextViews, and walk the card
 * collection's nested views down to the upgrade offer dialog. The static sheet field carries the
 * DiXe sheet from offer back to the calling test.
 */
package games.dixes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Roll (4000008) and On'Card's card collection (GameInitRollActivity). */
@RunWith(RobolectricTestRunner.class)
public class RollTest {
    @Before
    public void setUp() {
        // The player signed in here is the same AppHost.PLAYER value that ask sends as its
        // jwt-token, so direct requests act for the signed-in player.
        AppHost.reset();
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        // JUnit runs @After whether the test passes or fails, so AppHost is closed after every
        // test.
        AppHost.close();
    }

    /** A request of the player's, as another screen of the app sends it. */
    static void ask(String path) throws Exception {
        // The path is appended to DataHolder.dixeIO as it stands, so it must begin with "/" and
        // carry its own query string, for example "/update-deck?name=default&...".
        HttpURLConnection c = (HttpURLConnection) new URL(DataHolder.dixeIO + path).openConnection();
        c.setRequestProperty("jwt-token", AppHost.PLAYER);
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream())) {
            // Only the first line of the body is checked, and the path is the failure message so a
            // failed call names itself; an HTTP error status makes getInputStream throw an
            // IOException, which also fails the test.
            assertTrue(path, in.nextLine().contains("\"result\":\"ok\""));
        }
    }

    static void run(long ms) {
        // Time advances in 50 ms slices, so run(3000) idles the looper 60 times; a duration that
        // is not a multiple of 50 rounds up, so run(120) idles three times for 150 ms, and run(0)
        // does nothing. The 5 ms real sleep after each slice gives work on other threads
        // wall-clock time to post its results back to the looper.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static String text(GameRollActivity game, int id) {
        // Throws ClassCastException if the view is not a TextView, or NullPointerException if the
        // id is not in the current layout.
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    static GameRollActivity fromGamePage() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", "4000008");
        GameActivity game = AppHost.open(GameActivity.class, page);
        // Play is clicked directly, and AppHost.next returns the GameRollActivity that this click
        // started.
        game.findViewById(R.id.button_play).performClick();
        return AppHost.next(game, GameRollActivity.class);
    }

    /** The player brings an archived DiXe back (ArchivesActivity) and saves a default Roll deck of all ten (EditDeckActivity). */
    static void tenDixeDeck() throws Exception {
        // The unarchive call comes before the deck save, and the id it restores is one of the ten
        // ids the deck lists.
        ask("/unarchive-dixe?&id=04A1B2C3D4E5F8");
        // The deck is named default, which is the deckname the first test later expects in its
        // /get-deck request; the description is left empty.
        ask("/update-deck?name=default&game=4000008&dixes=04A1B2C3D4E5F0,04A1B2C3D4E5F1,04A1B2C3D4E5F2,"
                + "04A1B2C3D4E5F3,04A1B2C3D4E5F4,04A1B2C3D4E5F5,04A1B2C3D4E5F6,04A1B2C3D4E5F7,04A1B2C3D4E5F8,04A1B2C3D4E5F9&description=");
    }

    @Test
    public void twoPlayersRollTapStopAndFail() throws Exception {
        tenDixeDeck();
        GameRollActivity roll = fromGamePage();
        ((EditText) roll.findViewById(R.id.editText_player1)).setText("Ann");
        AppHost.tap(roll, roll.findViewById(R.id.button_add2));
        ((EditText) roll.findViewById(R.id.editText_player2)).setText("Bob");
        // A non-empty turn label is taken as the sign that the deck has loaded. The assertions
        // that follow expect one /get-deck request for the default deck and exactly ten
        // /game-figure requests for this game, one count for each DiXe in the deck.
        AppHost.waitUntil(() -> text(roll, R.id.textView_turn).length() > 0);
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/get-deck?id=4000008&deckname=default")));
        assertEquals(10, AppHost.server.requests().stream().filter(r -> r.startsWith("/game-figure?") && r.contains("gameId=4000008")).count());
        // These prefixes match the screen's own format of label, " : ", then the value, so a
        // 10-point turn reads as points + "10".
        String points = DataHolder.res.getString(R.string.msg_games_points) + " : ";
        String score = DataHolder.res.getString(R.string.msg_games_score) + " : ";
        // Ann rolls, validates a drawn symbol (+10) and banks it.
        roll.findViewById(R.id.button_roll).performClick();
        // Three seconds of looper time let the roll finish before a symbol is tapped.
        run(3000);
        assertEquals("Ann", text(roll, R.id.textView_player));
        // Validating symb1 is expected to be worth 10 turn points; stop then banks them, so the
        // score goes from 0 to 10.
        AppHost.tap(roll, roll.findViewById(R.id.symb1));
        assertEquals(points + "10", text(roll, R.id.textView_turn_score));
        AppHost.tap(roll, roll.findViewById(R.id.button_stop));
        assertEquals(score + "10", text(roll, R.id.textView_score));
        // Bob rolls, validates a symbol and fails: the turn's points are lost.
        roll.findViewById(R.id.button_next).performClick();
        // Next hands the turn to the second player, and two seconds let textView_player show Bob.
        run(2000);
        assertEquals("Bob", text(roll, R.id.textView_player));
        roll.findViewById(R.id.button_roll).performClick();
        run(3000);
        // This click goes straight to performClick rather than AppHost.tap, and the same 10 turn
        // points are expected.
        roll.findViewById(R.id.symb1).performClick();
        assertEquals(points + "10", text(roll, R.id.textView_turn_score));
        AppHost.tap(roll, roll.findViewById(R.id.button_fail));
        // Fail wipes the turn points to 0, and Bob's score stays 0 because nothing was banked.
        assertEquals(points + "0", text(roll, R.id.textView_turn_score));
        assertEquals(score + "0", text(roll, R.id.textView_score));
    }

    @Test
    public void savedGameContinuesAndRolls() throws Exception {
        tenDixeDeck();
        GameRollActivity roll = fromGamePage();
        ((EditText) roll.findViewById(R.id.editText_player1)).setText("Ann");
        AppHost.waitUntil(() -> text(roll, R.id.textView_turn).length() > 0);
        roll.findViewById(R.id.button_roll).performClick();
        run(3000);
        roll.findViewById(R.id.symb1).performClick();
        roll.findViewById(R.id.button_stop).performClick();
        // The test expects Ann's banked 10 points to survive leaving the screen, so that the next
        // Play finds a saved game.
        AppHost.leave(roll);
        GameRollActivity again = fromGamePage();
        // Opening Roll again shows an alert dialog, and its positive button continues the saved
        // game; the restored score of 10 confirms this.
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        assertEquals(DataHolder.res.getString(R.string.msg_games_score) + " : 10", text(again, R.id.textView_score));
        // After the continue, the game moves to the next turn and still scores a validated symbol
        // at 10.
        again.findViewById(R.id.button_next).performClick();
        run(2000);
        again.findViewById(R.id.button_roll).performClick();
        run(3000);
        again.findViewById(R.id.symb1).performClick();
        assertEquals(DataHolder.res.getString(R.string.msg_games_points) + " : 10", text(again, R.id.textView_turn_score));
    }

    @Test
    public void fewerThanTenDixesAreRefused() {
        // Roll's rule is at least ten DiXes: with nine, Play explains it and Roll does not open.
        GameActivity game = AppHost.open(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", "4000008"));
        // No deck is saved in this test; it waits until the page shows "10" as its DiXe count
        // before pressing Play.
        AppHost.waitUntil(() -> ((TextView) game.findViewById(R.id.textView_NumberOfDixes)).getText().toString().equals("10"));
        game.findViewById(R.id.button_play).performClick();
        assertEquals(DataHolder.res.getString(R.string.msg_info_gameRules1) + DataHolder.res.getString(R.string.msg_info_gameRules2) + "10"
                + DataHolder.res.getString(R.string.msg_info_gameRules4) + "Roll.", AppHost.dialogMessage());
        // A null next started activity shows that Play opened no screen.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    /** On'Card's card collection, as the game page's Maps button opens it, with its nine figures. */
    static GameInitRollActivity cards() {
        // The card collection is opened from a different gameId than Roll's, and through the Maps
        // button rather than Play.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", "4000009");
        GameActivity game = AppHost.open(GameActivity.class, page);
        game.findViewById(R.id.button_maps).performClick();
        GameInitRollActivity cards = AppHost.next(game, GameInitRollActivity.class);
        ViewGroup figures = cards.findViewById(R.id.linearLayout_Dixes);
        TextView upgrade = cards.findViewById(R.id.textView_upgrade);
        // The wait covers both the upgrade label and all nine figure rows, so callers can index
        // figures and read the label straight away.
        AppHost.waitUntil(() -> upgrade.length() > 0 && figures.getChildCount() == 9);
        return cards;
    }

    /** The sheet of the first figure's DiXe, whose first row's upgrade is then asked for: the offer dialog. */
    static Dialog offer(GameInitRollActivity cards) {
        // The layout is assumed to be fixed: child 0 of each figure row holds the figure view at
        // its own child 0, and child 1 holds the DiXe list at its own child 0. Any change to this
        // layout breaks these casts or indexes.
        ViewGroup first = (ViewGroup) ((ViewGroup) cards.findViewById(R.id.linearLayout_Dixes)).getChildAt(0);
        View figure = ((ViewGroup) first.getChildAt(0)).getChildAt(0);
        // The figure is clicked only after it has a click listener, since an earlier click would
        // have nothing to trigger.
        AppHost.waitUntil(figure::hasOnClickListeners);
        figure.performClick();
        ViewGroup list = (ViewGroup) ((ViewGroup) first.getChildAt(1)).getChildAt(0);
        // The first figure must list exactly one DiXe, and clicking that row opens its sheet.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        // The sheet is recognized by its figure1_upgrade view, not just by being the latest
        // dialog.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.figure1_upgrade) != null);
        // The sheet is stored in the static field so callers can still read it after offer returns
        // the separate offer dialog.
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.figure1_upgrade).performClick();
        // The offer is whichever dialog replaces the sheet as the latest one.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != sheet);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each call to offer overwrites this field, and nothing clears it between tests.
     */
    static Dialog sheet;

    static Object[] row1(Dialog sheet) {
        // The three symbol drawables of the first row are gathered into one array so that two
        // sheets can be compared with a single assertArrayEquals, which compares elements with
        // equals.
        return new Object[]{((ImageView) sheet.findViewById(R.id.dialog_figure1_symb1)).getDrawable(),
                ((ImageView) sheet.findViewById(R.id.dialog_figure1_symb2)).getDrawable(), ((ImageView) sheet.findViewById(R.id.dialog_figure1_symb3)).getDrawable()};
    }

    @Test
    public void refusedUpgradeLeavesTheCard() {
        GameInitRollActivity cards = cards();
        Dialog offer = offer(cards);
        // The row is read before the refusal so it can be compared with the sheet that reopens
        // afterwards.
        Object[] before = row1(sheet);
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The sheet opens again from the server's card: its first row as it was.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().findViewById(R.id.figure1_upgrade) != null);
        assertArrayEquals(before, row1(ShadowDialog.getLatestDialog()));
        // Refusing must send no /roll-do-dixe-upgrade request.
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.startsWith("/roll-do-dixe-upgrade")));
    }

    /** Android brings the card collection back in a fresh process, with no history: it sends the player to sign in. */
    @Test
    public void cardsWithoutHistoryGoToSignIn() {
        // Clearing DataHolder.history before opening the screen is what makes this a launch with
        // no history.
        DataHolder.history.clear();
        GameInitRollActivity cards = AppHost.open(GameInitRollActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameInitRollActivity.class).putExtra("gameId", "4000009"));
        // The intent that the card collection starts next must target LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardCollectionShowsFiguresAndUpgradesOnceADay() {
        GameInitRollActivity cards = cards();
        TextView upgrade = cards.findViewById(R.id.textView_upgrade);
        // Before any upgrade has been used, the label shows the "available" text.
        assertEquals(DataHolder.res.getString(R.string.msg_games_upgradeAvailable), upgrade.getText().toString());
        // The first figure lists its DiXes; the DiXe's sheet, then the upgrade of its first combination.
        ((AlertDialog) offer(cards)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer must lead to a /roll-do-dixe-upgrade request, and a
        // /roll-dixe-upgrade request for the first DiXe and figure 1 must also have been made.
        AppHost.waitUntil(() -> AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/roll-do-dixe-upgrade")));
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/roll-dixe-upgrade?id=04A1B2C3D4E5F0&figure=1")));
        // Once the upgrade is used, the label changes, and tapping the upgrade image shows the
        // wait-for-tomorrow message instead of a new offer.
        AppHost.waitUntil(() -> upgrade.getText().toString().equals(DataHolder.res.getString(R.string.msg_games_upgradeAlreadyUsed)));
        cards.findViewById(R.id.imageView_upgrade).performClick();
        assertEquals(DataHolder.res.getString(R.string.msg_games_waitTomorrowForUpgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Home while Roll still loads the deck's DiXes, then back: the game still starts. */
    @Test
    public void rollLoadSurvivesABriefLeave() throws Exception {
        tenDixeDeck();
        GameActivity page = AppHost.open(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", "4000008"));
        page.findViewById(R.id.button_play).performClick();
        // A one-element array lets the lambda store the intent it finds, since a local variable
        // that a lambda captures must be effectively final.
        Intent[] started = new Intent[1];
        AppHost.waitUntil(() -> (started[0] = shadowOf(page).getNextStartedActivity()) != null);
        // The controller is built from the captured intent instead of through AppHost.next, so the
        // test can drive the lifecycle itself; adding it to AppHost.screens keeps it alongside the
        // screens that AppHost opens.
        org.robolectric.android.controller.ActivityController<GameRollActivity> screen = org.robolectric.Robolectric.buildActivity(GameRollActivity.class, started[0]).setup();
        AppHost.screens.add(screen);
        // Pause, stop, restart and resume stand for pressing Home and coming back while the deck's
        // DiXes may still be loading.
        screen.pause().stop().restart().resume();
        GameRollActivity roll = screen.get();
        ((EditText) roll.findViewById(R.id.editText_player1)).setText("Ann");
        // The test passes only if the game still reaches its first turn after the leave.
        AppHost.waitUntil(() -> text(roll, R.id.textView_turn).length() > 0);
    }
}
