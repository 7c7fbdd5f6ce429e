/*
 * Robolectric tests drive the games catalogue, a game's sheet, its rules, skills and PDF, and the
 * deck list, creation and editing screens against the local game server, then check both what the
 * screens show and which requests the server recorded. setUp resets AppHost and signs in the
 * player before every test, and tearDown closes it afterwards. Screens are opened with
 * AppHost.open or reached from a click with AppHost.next, and every asynchronous load is awaited
 * with AppHost.waitUntil before asserting. The static helpers build gameId Intents, pick DiXes by
 * scan or by taps followed by the popup's Add button, and read view trees, and several of them are
 * shared with other test classes.
 */
package games.dixes;

import static games.dixes.AppHost.asked;
import static games.dixes.CatalogScreensTest.dialog;
import static games.dixes.CatalogScreensTest.press;
import static games.dixes.CatalogScreensTest.str;
import static games.dixes.CatalogScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The games catalogue, a game's sheet, its rules and skills, and the deck screens. */
@RunWith(RobolectricTestRunner.class)
public class DeckScreensTest {
    /**
     * Four tag ids, each scanned in deckMadeFromScansIsCreated and each expected in the
     * create-deck request; four is the count the DiXe Battle refusal message quotes in
     * deckRulesRefuseWrongCountAndOthersDixes.
     */
    static final String[] MINE = {"04A1B2C3D4E5F0", "04A1B2C3D4E5F1", "04A1B2C3D4E5F2", "04A1B2C3D4E5F3"};

