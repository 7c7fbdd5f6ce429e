/*
 * Robolectric tests that reach screens the way a player does: from menu icons, a game's sheet, a
 * game room or a table, through AppHost's server, sign-in and waiting. Setup starts each test from
 * AppHost's reset with DataHolder.working cleared, calls AppHost.sounds, and signs in PLAYER,
 * keeping the home screen for menu taps. Tests set server state beforehand with AppHost.call, as
 * PLAYER or FRIEND: creating and joining games, or unarchiving a DiXe. They then check the screens
 * reached, the requests recorded, and the server's JSON.
 */
package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens the first commit names under other names, each opened from its caller. */
@RunWith(RobolectricTestRunner.class)
public class JoinedScreensTest {
    /**
     * The second account, which joins the versus game created by PLAYER.
     */
    static final String FRIEND = "friend@dixes.test";
    /**
     * The screen signIn returns, whose menu icons tap looks for.
     */
    WelcomeActivity home;

    @Before
    public void setUp() {
        AppHost.reset();
        // A static flag that outlives a test, so it is cleared here; the versus test waits for it
        // to be false between scans.
        DataHolder.working = false;
        AppHost.sounds();
        home = AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the menu icon (the views are made in code, with no id) that shows this drawable. */
    static void tap(Activity a, int drawable) {
        // Drawables loaded from the same resource share one ConstantState, so comparing by
        // identity finds the icon without an id.
        Drawable.ConstantState look = ContextCompat.getDrawable(a, drawable).getConstantState();
        ViewGroup root = a.findViewById(R.id.rootContainer);
        View[] icon = new View[1];
        AppHost.waitUntil(() -> {
            for (int i = 0; i < root.getChildCount(); i++) {
                View v = root.getChildAt(i);
                // Only visible ImageViews with a drawable are checked; if several match, the last
                // one in the container wins.
                if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null && ((ImageView) v).getDrawable().getConstantState() == look)
                    icon[0] = v;
            }
            return icon[0] != null;
        });
        icon[0].performClick();
        // Advances the main looper two seconds, so delayed work started by the tap, such as
        // opening a menu or a screen, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void puxeRulesButtonShowsPuxeRules() throws Exception {
        // Creates a free two-player game of 4000003 with four DiXes each; its key opens the table.
        String key = AppHost.call(AppHost.PLAYER, "/create-game?type=free&id=4000003&nbPlayers=2&nbDixes=4").getString("key");
        GamePuxeActivity table = AppHost.open(GamePuxeActivity.class, intent(GamePuxeActivity.class).putExtra("gameKey", key));
        table.findViewById(R.id.button_rules).performClick();
        RulesActivity rules = AppHost.next(table, RulesActivity.class);
        AppHost.waitUntil(() -> text(rules, R.id.textView_Label).equals("Puxe"));
        assertEquals("Each player takes 4 DiXe(s) and rolls in turn.", text(rules, R.id.textView_Rule));
        assertEquals("Choose your DiXes.", text(rules, R.id.textView_RulePrepare));
        // The rules screen loads its text from the server by the game's id.
        assertTrue(AppHost.asked("/rule-id?id=4000003"));
    }

    @Test
    public void addDixeMenuScansUnownedDixeWithItsSecretIntoPlayersDixes() throws Exception {
        tap(home, R.drawable.icone_home);
        tap(home, R.drawable.icon_add);
        SecureActivity secure = AppHost.next(home, SecureActivity.class);
        // The add icon opens the secure screen in its manual add mode.
        assertEquals("manually", secure.getIntent().getStringExtra("add"));
        LinearLayout toSecure = secure.findViewById(R.id.linearLayout_Figures);
        AppHost.waitUntil(() -> toSecure.getChildCount() > 0);
        // A wrong secret proves nothing: the DiXe stays nobody's.
        secure.onNewIntent(AppHost.nfcTag("04A1B2C3D4E600", "WRONG1"));
        AppHost.waitUntil(() -> text(secure, R.id.status).equals(DataHolder.res.getString(R.string.msg_info_DiXeNotOwned)));
        // Asked of the server directly: after the wrong secret the DiXe still has no owner.
        assertFalse(AppHost.call(AppHost.PLAYER, "/dixes-id?id=04A1B2C3D4E600").has("ownerId"));
        // The secret its tag holds makes it the player's, and the scan secures it with a new secret.
        secure.onNewIntent(AppHost.nfcTag("04A1B2C3D4E600", "K7Q2WZ9X"));
        AppHost.waitUntil(() -> text(secure, R.id.status).equals(DataHolder.res.getString(R.string.msg_info_DiXeSecured)));
        assertTrue(AppHost.asked("/update-secret-asked?id=04A1B2C3D4E600"));
        assertTrue(AppHost.asked("/update-secret?id=04A1B2C3D4E600"));
        org.json.JSONObject dixe = AppHost.call(AppHost.PLAYER, "/dixes-id?id=04A1B2C3D4E600");
        assertEquals(AppHost.PLAYER, dixe.getString("ownerId"));
        // sync comes back as the string "true", not a boolean.
        assertEquals("true", dixe.getString("sync"));
    }

    @Test
    public void infosMenuReopensHomeWithServerInfos() {
        CollectionsActivity collections = AppHost.open(CollectionsActivity.class, intent(CollectionsActivity.class));
        // Waits until navigation history exists, so the check below shows that opening infos
        // clears it.
        AppHost.waitUntil(() -> !DataHolder.history.isEmpty());
        tap(collections, R.drawable.icone_autres);
        tap(collections, R.drawable.icone_news);
        WelcomeActivity infos = AppHost.next(collections, WelcomeActivity.class);
        assertTrue(DataHolder.history.isEmpty());
        ViewPagerCustomDuration pager = infos.findViewById(R.id.pager);
        // The infos pager is ready once its adapter holds four pages.
        AppHost.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
    }

