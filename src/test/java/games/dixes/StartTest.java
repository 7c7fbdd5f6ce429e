/*
 * Checks the launch path. The launcher intent opens LoginActivity, choosing AppHost.PLAYER's
 * account leads to WelcomeActivity, and the home screen fills its news list and pager. The test
 * then checks that DataHolder holds the signed-in player and that /get-news reached the test
 * server. Snaps record the login and home screens along the way.
 */
package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher signs a known player in and reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Before
    public void setUp() {
        // Unlike RollTest, nobody is signed in here, because the test signs in through the login
        // screen.
        AppHost.reset();
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    @Test
    public void knownPlayerReachesHome() throws Exception {
        LoginActivity login = AppHost.open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        AppHost.snap(login, "01-login");
        AppHost.chooseAccount(login, AppHost.PLAYER);
        WelcomeActivity home = AppHost.next(login, WelcomeActivity.class);
        LinearLayout news = home.findViewById(R.id.ll_news);
        // More than one child in the news list and more than one page in the pager are taken as a
        // loaded home screen.
        AppHost.waitUntil(() -> news.getChildCount() > 1 && ((ViewPagerCustomDuration) home.findViewById(R.id.pager)).getAdapter().getCount() > 1);
        AppHost.snap(home, "02-home");
        assertTrue(DataHolder.connected);
        assertEquals(AppHost.PLAYER, DataHolder.email);
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/get-news")));
    }
}
