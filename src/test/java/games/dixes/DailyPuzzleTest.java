package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The daily "Puzzle DiXe" (13000003): one answer a day, from the missions' dailies. */
@RunWith(RobolectricTestRunner.class)
public class DailyPuzzleTest {
    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.sounds();
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    static String alert(MiniGameBuildActivity game) {
        return ((TextView) game.findViewById(R.id.textView_alert)).getText().toString();
    }

    /** Opens the day's puzzle as MissionsActivity does and waits for its answer buttons. */
    static MiniGameBuildActivity open() {
        MiniGameBuildActivity game = AppHost.open(MiniGameBuildActivity.class, new Intent(RuntimeEnvironment.getApplication(), MiniGameBuildActivity.class));
        AppHost.waitUntil(() -> game.findViewById(R.id.button_symb).getVisibility() == View.VISIBLE || !alert(game).isEmpty());
        return game;
    }

    /** Proposes a symbol from the symbols dialog. */
    static void propose(MiniGameBuildActivity game, int symbol) {
        AppHost.tap(game, game.findViewById(R.id.button_symb));
        ShadowDialog.getLatestDialog().findViewById(new int[]{R.id.image_symb1, R.id.image_symb2, R.id.image_symb3, R.id.image_symb4, R.id.image_symb5,
                R.id.image_symb6, R.id.image_symb7, R.id.image_symb8, R.id.image_symb9}[symbol - 1]).performClick();
    }

    @Test
    public void dailyFromMissionsRightAnswerIsDoneOncePerDay() {
        MissionsActivity missions = AppHost.open(MissionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionsActivity.class));
        TableLayout dailies = missions.findViewById(R.id.tableLayout_dailies);
        AppHost.waitUntil(() -> PuzzleTest.flag(missions, "updated") && dailies.getChildCount() > 2);
        for (int i = 0; i < dailies.getChildCount(); i++) {
            TableRow row = (TableRow) dailies.getChildAt(i);
            if (row.getChildCount() > 0 && row.getChildAt(0) instanceof TextView && ((TextView) row.getChildAt(0)).getText().toString().equals("Daily build")) row.performClick();
        }
        MiniGameBuildActivity game = AppHost.next(missions, MiniGameBuildActivity.class);
        AppHost.waitUntil(() -> game.findViewById(R.id.button_symb).getVisibility() == View.VISIBLE);
        // The hidden face of the last DiXe of the tower is symbol 7.
        propose(game, 7);
        AppHost.waitUntil(() -> alert(game).equals(DataHolder.res.getString(R.string.msg_games_puzzleDone)));
        assertTrue(AppHost.server.requests().contains("/minigame-build-end?current=0&type=symbole&proposed=7 " + AppHost.PLAYER));
        // A second visit the same day shows the mission done and no answer buttons.
        MiniGameBuildActivity again = open();
        assertEquals(DataHolder.res.getString(R.string.msg_games_missionDoneToday), alert(again));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.button_symb).getVisibility());
    }

    /** The hidden DiXe (a Bright Hawk, 3000002) named by its figure; then a replay of another set. */
    @Test
    public void figureAnswerIsRightAndReplayServesASet() {
        MiniGameBuildActivity game = open();
        AppHost.tap(game, game.findViewById(R.id.button_figures));
        ShadowDialog.getLatestDialog().findViewById(R.id.image_figure2).performClick();
        AppHost.waitUntil(() -> alert(game).equals(DataHolder.res.getString(R.string.msg_games_puzzleDone)));
        AppHost.tap(game, game.findViewById(R.id.button_replay));
        MiniGameBuildActivity replay = AppHost.next(game, MiniGameBuildActivity.class);
        AppHost.waitUntil(() -> replay.findViewById(R.id.button_symb).getVisibility() == View.VISIBLE);
        // Replay set 1: the hidden face of its last DiXe is symbol 6.
        propose(replay, 6);
        AppHost.waitUntil(() -> alert(replay).equals(DataHolder.res.getString(R.string.msg_games_puzzleDone)));
        assertTrue(AppHost.server.requests().contains("/minigame-build-end?current=1&type=symbole&proposed=6 " + AppHost.PLAYER));
    }

    @Test
    public void wrongAnswerFailsAndNoSecondTry() {
        MiniGameBuildActivity game = open();
        propose(game, 1);
        AppHost.waitUntil(() -> alert(game).equals(DataHolder.res.getString(R.string.msg_games_puzzleFailed)));
        // Scanning the right DiXe afterwards changes nothing: the day's try is spent.
        AppHost.waitUntil(() -> !DataHolder.working);
        PuzzleTest.tag(game, "04A1B2C3D4E5F1");
        AppHost.waitUntil(() -> alert(game).equals(DataHolder.res.getString(R.string.msg_games_puzzleAlreadyFailed)));
    }

    /** Home while the day's puzzle is still loading, then back: the puzzle still comes up. */
    @Test
    public void puzzleLoadSurvivesABriefLeave() {
        org.robolectric.android.controller.ActivityController<MiniGameBuildActivity> screen = org.robolectric.Robolectric.buildActivity(MiniGameBuildActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiniGameBuildActivity.class)).setup();
        AppHost.screens.add(screen);
        screen.pause().stop().restart().resume();
        MiniGameBuildActivity game = screen.get();
        AppHost.waitUntil(() -> game.findViewById(R.id.button_symb).getVisibility() == View.VISIBLE);
    }
}
