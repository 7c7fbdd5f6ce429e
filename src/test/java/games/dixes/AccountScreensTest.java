/*
 * Robolectric tests that open the Account menu's screens against the game server run by AppHost
 * and check what those screens show, what they start and what they ask the server. Before each
 * test AppHost is reset and PLAYER is signed in; after each test AppHost is closed. Screens fill
 * in after server replies, so each test waits with AppHost.waitUntil on a visible result before it
 * asserts anything. Server failures are made with failEndpoint and setDown, and the cache files
 * under the app's private "jsons" directory are cut short to check that the data is fetched again.
 * Small static helpers read table cells, started intents and localized messages; some are also
 * used by other test classes.
 */
package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Account menu's screens: profile, archives, friends, search, another player, contests, exchanges. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * These account ids are passed as the accountId extra and appear in the follow requests.
     */
    static final String FRIEND = "friend@dixes.test", RIVAL = "rival@dixes.test";

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    /** The Intent a menu icon sends. */
    static <T extends Activity> T menu(Class<T> screen) {
        // No extras are added, so each screen is tested in its default mode.
        return AppHost.open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * The table's children are its rows, and each row's children are its cells. Indexes count from
     * 0, and the tests read data from row 1.
     */
    static View cell(Activity a, int table, int row, int col) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(table)).getChildAt(row)).getChildAt(col);
    }

    /**
     * The count includes row 0. For example, the follows list with data in rows 1 to 3 counts 4.
     */
    static int rows(Activity a, int table) {
        return ((ViewGroup) a.findViewById(table)).getChildCount();
    }

    static String msg(int id) {
        // The message is read through the same locale Resources the screens use, so the comparison
        // holds in any locale.
        return DataHolder.res.getString(id);
    }

    /** The screen started the other one with this extra. */
    static void assertStarted(Activity from, Class<?> screen, String key, String value) {
        // Each call takes the next intent from the shadow's queue, so two checks in a row see the
        // starts in the order they happened.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(value, started.getStringExtra(key));
    }

    @Test
    public void profileShowsPlayerAndDixesByFigureAndChangesAvatar() {
        ProfileActivity p = menu(ProfileActivity.class);
        // The name is the first field checked after the profile reply, and the remaining
        // assertions rely on it being filled.
        AppHost.waitUntil(() -> text(p.findViewById(R.id.textView_Name)).equals("Pat Player"));
        assertEquals("lvl 4", text(p.findViewById(R.id.textView_Level)));
        assertTrue(text(p.findViewById(R.id.textView_Rank)).endsWith(": 2"));
        assertTrue(text(p.findViewById(R.id.textView_NbDixes)).startsWith("9 "));
        ViewGroup figure = (ViewGroup) ((ViewGroup) p.findViewById(R.id.linearLayout_Figures)).getChildAt(0);
        // The figure row's parent holds one child per figure, 9 for this player.
        assertEquals(9, ((ViewGroup) figure.getParent()).getChildCount());
        // Figure 3000001's picture opens the list of its DiXes; a DiXe opens its sheet.
        ((ViewGroup) figure.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) ((ViewGroup) figure.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
        assertStarted(p, DixeActivity.class, "dixeId", "04A1B2C3D4E5F0");

        // The avatar is changed last, on the same screen.
        pickFigureAvatar(p);
    }

    /** Picks figure 3000001 in the avatar dialog and validates: the server is told the new avatar. */
    static void pickFigureAvatar(ProfileActivity p) {
        p.findViewById(R.id.imageView_avatar).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog avatars = ShadowAlertDialog.getLatestAlertDialog();
        // First row of level 1: the Google photo, then the figures 3000001...
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) avatars.findViewById(R.id.dialog_layout_avatars)).getChildAt(1);
        // Clicking the tile downloads the figure's picture. The test waits for the file in the
        // private "figure" directory before closing the dialog, so the picture is saved first.
        firstRow.getChildAt(1).performClick();
        File picture = new File(new ContextWrapper(p).getDir("figure", Context.MODE_PRIVATE), "3000001");
        AppHost.waitUntil(picture::exists);
        // In this dialog, the negative button is the one that saves the choice.
        avatars.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(() -> AppHost.asked("/set-avatar?avatar=dixe&type=figure&id=3000001&url=fig3000001.png " + AppHost.PLAYER));
    }

    @Test
    public void profileServerKoShowsCachedPageElseLeaves() {
        // With /account-id failing and nothing cached yet, the screen can only show the page error
        // dialog.
        AppHost.server.failEndpoint("/account-id");
        ProfileActivity first = menu(ProfileActivity.class);
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(msg(R.string.msg_error_pageKO), AppHost.dialogMessage());

        // One successful load now fills the profile cache that the third screen falls back on.
        AppHost.server.failEndpoint("/account-id", false);
        ProfileActivity cached = menu(ProfileActivity.class);
        AppHost.waitUntil(() -> text(cached.findViewById(R.id.textView_Name)).equals("Pat Player"));
        AppHost.server.failEndpoint("/account-id");
        // This clears the earlier dialog, so the check below sees only what the offline screen
        // opened.
        ShadowAlertDialog.reset();
        ProfileActivity offline = menu(ProfileActivity.class);
        AppHost.waitUntil(() -> offline.findViewById(R.id.image_disconnected).getVisibility() == View.VISIBLE);
        assertEquals("Pat Player", text(offline.findViewById(R.id.textView_Name)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void archivesListAndRestore() {
        ProfileActivity p = menu(ProfileActivity.class);
        p.findViewById(R.id.button_archives).performClick();
        // Pressing archives starts ArchivesActivity, which is opened here.
        ArchivesActivity a = AppHost.next(p, ArchivesActivity.class);
        // Rows past row 0 show that the archive list has loaded.
        AppHost.waitUntil(() -> rows(a, R.id.tableLayout_archived) > 1);
        assertEquals("2024-04-11", text(cell(a, R.id.tableLayout_archived, 1, 1)));
        cell(a, R.id.tableLayout_archived, 1, 0).performClick();
        assertStarted(a, DixeActivity.class, "dixeId", "04A1B2C3D4E5F8");
        // The restore control sits two layouts deep inside the row's third cell.
        View restore = ((ViewGroup) ((ViewGroup) cell(a, R.id.tableLayout_archived, 1, 2)).getChildAt(0)).getChildAt(0);
        restore.performClick();
        assertEquals(msg(R.string.msg_question_unarchive), AppHost.dialogMessage());
        // Confirming makes the screen start a fresh ArchivesActivity, which is read next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ArchivesActivity after = AppHost.next(a, ArchivesActivity.class);
        assertTrue(AppHost.asked("/unarchive-dixe?&id=04A1B2C3D4E5F8 "));
        // After the restore only row 0 is left.
        AppHost.waitUntil(() -> rows(after, R.id.tableLayout_archived) == 1);
    }

    /** A cache file cut short (the phone died while writing it) is fetched again. */
    static void cutCache(String name) throws Exception {
        // This overwrites the screen's cache file, named after its list, in the app's private
        // "jsons" directory.
        try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getDir("jsons", Context.MODE_PRIVATE), name))) {
            // The JSON is cut off mid-key, so it cannot be parsed.
            w.write("{\"result\":\"ok\",\"dix");
        }
    }

    @Test
    public void archivesAndExchangesLoadPastACutCache() throws Exception {
        cutCache("archives");
        ArchivesActivity a = menu(ArchivesActivity.class);
        AppHost.waitUntil(() -> rows(a, R.id.tableLayout_archived) > 1);
        cutCache("exchanged");
        ExchangedActivity e = menu(ExchangedActivity.class);
        // This is the same row count a normal load gives.
        AppHost.waitUntil(() -> rows(e, R.id.tableLayout_exchange) == 5);
    }

    @Test
    public void gamerShowsPlayerAndFollowsUnfollows() {
        // The accountId extra picks the player to show.
        GamerActivity g = AppHost.open(GamerActivity.class, new Intent(RuntimeEnvironment.getApplication(), GamerActivity.class).putExtra("accountId", RIVAL));
        View follow = g.findViewById(R.id.imageView_not_followed), unfollow = g.findViewById(R.id.imageView_followed);
        AppHost.waitUntil(() -> text(g.findViewById(R.id.textView_Name)).equals("Rory Rival"));
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("2", text(g.findViewById(R.id.textView_Level)));
        follow.performClick();
        // Following sends the add request and then swaps which of the two icons is visible;
        // unfollowing does the reverse.
        AppHost.waitUntil(() -> AppHost.asked("/follow-id/add?followed=" + RIVAL));
        assertEquals(View.VISIBLE, unfollow.getVisibility());
        unfollow.performClick();
        AppHost.waitUntil(() -> AppHost.asked("/follow-id/delete?followed=" + RIVAL));
        assertEquals(View.VISIBLE, follow.getVisibility());
    }

    @Test
    public void followsListOpensFriend() {
        FollowsActivity f = menu(FollowsActivity.class);
        AppHost.waitUntil(() -> rows(f, R.id.tableLayout_players) == 4);
        assertEquals("Fran Friend", text(cell(f, R.id.tableLayout_players, 1, 0)));
        assertEquals("1", text(cell(f, R.id.tableLayout_players, 2, 0)));
        ((ViewGroup) f.findViewById(R.id.tableLayout_players)).getChildAt(2).performClick();
        // Row 2 is the second player listed, FRIEND.
        assertStarted(f, GamerActivity.class, "accountId", FRIEND);
    }

    @Test
    public void followsAreFetchedOverACutCache() throws Exception {
        CatalogScreensTest.cut("jsons", "follows");
        FollowsActivity f = menu(FollowsActivity.class);
        AppHost.waitUntil(() -> rows(f, R.id.tableLayout_players) == 4);
    }

    @Test
    public void searchByMailOpensPlayerAndChecksFields() {
        FollowsActivity f = menu(FollowsActivity.class);
        AppHost.waitUntil(() -> rows(f, R.id.tableLayout_players) == 4);
        f.findViewById(R.id.button_search).performClick();
        SearchActivity s = AppHost.next(f, SearchActivity.class);
        EditText mail = s.findViewById(R.id.editText_mail);

        mail.setText("a b");
        s.findViewById(R.id.button_search).performClick();
        AppHost.waitUntil(() -> text(s.findViewById(R.id.textView_alert)).equals(msg(R.string.msg_info_problemSearchMail)));
        // The space makes the mail invalid, so the screen warns and no search reaches the server.
        assertFalse(AppHost.asked("/search"));

        mail.setText("nobody");
        s.findViewById(R.id.button_search).performClick();
        // With no match, row 0 holds the no-result message and no player rows follow.
        AppHost.waitUntil(() -> rows(s, R.id.tableLayout_players) == 1 && text(cell(s, R.id.tableLayout_players, 0, 0)).equals(msg(R.string.msg_info_searchNoResult)));

        mail.setText("rival@");
        s.findViewById(R.id.button_search).performClick();
        AppHost.waitUntil(() -> rows(s, R.id.tableLayout_players) == 2);
        assertEquals("  Rory Rival", text(cell(s, R.id.tableLayout_players, 1, 1)));
        ((ViewGroup) s.findViewById(R.id.tableLayout_players)).getChildAt(1).performClick();
        assertStarted(s, GamerActivity.class, "accountId", RIVAL);
    }

    @Test
    public void contestsListOpensDixeAndOwner() {
        ContestsActivity c = menu(ContestsActivity.class);
        AppHost.waitUntil(() -> rows(c, R.id.tableLayout_contests) == 2);
        assertEquals("Rory Rival", text(cell(c, R.id.tableLayout_contests, 1, 1)));
        assertEquals("3", text(cell(c, R.id.tableLayout_contests, 1, 2)));
        cell(c, R.id.tableLayout_contests, 1, 0).performClick();
        assertStarted(c, DixeActivity.class, "dixeId", "04A1B2C3D4E5FF");
        cell(c, R.id.tableLayout_contests, 1, 1).performClick();
        assertStarted(c, GamerActivity.class, "accountId", RIVAL);
    }

    @Test
    public void contestsOfflineShowTheImagesCachedOnline() {
        ContestsActivity online = menu(ContestsActivity.class);
        File figure = new File(online.getDir("figures", Context.MODE_PRIVATE), "3000108");
        // Opening the list online stores figure 3000108's picture, which the offline screen then
        // reads from disk.
        AppHost.waitUntil(figure::exists);
        // With connected false the screen takes its offline path.
        DataHolder.connected = false;
        ContestsActivity offline = menu(ContestsActivity.class);
        AppHost.waitUntil(() -> rows(offline, R.id.tableLayout_contests) == 2);
        // This passes when no dialog was made or the last one is no longer showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exchangesFetchAFigureMissingBesideItsCachedDixe() throws Exception {
        File dixes = RuntimeEnvironment.getApplication().getDir("dixes", Context.MODE_PRIVATE);
        // The exchange list is fetched straight from the server as PLAYER, so the test knows the
        // ids the screen will list.
        org.json.JSONArray list = AppHost.call(AppHost.PLAYER, "/list-exchanged?locale=" + DataHolder.locale).getJSONArray("exchange");
        for (int i = 0; i < list.length(); i++)
            try (FileWriter w = new FileWriter(new File(dixes, "dixe_" + list.getJSONObject(i).getString("id")))) { w.write("{}"); }
        ExchangedActivity e = menu(ExchangedActivity.class);
        AppHost.waitUntil(() -> rows(e, R.id.tableLayout_exchange) == 5);
        // The screen must download the first entry's figure even though its DiXe was found in the
        // cache.
        File figure = new File(e.getDir("figures", Context.MODE_PRIVATE), list.getJSONObject(0).getString("figureId"));
        AppHost.waitUntil(figure::exists);
    }

    @Test
    public void exchangesListNewestFirstAndOpenOtherPlayer() {
        ExchangedActivity e = menu(ExchangedActivity.class);
        AppHost.waitUntil(() -> rows(e, R.id.tableLayout_exchange) == 5);
        assertEquals("Fran Friend", text(cell(e, R.id.tableLayout_exchange, 1, 1)));
        assertEquals("2024-05-02", text(cell(e, R.id.tableLayout_exchange, 1, 3)));
        // Row 3's other-player cell is empty, and it is the player's own archived DiXe.
        assertEquals("", text(cell(e, R.id.tableLayout_exchange, 3, 1)));
        // The player's own archived DiXe is told as archived.
        cell(e, R.id.tableLayout_exchange, 3, 2).performClick();
        assertEquals(msg(R.string.msg_info_dixeArchived), AppHost.dialogMessage());
        cell(e, R.id.tableLayout_exchange, 1, 1).performClick();
        assertStarted(e, GamerActivity.class, "accountId", FRIEND);
    }

    /** The player's avatar is a picture of another kind than the list's figures, with figure 3000001's id: no tile
        shows it, and picking figure 3000001 is a change that is saved. */
    @Test
    public void profileAvatarWithoutATileIsChangedToTheFigureOfTheSameId() throws Exception {
        // This sets the avatar on the server before the screen opens, so the profile loads it.
        AppHost.call(AppHost.PLAYER, "/set-avatar?avatar=dixe&type=dixe&id=3000001&url=fig3000001.png");
        ProfileActivity p = menu(ProfileActivity.class);
        AppHost.waitUntil(() -> text(p.findViewById(R.id.textView_Name)).equals("Pat Player"));
        pickFigureAvatar(p);
    }

    /** A profile shown from its cache stays when the server cannot be reached: only the disconnected icon tells it. */
    @Test
    public void profileUnreachableServerKeepsTheCachedPage() {
        ProfileActivity online = menu(ProfileActivity.class);
        ViewGroup figures = online.findViewById(R.id.linearLayout_Figures);
        // Every figure's picture is in its cache first, so the next screen has nothing to download.
        AppHost.waitUntil(() -> {
            // Each figure's picture must be drawn, nine in all, before the server goes away.
            if (figures.getChildCount() != 9) return false;
            for (int i = 0; i < figures.getChildCount(); i++)
                if (((ImageView) ((ViewGroup) ((ViewGroup) figures.getChildAt(i)).getChildAt(0)).getChildAt(0)).getDrawable() == null) return false;
            return true;
        });
        // Every port in GameServer.PORTS is stopped, so no request can connect.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        ShadowDialog.reset();
        ProfileActivity offline = menu(ProfileActivity.class);
        // The test waits for whichever comes first and then requires that it was the icon and not
        // a dialog.
        AppHost.waitUntil(() -> offline.findViewById(R.id.image_disconnected).getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != null);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals("Pat Player", text(offline.findViewById(R.id.textView_Name)));
    }

    @Test
    public void searchSendsThePlusOfANameAndOutlivesAFailedSearch() {
        SearchActivity s = menu(SearchActivity.class);
        EditText id = s.findViewById(R.id.editText_id);
        // The plus must reach the server unchanged, as "y+R", not as a space.
        id.setText("y+R");
        s.findViewById(R.id.button_search).performClick();
        AppHost.waitUntil(() -> rows(s, R.id.tableLayout_players) == 1);
        // On failure, the assertion message lists every request the server received.
        assertTrue(AppHost.server.requests().toString(), AppHost.asked("/search?gmail=&identifier=y+R&level="));

        // A search the server fails tells so; the next one reaches the server again.
        AppHost.server.failEndpoint("/search");
        id.setText("Rory");
        s.findViewById(R.id.button_search).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && AppHost.dialogMessage().equals(msg(R.string.msg_error_actionUnknown)));
        AppHost.server.failEndpoint("/search", false);
        // The field still holds "Rory"; this second search must reach the server again.
        s.findViewById(R.id.button_search).performClick();
        AppHost.waitUntil(() -> rows(s, R.id.tableLayout_players) == 2);
        assertEquals("  Rory Rival", text(cell(s, R.id.tableLayout_players, 1, 1)));
        // The progress bar is hidden once the search has been answered.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.global_progressbar).getVisibility());
    }
}