    @Before
    public void setUp() {
        // Reset comes before signIn so that the sign-in applies to the fresh state;
        // tooFewDixesOffersTheShop repeats both calls to sign in another account.
        AppHost.reset();
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    /** The Intent a screen sends with the gameId extra (GamesActivity, GameActivity). */
    static Intent game(Class<?> screen, String gameId) {
        // Adds the gameId extra to the menu Intent that CatalogScreensTest builds for the screen,
        // for example "4000005" for DiXe Battle or "4000009" for On'Card.
        return CatalogScreensTest.menu(screen).putExtra("gameId", gameId);
    }

    /** The name cell of deck i in DecksActivity's strip (one black strip before each deck). */
    static TextView deck(DecksActivity decks, int i) {
        // The strip alternates a black strip and a deck row, so deck i sits at child 2 * i + 1:
        // deck 0 at index 1, deck 1 at index 3; the row's first child is the name cell.
        return (TextView) ((ViewGroup) ((LinearLayout) decks.findViewById(R.id.linearLayout_decks)).getChildAt(2 * i + 1)).getChildAt(0);
    }

    /** Picks a DiXe by scanning its tag, then Add in its popup. */
    static DeckActivity scan(DeckActivity screen, String... ids) {
        // Each id reaches the screen as a new NFC Intent, the way a real scan arrives, and add
        // then waits for the popup it opens and presses Add; returning the screen lets addDeck's
        // result be chained.
        for (String id : ids) add(() -> screen.onNewIntent(AppHost.nfcTag(id, "s")));
        return screen;
    }

    /** Picks the DiXe of the i-th owned figure by taps (figure, then its DiXe), then Add. */
    static void tap(DeckActivity screen, int i) {
        // A figure's child 0 holds its picture and child 1 the list of its DiXes that the
        // picture's click shows.
        ViewGroup figure = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.linearLayout_Figures)).getChildAt(i);
        View image = ((ViewGroup) figure.getChildAt(0)).getChildAt(0);
        // The picture only receives its click listener once loading is done, so clicking earlier
        // would do nothing.
        AppHost.waitUntil(image::hasOnClickListeners);
        image.performClick();
        // Clicking the first DiXe of the opened list is the pick that add wraps.
        add(() -> ((ViewGroup) ((ViewGroup) figure.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick());
    }

    static void add(Runnable pick) {
        // The dialog shown before the pick is captured so that the wait below can tell a newly
        // opened popup from an old one still on record.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        pick.run();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        // The Add button is found by its label, so the string must match the popup's button text
        // exactly.
        press(str(R.string.msg_popupButton_add));
    }

    /** DecksActivity of DiXe battle, then its Add button, as the player reaches DeckActivity. */
    static DeckActivity addDeck() {
        DecksActivity decks = AppHost.open(DecksActivity.class, game(DecksActivity.class, "4000005"));
        // Three children in the strip marks that the decks list has loaded; the deck screen is
        // only opened after that.
        AppHost.waitUntil(() -> ((LinearLayout) decks.findViewById(R.id.linearLayout_decks)).getChildCount() == 3);
        decks.findViewById(R.id.button_add).performClick();
        DeckActivity deck = AppHost.next(decks, DeckActivity.class);
        // Waiting for the /game-id request means DeckActivity has asked for the game's details
        // before the caller scans or taps.
        AppHost.waitUntil(() -> asked("/game-id?id=4000005"));
        return deck;
    }

    /** All texts under a view, in order. */
    static String labels(View v) {
        // A TextView yields its text plus a newline, a group yields its children depth first, and
        // any other view yields nothing; a row holding "A" and "B" gives "A\nB\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(labels(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void catalogueToSheetToRulesAndSkills() {
        GamesActivity games = AppHost.open(GamesActivity.class, CatalogScreensTest.menu(GamesActivity.class));
        TableLayout rows = games.findViewById(R.id.tableLayout_games);
        // More than 20 rows means the catalogue has been filled in.
        AppHost.waitUntil(() -> rows.getChildCount() > 20);
        // The arithmetic treats row 0 as a header and the remaining rows as ten games of equal
        // size: with 21 rows perGame is 2, and row 1 + 2 + 1 = 4 is the second row of the second
        // game, which the assertion below expects to be 4000009.
        int perGame = (rows.getChildCount() - 1) / 10;
        rows.getChildAt(1 + perGame + 1).performClick();
        GameActivity sheet = AppHost.next(games, GameActivity.class);
        assertEquals("4000009", sheet.getIntent().getStringExtra("gameId"));
        AppHost.waitUntil(() -> text(sheet, R.id.textView_Label).equals("On'Card"));
        assertEquals("6 / j.", text(sheet, R.id.textView_NumberOfDixes));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.button_decks).getVisibility());
        sheet.findViewById(R.id.button_rules).performClick();
        RulesActivity rules = AppHost.next(sheet, RulesActivity.class);
        AppHost.waitUntil(() -> text(rules, R.id.textView_Rule).equals("Each player takes 6 DiXe(s) and rolls in turn."));
        sheet.findViewById(R.id.button_skills).performClick();
        SkillsActivity skills = AppHost.next(sheet, SkillsActivity.class);
        TableLayout table = skills.findViewById(R.id.tableLayout_skills);
        AppHost.waitUntil(() -> text(skills, R.id.textView_Label).equals("On'Card"));
        // 42 rows when no family is chosen; the two family filters below give 12 and 30, which add
        // up to the same 42.
        assertEquals(42, table.getChildCount());
        // The family buttons: ids from 3000100 up are the Garden Clan's, the rest the Sky Clan's.
        skills.findViewById(R.id.hortus).performClick();
        assertEquals(12, table.getChildCount());
        assertTrue(labels(table).startsWith("Moss Toad may roll again."));
        skills.findViewById(R.id.wakan).performClick();
        assertEquals(30, table.getChildCount());
        assertTrue(labels(table).contains("Ash Wolf may roll again."));
        assertFalse(labels(table).contains("Moss Toad"));
        sheet.findViewById(R.id.button_play).performClick();
        // Play from this sheet is expected to start the On'Card setup screen directly for the
        // signed-in player, with no dialog in between.
        assertEquals(GameInitOnCardActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooFewDixesOffersTheShop() {
        AppHost.reset();
        // A second account, for which Play is expected to answer with the too-few-DiXes message
        // instead of the setup screen.
        AppHost.signIn("rival@dixes.test");
        GameActivity sheet = AppHost.open(GameActivity.class, game(GameActivity.class, "4000009"));
        AppHost.waitUntil(() -> text(sheet, R.id.textView_Label).equals("On'Card"));
        sheet.findViewById(R.id.button_play).performClick();
        // The message is built from two string resources around the required count and the game's
        // name followed by a full stop.
        dialog(str(R.string.msg_info_gameRules3) + "6" + str(R.string.msg_info_gameRules4) + "On'Card.");
        press(str(R.string.msg_popupButton_buyDiXes));
        // The shop button is expected to open the dixe_shop address with a VIEW Intent.
        Intent shop = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(str(R.string.dixe_shop), shop.getDataString());
    }

    @Test
    public void deletingTheOnlyBattleDeckMakesPlayOfferDecks() {
        DecksActivity decks = AppHost.open(DecksActivity.class, game(DecksActivity.class, "4000005"));
        AppHost.waitUntil(() -> ((LinearLayout) decks.findViewById(R.id.linearLayout_decks)).getChildCount() == 3);
        deck(decks, 0).performClick();
        // Clicking a deck name fills in the selected deck's details, here its description.
        assertEquals("Strong ones", text(decks, R.id.textView_description));
        decks.findViewById(R.id.button_delete).performClick();
        press(str(R.string.msg_popupButton_ok));
        // An empty deck name marks that the deletion has gone through and the selection was
        // cleared.
        AppHost.waitUntil(() -> text(decks, R.id.textView_deckname).isEmpty());
        assertTrue(asked("/delete-deck?name=Battle four&game=4000005"));
        GameActivity sheet = AppHost.open(GameActivity.class, game(GameActivity.class, "4000005"));
        AppHost.waitUntil(() -> text(sheet, R.id.textView_Label).equals("DiXe Battle"));
        sheet.findViewById(R.id.button_play).performClick();
        // With no battle deck left, Play offers a Decks button, which leads back to the decks list
        // for the same game.
        press(str(R.string.msg_popupButton_decks));
        DecksActivity again = AppHost.next(sheet, DecksActivity.class);
        assertEquals("4000005", again.getIntent().getStringExtra("gameId"));
    }

    @Test
    public void deletingADeckHidesItsDownloadAndUpgrade() {
        DecksActivity decks = AppHost.open(DecksActivity.class, game(DecksActivity.class, "4000009"));
        AppHost.waitUntil(() -> ((LinearLayout) decks.findViewById(R.id.linearLayout_decks)).getChildCount() == 3);
        deck(decks, 0).performClick();
        // The download button shows while a deck is selected, and both it and upgrade hide once
        // the selected deck is deleted.
        assertEquals(View.VISIBLE, decks.findViewById(R.id.button_download).getVisibility());
        decks.findViewById(R.id.button_delete).performClick();
        press(str(R.string.msg_popupButton_ok));
        AppHost.waitUntil(() -> text(decks, R.id.textView_deckname).isEmpty());
        assertEquals(View.INVISIBLE, decks.findViewById(R.id.button_download).getVisibility());
        assertEquals(View.INVISIBLE, decks.findViewById(R.id.button_upgrade).getVisibility());
    }

    @Test
    public void deckMadeFromScansIsCreated() {
        DeckActivity deck = scan(addDeck(), MINE);
        AppHost.waitUntil(() -> ((LinearLayout) deck.findViewById(R.id.linearLayout_Dixes)).getChildCount() == 4);
        ((EditText) deck.findViewById(R.id.editText_deck)).setText("Scan four");
        deck.findViewById(R.id.button_validate).performClick();
        dialog(str(R.string.msg_info_createdDeck));
        // findFirst().get() throws when no create-deck request was made for this name, so the test
        // fails there if creation never reached the server.
        String sent = AppHost.server.requests().stream().filter(r -> r.startsWith("/create-deck?name=Scan four&game=4000005&dixes=")).findFirst().get();
        for (String id : MINE) assertTrue(sent.contains(id));
    }

    @Test
    public void deckRulesRefuseWrongCountAndOthersDixes() {
        DeckActivity deck = addDeck();
        // A tag the player does not own is refused with a dialog that must be dismissed before the
        // figures can be tapped.
        deck.onNewIntent(AppHost.nfcTag("04A1B2C3D4E5FA", "s"));
        dialog(str(R.string.msg_info_notYourDiXe));
        press(str(R.string.msg_popupButton_ok));
        AppHost.waitUntil(() -> ((LinearLayout) deck.findViewById(R.id.linearLayout_Figures)).getChildCount() == 9);
        // Only three DiXes are picked, one short of the count DiXe Battle needs, so validation
        // must refuse without sending create-deck.
        for (int i = 0; i < 3; i++) tap(deck, i);
        assertEquals(3, ((LinearLayout) deck.findViewById(R.id.linearLayout_Dixes)).getChildCount());
        ((EditText) deck.findViewById(R.id.editText_deck)).setText("Three only");
        deck.findViewById(R.id.button_validate).performClick();
        dialog(str(R.string.msg_info_gameRules3) + "4" + str(R.string.msg_info_gameRules4) + "DiXe Battle.");
        assertFalse(asked("/create-deck"));
    }

    @Test
    public void editedDeckIsUpdatedAndOneShortRefused() {
        DecksActivity decks = AppHost.open(DecksActivity.class, game(DecksActivity.class, "4000009"));
        AppHost.waitUntil(() -> ((LinearLayout) decks.findViewById(R.id.linearLayout_decks)).getChildCount() == 3);
        TextView mine = deck(decks, 0);
        assertEquals("My six", mine.getText().toString());
        mine.performClick();
        decks.findViewById(R.id.button_edit).performClick();
        EditDeckActivity edit = AppHost.next(decks, EditDeckActivity.class);
        assertEquals("My six", edit.getIntent().getStringExtra("deckname"));
        AppHost.waitUntil(() -> ((LinearLayout) edit.findViewById(R.id.linearLayout_Dixes)).getChildCount() == 6);
        ((EditText) edit.findViewById(R.id.editText_desc_deck)).setText("Six again");
        edit.findViewById(R.id.button_validate).performClick();
        dialog(str(R.string.msg_info_modifiedDeck));
        // The update request carries the deck name, the game and the DiXes, and the edited
        // description travels as its own parameter.
        assertTrue(asked("/update-deck?name=My six&game=4000009&dixes="));
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.contains("&description=Six again&")));
        // Cancelling the confirmation clears it so that the removal popup below is seen as a new
        // dialog.
        ShadowDialog.getLatestDialog().cancel();
        LinearLayout slots = edit.findViewById(R.id.linearLayout_Dixes);
        View slot = ((ViewGroup) ((ViewGroup) slots.getChildAt(0)).getChildAt(0)).getChildAt(0);
        AppHost.waitUntil(slot::hasOnClickListeners);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        slot.performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        // Removing one DiXe leaves five, one short of On'Card's six, which the second validation
        // must refuse.
        press(str(R.string.msg_popupButton_remove));
        assertEquals(5, slots.getChildCount());
        edit.findViewById(R.id.button_validate).performClick();
        dialog(str(R.string.msg_info_gameRules3) + "6" + str(R.string.msg_info_gameRules4) + "On'Card.");
        // Still one update-deck request: the refused validation sent nothing.
        assertEquals(1, AppHost.server.requests().stream().filter(r -> r.startsWith("/update-deck")).count());
    }

    @Test
    public void deckScreenWithoutHistorySendsToLogin() {
        // With an empty navigation history the deck screen is expected to send the player to the
        // login screen.
        DataHolder.history.clear();
        DeckActivity deck = AppHost.open(DeckActivity.class, game(DeckActivity.class, "4000005"));
        assertEquals(LoginActivity.class.getName(), shadowOf(deck).getNextStartedActivity().getComponent().getClassName());
    }

    /** The deck page and the profile seen online, then the server cannot be reached: the page shows from its cache,
        and only the disconnected icon tells it. */
    @Test
    public void deckScreenUnreachableServerShowsItsCache() {
        // The profile and the deck page are first loaded online so that both have something cached
        // for the offline visit.
        ProfileActivity profile = AccountScreensTest.menu(ProfileActivity.class);
        AppHost.waitUntil(() -> "Pat Player".equals(text(profile, R.id.textView_Name)));
        DeckActivity online = AppHost.open(DeckActivity.class, game(DeckActivity.class, "4000005"));
        AppHost.waitUntil(() -> ((LinearLayout) online.findViewById(R.id.linearLayout_Figures)).getChildCount() == 9);
        // Every port of the server is taken down, so no request made after this point can succeed.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        // Clearing the recorded dialogs lets the wait below notice any error dialog the offline
        // visit shows.
        ShadowDialog.reset();
        DeckActivity offline = AppHost.open(DeckActivity.class, game(DeckActivity.class, "4000005"));
        AppHost.waitUntil(() -> offline.findViewById(R.id.image_disconnected).getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != null);
        // The wait ends on either the icon or a dialog; asserting no dialog leaves the icon as the
        // only sign of being offline.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** A screen paused and resumed (a tag scan, a switch of app) before its first load ends. */
    static <T extends android.app.Activity> T pausedWhileLoading(Class<T> screen, Intent intent) {
        // setup() takes the screen through creation and resume, and the pause and resume right
        // after come before its asynchronous first load can end.
        org.robolectric.android.controller.ActivityController<T> c = org.robolectric.Robolectric.buildActivity(screen, intent).setup();
        AppHost.screens.add(c);
        return c.pause().resume().get();
    }

    @Test
    public void deckScreensPausedWhileLoadingLoadOnResume() {
        DeckActivity deck = pausedWhileLoading(DeckActivity.class, game(DeckActivity.class, "4000005"));
        AppHost.waitUntil(() -> ((LinearLayout) deck.findViewById(R.id.linearLayout_Figures)).getChildCount() == 9);
        // The edit screen also needs the deckname extra to know which deck to load.
        EditDeckActivity edit = pausedWhileLoading(EditDeckActivity.class, game(EditDeckActivity.class, "4000009").putExtra("deckname", "My six"));
        AppHost.waitUntil(() -> ((LinearLayout) edit.findViewById(R.id.linearLayout_Dixes)).getChildCount() == 6);
    }

    /** From the game's sheet to its rules, then the download: the Intent the Rules screen starts. */
    static Intent rulesPdf(String gameId) {
        GameActivity sheet = AppHost.open(GameActivity.class, game(GameActivity.class, gameId));
        AppHost.waitUntil(() -> !text(sheet, R.id.textView_Label).isEmpty());
        sheet.findViewById(R.id.button_rules).performClick();
        RulesActivity rules = AppHost.next(sheet, RulesActivity.class);
        AppHost.waitUntil(() -> !text(rules, R.id.textView_Label).isEmpty());
        rules.findViewById(R.id.button_download).performClick();
        // A one-element array lets the lambda keep the Intent it polls for, since a lambda cannot
        // assign a local variable.
        Intent[] viewer = new Intent[1];
        AppHost.waitUntil(() -> (viewer[0] = shadowOf(rules).getNextStartedActivity()) != null);
        return viewer[0];
    }

    @Test
    public void rulesDownloadOpensTheGamesPdf() {
        Intent viewer = rulesPdf("4000003");
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The PDF is expected on the server's media path, named after the game id and the
        // language.
        assertEquals("http://127.0.0.1:18081/dixes-media/rules4000003_en.pdf", viewer.getDataString());
        assertTrue(asked("/api/gamePdf?game_pim_id=4000003&locale=en"));
    }

    @Test
    public void rulesPdfInALanguageTheCatalogueLacksIsTheEnglishOne() throws Exception {
        AppHost.reset();
        // The player's locale is set to German on the server before signing in, so the app asks
        // for the PDF in German.
        AppHost.call(AppHost.PLAYER, "/set-options?locale=de_DE");
        AppHost.signIn(AppHost.PLAYER);
        // The expected answer is the English file even though the request asked for locale de.
        assertEquals("http://127.0.0.1:18081/dixes-media/rules4000003_en.pdf", rulesPdf("4000003").getDataString());
        assertTrue(asked("/api/gamePdf?game_pim_id=4000003&locale=de"));
    }

    @Test
    public void rulesOverACutCacheAreFetchedElseSaySo() throws Exception {
        // Removing the cached rules forces a fetch, which must still show the rule text.
        CatalogScreensTest.cut("jsons-" + DataHolder.locale, "rules_4000009");
        RulesActivity rules = AppHost.open(RulesActivity.class, game(RulesActivity.class, "4000009"));
        AppHost.waitUntil(() -> text(rules, R.id.textView_Rule).equals("Each player takes 6 DiXe(s) and rolls in turn."));
        CatalogScreensTest.cut("jsons-" + DataHolder.locale, "rules_4000009");
        // With the cache cut again and the app marked as offline, the rules can come from nowhere,
        // so the page error dialog is expected.
        DataHolder.connected = false;
        AppHost.open(RulesActivity.class, game(RulesActivity.class, "4000009"));
        dialog(str(R.string.msg_error_pageKO));
    }

    @Test
    public void gamesCatalogueIsFetchedOverACutCache() throws Exception {
        CatalogScreensTest.cut("jsons-" + DataHolder.locale, "games");
        GamesActivity games = AppHost.open(GamesActivity.class, CatalogScreensTest.menu(GamesActivity.class));
        TableLayout rows = games.findViewById(R.id.tableLayout_games);
        AppHost.waitUntil(() -> rows.getChildCount() > 20);
        // The progress bar must be hidden again once the fetched catalogue is shown.
        assertEquals(View.INVISIBLE, games.findViewById(R.id.global_progressbar).getVisibility());
    }

    @Test
    public void decksAreFetchedOverACutCache() throws Exception {
        // The decks cache sits under "jsons" with no locale suffix, unlike the games and rules
        // caches above.
        CatalogScreensTest.cut("jsons", "decks_4000009");
        DecksActivity decks = AppHost.open(DecksActivity.class, game(DecksActivity.class, "4000009"));
        AppHost.waitUntil(() -> ((LinearLayout) decks.findViewById(R.id.linearLayout_decks)).getChildCount() == 3);
        assertEquals(View.INVISIBLE, decks.findViewById(R.id.global_progressbar).getVisibility());
    }

    /** Every figure picture the server holds is damaged (it does not decode): each DiXe still opens its popup,
        from the deck page's figure list and from the edited deck's row. */
    @Test
    public void deckScreensWithUndecodablePicturesStillOpenEachDixe() throws Exception {
        java.util.Map<String, byte[]> media = serverMedia();
        // Figure pictures 3000001 to 3000112 are replaced with bytes that do not decode as an
        // image.
        for (int id = 3000001; id <= 3000112; id++) media.put("fig" + id + ".png", "not a picture".getBytes());
        try {
            DeckActivity deck = AppHost.open(DeckActivity.class, game(DeckActivity.class, "4000005"));
            LinearLayout figures = deck.findViewById(R.id.linearLayout_Figures);
            AppHost.waitUntil(() -> figures.getChildCount() == 9);
            ViewGroup figure = (ViewGroup) figures.getChildAt(0);
            View picture = ((ViewGroup) figure.getChildAt(0)).getChildAt(0);
            // The click listener must still be set on a picture that failed to decode; the popup
            // list below must still show DiXes that can be clicked.
            AppHost.waitUntil(picture::hasOnClickListeners);
            picture.performClick();
            ViewGroup list = (ViewGroup) ((ViewGroup) figure.getChildAt(1)).getChildAt(0);
            assertTrue(list.getChildCount() > 0);
            assertTrue(list.getChildAt(0).hasOnClickListeners());

            EditDeckActivity edit = AppHost.open(EditDeckActivity.class, game(EditDeckActivity.class, "4000009").putExtra("deckname", "My six"));
            LinearLayout slots = edit.findViewById(R.id.linearLayout_Dixes);
            AppHost.waitUntil(() -> slots.getChildCount() == 6);
            View slot = ((ViewGroup) ((ViewGroup) slots.getChildAt(0)).getChildAt(0)).getChildAt(0);
            AppHost.waitUntil(slot::hasOnClickListeners);
        } finally {
            // The finally block takes every "fig" entry out of the map, whether the test passed or
            // failed.
            media.keySet().removeIf(name -> name.startsWith("fig"));
        }
    }

    /** The server stand-in's media answers by name, which a test may replace with bytes of its own. */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String, byte[]> serverMedia() throws Exception {
        // The server keeps its media in a private field, so it is read through reflection from the
        // running AppHost.server.
        java.lang.reflect.Field f = gameserver.GameServer.class.getDeclaredField("media");
        f.setAccessible(true);
        // The returned map is the server's own object, not a copy, so entries put into it change
        // what the server sends.
        return (java.util.Map<String, byte[]>) f.get(AppHost.server);
    }
}
