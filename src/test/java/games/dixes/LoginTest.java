package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start flow around the known player's start: new player, sign-in again, errors, failover, offline. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String FREE = "http://127.0.0.1:18081", NUMERICABLE = "http://127.0.0.1:18082";

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    static LoginActivity launch() {
        return AppHost.open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The known player reaches home and its news are on screen (and in the cache). */
    static WelcomeActivity home() {
        LoginActivity login = launch();
        AppHost.chooseAccount(login, AppHost.PLAYER);
        return loaded(AppHost.next(login, WelcomeActivity.class));
    }

    static WelcomeActivity loaded(WelcomeActivity home) {
        AppHost.waitUntil(() -> ((LinearLayout) home.findViewById(R.id.ll_news)).getChildCount() > 1
                && home.findViewById(R.id.global_progressbar).getVisibility() == View.INVISIBLE);
        return home;
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses a button of the latest dialog; the dialog hands the click over through the main looper. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static String str(int id) {
        return DataHolder.res.getString(id);
    }

    @Test
    public void newPlayerGoesThroughTutorialAndIdentifyToHome() {
        LoginActivity login = launch();
        AppHost.chooseAccount(login, "new@dixes.test");
        FirstLoginActivity tutorial = AppHost.next(login, FirstLoginActivity.class);
        tutorial.findViewById(R.id.skip).performClick();
        tutorial.findViewById(R.id.button_login).performClick();
        IdentifyActivity identify = AppHost.next(tutorial, IdentifyActivity.class);
        ((EditText) identify.findViewById(R.id.editText_name)).setText("Newbie");
        identify.findViewById(R.id.imageView_avatar).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // row 1: the Google picture, then the level-1 figures
        ImageView figure = (ImageView) ((ViewGroup) ((ViewGroup) chooser.findViewById(R.id.dialog_layout_avatars)).getChildAt(1)).getChildAt(1);
        AppHost.waitUntil(() -> figure.getDrawable() != null);
        figure.performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        identify.findViewById(R.id.button_create).performClick();
        WelcomeActivity home = AppHost.next(identify, WelcomeActivity.class);
        assertTrue(home.getIntent().getBooleanExtra("firstConnection", false));
        assertTrue(AppHost.server.requests().toString(), AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/create-user?name=Newbie&sponsor=&avatarType=dixe&avatarType2=figure&avatarId=3000001&")
                && r.endsWith(" new@dixes.test")));
    }

    @Test
    public void homeFallsBackToCacheWhenServerAnswersKo() {
        WelcomeActivity first = home();
        AppHost.server.failEndpoint("/get-infos");
        AppHost.server.failEndpoint("/get-news");
        // A day later the cache is stale, so home asks again and gets "ko": cached news and the icon.
        File cache = first.getDir("jsons-" + DataHolder.locale, 0);
        for (File f : cache.listFiles()) f.setLastModified(System.currentTimeMillis() - 86400000L);
        WelcomeActivity home = AppHost.open(WelcomeActivity.class, new Intent(first, WelcomeActivity.class));
        View icon = home.findViewById(R.id.image_disconnected);
        AppHost.waitUntil(() -> icon.getVisibility() == View.VISIBLE);
        assertTrue(((LinearLayout) home.findViewById(R.id.ll_news)).getChildCount() > 1);
        icon.performClick();
        assertEquals(str(R.string.msg_error_pageNotConnected), message());
        // Without a cache the same answers close the app.
        for (File f : cache.listFiles()) f.delete();
        WelcomeActivity bare = AppHost.open(WelcomeActivity.class, new Intent(first, WelcomeActivity.class));
        AppHost.waitUntil(() -> str(R.string.msg_error_pageKO).equals(message()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(bare.isFinishing());
    }

    @Test
    public void signsInSilentlyThenAgainThroughButtonAfterSignOut() {
        home();
        // A second start: the account is known, home comes without the button.
        AppHost.next(launch(), WelcomeActivity.class);
        // Back on account creation signs out: the login waits for the button.
        IdentifyActivity identify = AppHost.open(IdentifyActivity.class, new Intent(RuntimeEnvironment.getApplication(), IdentifyActivity.class));
        identify.onBackPressed();
        LoginActivity out = AppHost.next(identify, LoginActivity.class);
        assertEquals("true", out.getIntent().getStringExtra("logout"));
        long users = AppHost.server.requests().stream().filter(r -> r.startsWith("/get-user")).count();
        assertNull(shadowOf(out).getNextStartedActivity());
        assertEquals(View.VISIBLE, out.findViewById(R.id.sign_in_button).getVisibility());
        AppHost.chooseAccount(out, AppHost.PLAYER);
        AppHost.next(out, WelcomeActivity.class);
        assertEquals(users + 1, AppHost.server.requests().stream().filter(r -> r.startsWith("/get-user")).count());
    }

    @Test
    public void callsFailOverToTheOtherServer() throws Exception {
        // 18082 first: the host's account photo is served on 18081.
        AppHost.server.setDown(18082, true);
        WelcomeActivity home = home();
        assertEquals(FREE, DataHolder.dixeIO);
        AppHost.server.setDown(18082, false);
        AppHost.server.setDown(18081, true);
        assertEquals("ok", home.getJSONObjectFromURI("/get-news?locale=en_US").getString("result"));
        assertEquals(NUMERICABLE, DataHolder.dixeIO);
        assertTrue(AppHost.server.requests(18082).get(AppHost.server.requests(18082).size() - 1).startsWith("/get-news"));
    }

    @Test
    public void startsOfflineFromCachedConfigElseCloses() {
        WelcomeActivity online = home();
        AppHost.server.setDown(18081, true);
        AppHost.server.setDown(18082, true);
        WelcomeActivity home = loaded(AppHost.next(launch(), WelcomeActivity.class));
        assertFalse(DataHolder.connected);
        assertEquals(AppHost.PLAYER, DataHolder.email);
        View icon = home.findViewById(R.id.image_disconnected);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals(str(R.string.msg_error_appNotConnected), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Without the config of a last player the login can only close the app.
        new File(online.getDir("jsons", 0), "config").delete();
        LoginActivity login = launch();
        AppHost.waitUntil(() -> Arrays.asList(str(R.string.msg_error_networkKO), str(R.string.msg_error_appKO)).contains(message()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void outdatedVersionSendsToStore() {
        // The installed app is older than the server's min_version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("games.dixes").versionCode = 0;
        LoginActivity login = launch();
        AppHost.chooseAccount(login, AppHost.PLAYER);
        AppHost.waitUntil(() -> str(R.string.msg_info_problemAppVersion).equals(message()));
        assertTrue(AppHost.server.requests().contains("/get-user?version=0 " + AppHost.PLAYER));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(DataHolder.GoogleStoreURI, store.getDataString());
        assertTrue(login.isFinishing());
    }

    /** A screen's task that signs in again on its background thread (its blocking connect needs one), here for an
        option change after the account was lost, and hears the app is outdated still prompts the update. */
    @Test
    public void outdatedVersionFoundByABackgroundReconnectSendsToStore() {
        home();
        OptionsActivity options = AppHost.open(OptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        android.widget.CheckBox mail = options.findViewById(R.id.checkbox_mail);
        AppHost.waitUntil(() -> ((android.widget.CheckBox) options.findViewById(R.id.checkbox_fcm)).isChecked() && mail.isEnabled());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("games.dixes").versionCode = 0;
        DataHolder.account = null;
        mail.performClick();
        AppHost.waitUntil(() -> str(R.string.msg_info_problemAppVersion).equals(message()));
        assertTrue(AppHost.server.requests().contains("/get-user?version=0 " + AppHost.PLAYER));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DataHolder.GoogleStoreURI, shadowOf(options).getNextStartedActivity().getDataString());
        assertTrue(options.isFinishing());
    }

    /** An account without a profile photo (the sign-in answers no photoUrl) is a valid one: a new player still
        comes through Identify, with the Google avatar kept, to home. */
    @Test
    public void newPlayerWithoutPhotoGoesThroughIdentifyToHome() {
        LoginActivity login = launch();
        AppHost.chooseAccount(login, "nophoto@dixes.test", null);
        FirstLoginActivity tutorial = AppHost.next(login, FirstLoginActivity.class);
        tutorial.findViewById(R.id.skip).performClick();
        tutorial.findViewById(R.id.button_login).performClick();
        IdentifyActivity identify = AppHost.next(tutorial, IdentifyActivity.class);
        ((EditText) identify.findViewById(R.id.editText_name)).setText("Nophoto");
        identify.findViewById(R.id.button_create).performClick();
        AppHost.next(identify, WelcomeActivity.class);
        assertTrue(AppHost.asked("/create-user?name=Nophoto&sponsor=&avatarType=google&"));
    }

    /** A player whose name holds a quote signs in, then starts offline as that player from the stored config; so
        again after an option change, which writes the config anew. */
    @Test
    public void playerNamedWithQuoteStartsOfflineFromConfig() throws Exception {
        AppHost.call("quote@dixes.test", "/create-user?name=O%27Neil&sponsor=&avatarType=google&locale=en_US");
        AppHost.signIn("quote@dixes.test");
        AppHost.server.setDown(18081, true);
        AppHost.server.setDown(18082, true);
        AppHost.next(launch(), WelcomeActivity.class);
        assertFalse(DataHolder.connected);
        assertEquals("O'Neil", DataHolder.name);

        AppHost.server.setDown(18081, false);
        AppHost.server.setDown(18082, false);
        AppHost.next(launch(), WelcomeActivity.class);
        OptionsActivity options = AppHost.open(OptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        android.widget.CheckBox mail = options.findViewById(R.id.checkbox_mail);
        AppHost.waitUntil(() -> ((android.widget.CheckBox) options.findViewById(R.id.checkbox_fcm)).isChecked() && mail.isEnabled());
        mail.performClick();
        AppHost.waitUntil(() -> AppHost.asked("/set-options?"));
        AppHost.server.setDown(18081, true);
        AppHost.server.setDown(18082, true);
        DataHolder.history.clear(); // the app starts anew, with no screen to go back to
        AppHost.next(launch(), WelcomeActivity.class);
        assertFalse(DataHolder.connected);
        assertEquals("O'Neil", DataHolder.name);
    }

    @Test
    public void homeFetchesNewsAndInfosOverCutCaches() throws Exception {
        WelcomeActivity first = home();
        CatalogScreensTest.cut("jsons-" + DataHolder.locale, "news");
        CatalogScreensTest.cut("jsons-" + DataHolder.locale, "infos");
        WelcomeActivity home = loaded(AppHost.open(WelcomeActivity.class, new Intent(first, WelcomeActivity.class)));
        android.support.v4.view.ViewPager pager = home.findViewById(R.id.pager);
        AppHost.waitUntil(() -> pager.getAdapter().getCount() == 4);
    }
}