    @Test
    public void versusStartPlaysAgainstVersusStatusUntilLost() throws Exception {
        String key = AppHost.call(AppHost.PLAYER, "/create-game?type=3&id=4000006&nbPlayers=2&nbDixes=1").getString("key");
        GameInit2Activity room = AppHost.open(GameInit2Activity.class, intent(GameInit2Activity.class).putExtra("gameId", "4000006")
                .putExtra("nbPlayers", "2").putExtra("creator", "true").putExtra("gameKey", key));
        // The room's service is run explicitly so that it can see the friend join.
        AppHost.runService(room, GameInit2Service.class);
        AppHost.call(FRIEND, "/join-game?key=" + key);
        TableRow names = room.findViewById(R.id.TableRow02);
        // Both players' names appear once the friend has joined.
        AppHost.waitUntil(() -> names.getChildCount() == 2);
        room.findViewById(R.id.button_start).performClick();
        GamePuzzleVersusActivity versus = AppHost.next(room, GamePuzzleVersusActivity.class);
        assertEquals("4000006", versus.getIntent().getStringExtra("gameId"));
        AppHost.runService(versus, GamePuzzleVersusService.class);
        AppHost.waitUntil(() -> AppHost.asked("/game-puzzle-status?gameKey=" + key + "&type=versus"));
        // Five scans of a DiXe that is not in the puzzle lose the game; the status poll ends the screen.
        for (int i = 1; i <= 5; i++) {
            versus.onNewIntent(AppHost.nfcTag("04A1B2C3D4E5FA", ""));
            // The lambda needs an effectively final copy of i.
            int n = i;
            // Each scan is complete once no work is pending and exactly n DiXe answers have been
            // sent for this game.
            AppHost.waitUntil(() -> !DataHolder.working && AppHost.server.requests().stream().filter(r -> r.startsWith("/puzzle-response?key=" + key + "&type=dixe")).count() == n);
        }
        // After the fifth wrong DiXe, the status poll shows the game's end.
        AppHost.waitUntil(() -> text(versus, R.id.textView_end).equals(DataHolder.res.getString(R.string.msg_games_gameEnd)));
    }

    @Test
    public void gardenPlayOpensGardenSetup() {
        GameActivity sheet = AppHost.open(GameActivity.class, intent(GameActivity.class).putExtra("gameId", "4000010"));
        AppHost.waitUntil(() -> sheet.findViewById(R.id.button_play).hasOnClickListeners());
        sheet.findViewById(R.id.button_play).performClick();
        GameInitOnCardActivity garden = AppHost.next(sheet, GameInitOnCardActivity.class);
        assertEquals("4000010", garden.getIntent().getStringExtra("gameId"));
        // The setup screen for game 4000010 asks for help and decks using game id 4000009.
        AppHost.waitUntil(() -> AppHost.asked("/get-help?gameId=4000009") && AppHost.asked("/get-decks?id=4000009"));
        garden.findViewById(R.id.button_create).performClick();
        AppHost.next(garden, GameDeckActivity.class);
    }

    @Test
    public void rollDeckButtonEditsAndSavesDefaultDeck() throws Exception {
        // Roll's rule is at least ten DiXes: the player brings his archived one back to have ten.
        AppHost.call(AppHost.PLAYER, "/unarchive-dixe?&id=04A1B2C3D4E5F8");
        GameActivity sheet = AppHost.open(GameActivity.class, intent(GameActivity.class).putExtra("gameId", "4000008"));
        AppHost.waitUntil(() -> sheet.findViewById(R.id.button_deck).isShown());
        sheet.findViewById(R.id.button_deck).performClick();
        EditDeckActivity edit = AppHost.next(sheet, EditDeckActivity.class);
        assertEquals("default", edit.getIntent().getStringExtra("deckname"));
        LinearLayout figures = edit.findViewById(R.id.linearLayout_Figures);
        // Ready once ten figures are listed and the first figure's picture has its click listener.
        AppHost.waitUntil(() -> figures.getChildCount() == 10 && ((ViewGroup) ((ViewGroup) figures.getChildAt(0)).getChildAt(0)).getChildAt(0).hasOnClickListeners());
        assertTrue(AppHost.asked("/get-deck?id=4000008&deckname=default"));
        // An empty deck breaks the game's rule: nothing is sent.
        edit.findViewById(R.id.button_validate).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(AppHost.dialogMessage().startsWith(DataHolder.res.getString(R.string.msg_info_gameRules1)));
        assertFalse(AppHost.asked("/update-deck"));
        // Tap each figure, then its DiXe, and add it.
        for (int i = 0; i < 10; i++) {
            ViewGroup figure = (ViewGroup) figures.getChildAt(i);
            ((ViewGroup) figure.getChildAt(0)).getChildAt(0).performClick();
            ViewGroup itsDixes = (ViewGroup) ((ViewGroup) figure.getChildAt(1)).getChildAt(0);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            itsDixes.getChildAt(0).performClick();
            // Comparing with the dialog shown before detects the new one, whose neutral button
            // adds the DiXe.
            AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        edit.findViewById(R.id.button_validate).performClick();
        AppHost.waitUntil(() -> AppHost.dialogMessage().equals(DataHolder.res.getString(R.string.msg_info_modifiedDeck)));
        // The saved deck is sent under the name default for game 4000008.
        assertTrue(AppHost.asked("/update-deck?name=default&game=4000008&dixes=04A1B2C3D4E5"));
    }
}
