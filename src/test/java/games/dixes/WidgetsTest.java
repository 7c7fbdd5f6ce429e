/*
 * Checks the custom widgets the screens rely on, by driving them in Robolectric with synthetic
 * touches, frame time and looper time. They cover the home pager swiped by MotionEvents, menu
 * icons tapped at their labels, the battle CountDownTimerView read through its lTotal and lLeft
 * fields, the TimerLiquidJauge read through mProgress, and the Puxe camera screen opened on a
 * shadow back camera. setUp resets AppHost, switches on Robolectric's real CountDownTimer before
 * any screen exists and signs the player in, keeping the home screen in home, and tearDown clears
 * that property again. page, text and tapAtLabel are small helpers that the tests share.
 */
package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

/** The widgets the jobs rest on: home carousel, menu, battle countdown, On'Card gauge, Puxe camera. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Home screen returned by the sign-in; the carousel and menu tests act on it.
     */
    WelcomeActivity home;

    @Before
    public void setUp() {
        AppHost.reset();
        // The phone's CountDownTimer runs with the clock (Robolectric's stands still unless told).
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        home = AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        AppHost.close();
        System.clearProperty("robolectric.useRealCountDownTimer");
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The page the pager shows at position (pages lie side by side, one pager width each). */
    static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) return pager.getChildAt(i);
        throw new AssertionError("no page " + position);
    }

    @Test
    public void homeCarouselSwipesFromLogoToServerInfos() {
        ViewPagerCustomDuration pager = home.findViewById(R.id.pager);
        // The adapter appears asynchronously; four pages are expected before the swipe.
        AppHost.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        AppHost.frames(Duration.ofMillis(100));
        // The first page shows no title.
        assertEquals(View.INVISIBLE, page(pager, 0).findViewById(R.id.textView_title).getVisibility());
        // A player's swipe to the left.
        long t = android.os.SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
        for (int i = 1; i <= 6; i++)
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, w * (0.8f - 0.1f * i), y, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 140, android.view.MotionEvent.ACTION_UP, w * 0.2f, y, 0));
        // Three seconds of frames let the pager's scroll finish before the page is read.
        AppHost.frames(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        View shown = page(pager, 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.textView_title).getVisibility());
        String title = text(shown, R.id.textView_title), description = text(shown, R.id.textView_description);
        // Any of three title and description pairs is accepted; the failure message shows the
        // title that was found.
        assertTrue(title, title.equals("Welcome") && description.equals("Scan a DiXe to see its sheet.")
                || title.equals("Decks") && description.startsWith("Build a deck") || title.equals("Puzzle") && description.startsWith("Train,"));
    }

    /** Opens a menu group and taps where a label names an icon: each icon's centre lies 0.3 of its label's box below the box's top. */
    static String tapAtLabel(WelcomeActivity home, int group, String label) {
        JoinedScreensTest.tap(home, group);
        // One second of frames lets the group's icons and labels lay out before the label is
        // looked up.
        AppHost.frames(Duration.ofSeconds(1));
        TextView word = AppHost.withText(home.findViewById(R.id.rootContainer), label);
        int[] xy = new int[2];
        word.getLocationInWindow(xy);
        AppHost.tapAt(home, xy[0] + word.getWidth() / 2f, xy[1] + word.getHeight() * 0.3f);
        Intent started = shadowOf(home).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void menuIconsAreTappedAtTheirLabels() {
        LoginTest.loaded(home);
        assertEquals(FollowsActivity.class.getName(), tapAtLabel(home, R.drawable.icone_home, DataHolder.res.getString(R.string.msg_menu_friends)));
        assertEquals(MissionsActivity.class.getName(), tapAtLabel(home, R.drawable.icone_jeux, DataHolder.res.getString(R.string.msg_menu_missions)));
        // The home group is opened again after a different group; the tap must still reach its own
        // icon.
        assertEquals(SecureActivity.class.getName(), tapAtLabel(home, R.drawable.icone_home, DataHolder.res.getString(R.string.msg_menu_secure)));
    }

    @Test
    public void accountMenuOpensAgainAfterADownwardFling() {
        LoginTest.loaded(home);
        JoinedScreensTest.tap(home, R.drawable.icone_home);
        AppHost.frames(Duration.ofSeconds(1));
        // A player's downward fling, on no view that takes it, closes the open group.
        long t = android.os.SystemClock.uptimeMillis();
        View root = home.findViewById(R.id.rootContainer);
        float x = root.getWidth() / 2f, h = root.getHeight();
        home.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, h * 0.2f, 0));
        for (int i = 1; i <= 4; i++)
            home.onTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, h * (0.2f + 0.1f * i), 0));
        home.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, h * 0.6f, 0));
        AppHost.frames(Duration.ofSeconds(1));
        // After the fling closed the group, it must open again and its friends icon still start
        // FollowsActivity.
        assertEquals(FollowsActivity.class.getName(), tapAtLabel(home, R.drawable.icone_home, DataHolder.res.getString(R.string.msg_menu_friends)));
    }

    @Test
    public void battleActionsCountDownTheirMinute() throws Exception {
        // Only the player takes part: the game is created and his deck prepared, with no friend
        // and no towers.
        String key = AppHost.call(AppHost.PLAYER, "/create-game?id=4000005&nbPlayers=2&nbDixes=4").getString("key");
        AppHost.call(AppHost.PLAYER, "/player-game-dixe-prepare?gameKey=" + key + "&deck=Battle%20four");
        GameDixeChooseActionsActivity actions = AppHost.open(GameDixeChooseActionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDixeChooseActionsActivity.class).putExtra("gameKey", key));
        CountDownTimerView timer = actions.findViewById(R.id.timer);
        // lTotal stays 0 until the timer starts, so the wait marks the start of the minute.
        AppHost.waitUntil(() -> timer.lTotal > 0);
        assertEquals(60000, timer.lTotal);
        AppHost.frames(Duration.ofSeconds(30));
        // After 30 s, between 28000 and 31000 ms must remain, which allows for frame steps.
        assertTrue("left " + timer.lLeft, timer.lLeft > 28000 && timer.lLeft <= 31000);
        AppHost.frames(Duration.ofSeconds(31));
        // After 61 s in all the timer shows 0, with nothing left over.
        assertEquals(0, timer.lLeft);
    }

    @Test
    public void onCardGaugeFillsOverGameTimeThenGameIsLost() {
        Intent play = new Intent(RuntimeEnvironment.getApplication(), GameOnCardActivity.class).putExtra("deckname", "000start_wakan")
                .putExtra("mode", 1).putExtra("difficulty", 1).putExtra("random", 0).putExtra("withDiXes", 0).putExtra("help", 0).putExtra("firstlogin", 0);
        GameOnCardActivity game = AppHost.open(GameOnCardActivity.class, play);
        // The sixth card's level label starts with "lvl" only once the cards have loaded.
        AppHost.waitUntil(() -> text(game.getWindow().getDecorView(), R.id.textView_card6_lvl).startsWith("lvl"));
        game.findViewById(R.id.game_on_card_card1_img).performClick();
        game.findViewById(R.id.game_on_card_card2_img).performClick();
        game.findViewById(R.id.button_start).performClick();
        AppHost.frames(Duration.ofSeconds(2));
        // The first roll starts the game time.
        game.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofSeconds(1));
        ViewGroup root = game.findViewById(R.id.rootContainer);
        TimerLiquidJauge gauge = null;
        // The gauge is found among the direct children of rootContainer by type, not by id.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TimerLiquidJauge) gauge = (TimerLiquidJauge) root.getChildAt(i);
        AppHost.frames(Duration.ofMinutes(5));
        // Half of the ten-minute game time has passed (5 of 10 minutes is 0.5), so the level must
        // lie between 0.45 and 0.6, and the game is not lost yet.
        assertTrue("level " + gauge.mProgress, gauge.mProgress > 0.45f && gauge.mProgress < 0.6f);
        String lost = DataHolder.res.getString(R.string.msg_games_lost4);
        View end = game.findViewById(R.id.textView_end_status);
        assertTrue(!lost.equals(text(end, R.id.textView_end_status)));
        // Eleven minutes in all: the gauge is full at exactly 1, the lost message shows and the
        // end time reads 10:00.
        AppHost.frames(Duration.ofMinutes(6));
        assertEquals(1f, gauge.mProgress, 0f);
        assertEquals(lost, text(end, R.id.textView_end_status));
        assertTrue(text(game.getWindow().getDecorView(), R.id.textView_end_time).endsWith("10:00"));
    }

    @Test
    public void puxeMapsOpensCameraScreenOnBackCamera() {
        // A back-facing camera with id "0" is registered on the shadow CameraManager before the
        // sheet opens.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        GameActivity sheet = AppHost.open(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", "4000003"));
        // The maps button gets its listener only after the sheet has loaded.
        AppHost.waitUntil(() -> sheet.findViewById(R.id.button_maps).hasOnClickListeners());
        sheet.findViewById(R.id.button_maps).performClick();
        CameraPuxePlayerActivity camera = AppHost.next(sheet, CameraPuxePlayerActivity.class);
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraPuxePlayerFragment);
        assertTrue(camera.findViewById(R.id.container).isShown());
        // The fragment logs "camera opened : 0" under tag CameraPuxePlayerF once camera 0 is open;
        // that log line is the sign that the open succeeded.
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("CameraPuxePlayerF").stream().anyMatch(l -> l.msg.equals("camera opened : 0")));
    }
}
