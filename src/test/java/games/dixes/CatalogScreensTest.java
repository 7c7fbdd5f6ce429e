package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The catalogue screens of the menu: families, figures, collections, features, options, ranking, missions. */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {
    @Before
    public void setUp() {
        // reset must run before signIn: it signs out and clears DataHolder's account and history,
        // which would undo a sign-in made first.
        AppHost.reset();
        // Leaves LoginActivity and WelcomeActivity in AppHost.screens, with the welcome screen
        // last; screenOpenedFromHomeGetsItsTitleAfterHomeStops relies on that order.
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        // close ends screens newest first, then services, then rethrows the first RuntimeException
        // the app threw while stopping, so a crash during teardown fails the test that caused it.
        AppHost.close();
    }

    /** The Intent of a menu icon (ParentMenuActivity): the screen, no extras. */
    static Intent menu(Class<?> screen) {
        // An explicit component Intent with no extras; tests add what a screen needs, such as
        // familyId or missionId, themselves.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen has no view with that id.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String cell(ViewGroup table, int row, int col) {
        // row indexes the table's children and col that row's children, so cell(rows, 0, 1) reads
        // the second cell of the first row.
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    /** Waits for a dialog showing the message and returns it (app and support dialogs alike). */
    static Dialog dialog(String message) {
        // shown matches with contains, so the message may be only part of the dialog's text;
        // waitUntil fails after 20 seconds.
        AppHost.waitUntil(() -> shown(android.R.id.message, message));
        // This is the latest dialog at the moment the condition held; a dialog shown afterwards
        // would replace it.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog with a button of that label and clicks it. */
    static void press(String label) {
        // button1, button2 and button3 are the positive, negative and neutral buttons of an alert
        // dialog.
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3})
            if (shown(id, label)) {
                Dialog d = ShadowDialog.getLatestDialog();
                d.findViewById(id).performClick();
                // Waiting for the dismissal keeps a later dialog() or press() from matching this
                // same dialog again.
                AppHost.waitUntil(() -> !d.isShowing());
                return;
            }
        // When no button matches yet, this waits until one does, then calls press again so that
        // the loop above finds and clicks it.
        AppHost.waitUntil(() -> shown(android.R.id.button1, label) || shown(android.R.id.button2, label) || shown(android.R.id.button3, label));
        press(label);
    }

    static boolean shown(int id, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog counts as showing nothing.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(id);
        return t != null && t.getText().toString().contains(text);
    }

    static String str(int id) {
        // Expected messages come from the app's own resources, so they match whatever text the
        // screens show.
        return DataHolder.res.getString(id);
    }

    /**
     * NATIVE graphics mode is needed because the test calls snap, which draws the screen into a
     * PNG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void familyToFigureToZoom() throws Exception {
        FamiliesActivity families = AppHost.open(FamiliesActivity.class, menu(FamiliesActivity.class));
        TableLayout rows = families.findViewById(R.id.tableLayout_families);
        // Four family rows; the first row's second cell shows the count "5 / 20".
        AppHost.waitUntil(() -> rows.getChildCount() == 4);
        assertEquals("5 / 20", cell(rows, 0, 1));
        // The screen's title is its own page's (/get-page?page=7000007).
        AppHost.waitUntil(() -> text(families, R.id.textView_title).equals("Families"));
        AppHost.snap(families, "families");
        // next checks that FamilyActivity was the screen started, opens it, and pauses then stops
        // the families screen as a phone would.
        rows.getChildAt(0).performClick();
        FamilyActivity family = AppHost.next(families, FamilyActivity.class);
        LinearLayout figures = family.findViewById(R.id.linearLayout_Figures);
        // 20 children, one per figure of the first family; the second child opens "Bright Hawk".
        AppHost.waitUntil(() -> figures.getChildCount() == 20);
        assertEquals("Ada Inkwell", text(family, R.id.textView_Drawer));
        figures.getChildAt(1).performClick();
        FigureActivity figure = AppHost.next(family, FigureActivity.class);
        AppHost.waitUntil(() -> text(figure, R.id.textView_Label).equals("Bright Hawk"));
        assertEquals("Sky Clan", text(figure, R.id.textView_Family));
        figure.findViewById(R.id.imageView_image).performClick();
        ZoomActivity zoom = AppHost.next(figure, ZoomActivity.class);
        // Only the Intent's zoom image extra is checked; ZoomActivity's own views are not.
        assertEquals("app3000002.png", zoom.getIntent().getStringExtra("figureZoomImage"));
    }

    @Test
    public void collectionsToCollection() {
        CollectionsActivity collections = AppHost.open(CollectionsActivity.class, menu(CollectionsActivity.class));
        TableLayout rows = collections.findViewById(R.id.tableLayout_collections);
        // At least two rows; the last row is the one checked as "Second Wave", with 0 of 16
        // figures.
        AppHost.waitUntil(() -> rows.getChildCount() >= 2);
        ViewGroup second = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Second Wave", ((TextView) second.getChildAt(1)).getText().toString());
        assertEquals("0 / 16", ((TextView) second.getChildAt(2)).getText().toString());
        second.performClick();
        CollectionActivity collection = AppHost.next(collections, CollectionActivity.class);
        AppHost.waitUntil(() -> text(collection, R.id.textView_Collection).equals("Second Wave"));
        assertEquals("Sixteen figures that came later.", text(collection, R.id.textView_Description));
    }

    @Test
    public void featureVoteIsSent() {
        FeaturesActivity features = AppHost.open(FeaturesActivity.class, menu(FeaturesActivity.class));
        RadioGroup group = features.findViewById(R.id.radioFeatures);
        // The second button being enabled marks the loaded state; before any click the checked
        // button's id is 1.
        AppHost.waitUntil(() -> group.getChildCount() == 2 && group.getChildAt(1).isEnabled());
        assertEquals(1, group.getCheckedRadioButtonId());
        group.getChildAt(1).performClick();
        // asked matches a prefix; the request text carries the player after a space.
        AppHost.waitUntil(() -> AppHost.asked("/set-feature?feature=2 " + AppHost.PLAYER));
    }

    @Test
    public void familyShowsItsFiguresOnceWhenFocusReturns() {
        FamilyActivity family = AppHost.open(FamilyActivity.class, menu(FamilyActivity.class).putExtra("familyId", "1000001"));
        LinearLayout figures = family.findViewById(R.id.linearLayout_Figures);
        AppHost.waitUntil(() -> figures.getChildCount() == 20);
        // Focus is lost and regained on the same screen; one 100 ms frame later the figure list
        // must still hold 20 views and must not have grown.
        AppHost.controller(family).windowFocusChanged(false).windowFocusChanged(true);
        AppHost.frames(java.time.Duration.ofMillis(100));
        assertEquals(20, figures.getChildCount());
    }

    @Test
    public void featureVoteIsNotUndoneWhenFocusReturns() {
        FeaturesActivity features = AppHost.open(FeaturesActivity.class, menu(FeaturesActivity.class));
        RadioGroup group = features.findViewById(R.id.radioFeatures);
        AppHost.waitUntil(() -> group.getChildCount() == 2 && group.getChildAt(1).isEnabled());
        group.getChildAt(1).performClick();
        AppHost.waitUntil(() -> AppHost.asked("/set-feature?feature=2 "));
        AppHost.controller(features).windowFocusChanged(false).windowFocusChanged(true);
        // The second /get-feature is the reload after focus returns; once it has come back, no
        // vote for feature 1 may have been sent and button 2 stays checked.
        AppHost.waitUntil(() -> group.getChildAt(1).isEnabled() && AppHost.server.requests().stream().filter(r -> r.startsWith("/get-feature")).count() == 2);
        assertFalse(AppHost.asked("/set-feature?feature=1"));
        assertEquals(2, group.getCheckedRadioButtonId());
    }

    @Test
    public void featuresWithoutServerNorCacheSaySo() {
        // The endpoint fails before the screen opens, so its very first load finds neither server
        // nor cache.
        AppHost.server.failEndpoint("/get-feature");
        FeaturesActivity features = AppHost.open(FeaturesActivity.class, menu(FeaturesActivity.class));
        dialog(str(R.string.msg_error_pageKO));
        assertEquals(0, ((RadioGroup) features.findViewById(R.id.radioFeatures)).getChildCount());
    }

    @Test
    public void optionsSendTheWholeSetAndTheLanguage() {
        OptionsActivity options = AppHost.open(OptionsActivity.class, menu(OptionsActivity.class));
        CheckBox mail = options.findViewById(R.id.checkbox_mail);
        AppHost.waitUntil(() -> ((CheckBox) options.findViewById(R.id.checkbox_fcm)).isChecked() && mail.isEnabled());
        assertFalse(mail.isChecked());
        mail.performClick();
        // One click sends the whole option set at once, the locale included.
        AppHost.waitUntil(() -> AppHost.asked("/set-options?fcm_notif=1&mail_notif=1&showTxt=1&backgroundColor=1&missionsScan=1&exchangeScan=1&showDixes=1&locale=en_US"));
        options.findViewById(R.id.noone).performClick();
        // The trailing & stops the prefix before the locale, so only the options are checked here.
        AppHost.waitUntil(() -> AppHost.asked("/set-options?fcm_notif=1&mail_notif=1&showTxt=1&backgroundColor=1&missionsScan=1&exchangeScan=1&showDixes=0&"));
        options.findViewById(R.id.button_language).performClick();
        // The language button's dialog is the latest one; its two flags are the two languages
        // offered, and the second one picks fr_FR.
        LinearLayout flags = ShadowDialog.getLatestDialog().findViewById(R.id.ll_flags);
        assertEquals(2, flags.getChildCount());
        flags.getChildAt(1).performClick();
        // The language request keeps showDixes=0, which the earlier click set, so a language
        // change does not reset the other options.
        AppHost.waitUntil(() -> AppHost.asked("/set-options?") && AppHost.server.requests().stream().anyMatch(r -> r.contains("showDixes=0&locale=fr_FR")));
        assertEquals("fr_FR", DataHolder.locale);
    }

    @Test
    public void rankingShowsMyRankAndOpensAPlayer() {
        RankingActivity ranking = AppHost.open(RankingActivity.class, menu(RankingActivity.class));
        TableLayout rows = ranking.findViewById(R.id.tableLayout_players);
        // Rank "2" marks the loaded list: 11 rows, with the rival's name in the first cell of row
        // 7.
        AppHost.waitUntil(() -> text(ranking, R.id.textView_rank).equals("2"));
        assertEquals(11, rows.getChildCount());
        assertEquals("Fran Friend", cell(rows, 1, 0));
        assertEquals("Rory Rival", cell(rows, 7, 0));
        // Clicking row 8 opens the rival's GamerActivity; the rival's account id comes in the
        // accountId extra.
        rows.getChildAt(8).performClick();
        GamerActivity gamer = AppHost.next(ranking, GamerActivity.class);
        assertEquals("rival@dixes.test", gamer.getIntent().getStringExtra("accountId"));
    }

    @Test
    public void missionsOpenDeleteAndDailyOnCard() {
        MissionsActivity missions = AppHost.open(MissionsActivity.class, menu(MissionsActivity.class));
        TableLayout rows = missions.findViewById(R.id.tableLayout_missions);
        TableLayout dailies = missions.findViewById(R.id.tableLayout_dailies);
        // Three rows in each table; the first daily row's second cell reads 3 followed by the days
        // label.
        AppHost.waitUntil(() -> rows.getChildCount() == 3 && dailies.getChildCount() == 3);
        assertEquals("3" + str(R.string.msg_info_days), cell(dailies, 0, 1));
        dailies.getChildAt(1).performClick();
        // getNextStartedActivity removes this Intent from the shadow's list, so the later
        // next(missions, MissionActivity) sees only the mission screen.
        Intent daily = shadowOf(missions).getNextStartedActivity();
        assertEquals(GameDeckActivity.class.getName(), daily.getComponent().getClassName());
        assertEquals(1, daily.getIntExtra("mode", 0));
        assertEquals(1, daily.getIntExtra("difficulty", 0));
        assertEquals("4000009", daily.getStringExtra("gameId"));
        AppHost.waitUntil(() -> AppHost.asked("/list-dailies"));
        // Clicking a mission row opens its sheet; clicking the second child of a row instead asks
        // whether to delete it.
        rows.getChildAt(1).performClick();
        MissionActivity mission = AppHost.next(missions, MissionActivity.class);
        AppHost.waitUntil(() -> text(mission, R.id.textView_title).equals("Win a battle"));
        assertEquals("Win one DiXe Battle game.", text(mission, R.id.textView_Description));
        ((ViewGroup) rows.getChildAt(2)).getChildAt(1).performClick();
        // The confirmation names the mission; after OK the list screen starts a new
        // MissionsActivity and the delete request names mission 12000003 and the player.
        dialog("Build a deck");
        press(str(R.string.msg_popupButton_ok));
        AppHost.next(missions, MissionsActivity.class);
        assertTrue(AppHost.asked("/delete-mission?id=12000003 " + AppHost.PLAYER));
    }

    @Test
    public void missionDeleteRefusedKeepsTheList() {
        AppHost.server.failEndpoint("/delete-mission");
        MissionsActivity missions = AppHost.open(MissionsActivity.class, menu(MissionsActivity.class));
        TableLayout rows = missions.findViewById(R.id.tableLayout_missions);
        AppHost.waitUntil(() -> rows.getChildCount() == 3 && AppHost.asked("/list-dailies"));
        ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
        dialog("Win a battle");
        press(str(R.string.msg_popupButton_ok));
        dialog(str(R.string.msg_games_problemDeletingMission));
        assertEquals(null, shadowOf(missions).getNextStartedActivity());
    }

    /** A cache file cut short, as an interrupted write leaves it. */
    static void cut(String dir, String name) throws Exception {
        File d = RuntimeEnvironment.getApplication().getDir(dir, android.content.Context.MODE_PRIVATE);
        // Truncated JSON that cannot be parsed, written into the app's private directory with the
        // given name.
        try (FileWriter w = new FileWriter(new File(d, name))) { w.write("{\"result\":\"ok\",\"fa"); }
    }

    @Test
    public void familiesAreFetchedOverACutCache() throws Exception {
        // The JSON cache directory's name carries the current locale.
        cut("jsons-" + DataHolder.locale, "families");
        FamiliesActivity families = AppHost.open(FamiliesActivity.class, menu(FamiliesActivity.class));
        TableLayout rows = families.findViewById(R.id.tableLayout_families);
        AppHost.waitUntil(() -> rows.getChildCount() == 4);
    }

    @Test
    public void figureOverACutCacheIsFetchedElseSaysSo() throws Exception {
        cut("jsons-" + DataHolder.locale, "figure_3000002");
        Intent sheet = menu(FigureActivity.class).putExtra("figureId", "3000002");
        FigureActivity figure = AppHost.open(FigureActivity.class, sheet);
        // The first open fetches the figure in spite of the cut cache.
        AppHost.waitUntil(() -> text(figure, R.id.textView_Label).equals("Bright Hawk"));
        // The file is cut again and the app is marked offline, so the second open has neither a
        // cache nor the server and must show the page error.
        cut("jsons-" + DataHolder.locale, "figure_3000002");
        DataHolder.connected = false;
        AppHost.open(FigureActivity.class, sheet);
        dialog(str(R.string.msg_error_pageKO));
    }

    @Test
    public void familiesFromCacheWhenServerFails() {
        // The first open fills the families cache; the second, after /list-families fails, shows
        // the disconnected image and the same four rows.
        FamiliesActivity first = AppHost.open(FamiliesActivity.class, menu(FamiliesActivity.class));
        TableLayout firstRows = first.findViewById(R.id.tableLayout_families);
        AppHost.waitUntil(() -> firstRows.getChildCount() == 4);
        AppHost.server.failEndpoint("/list-families");
        FamiliesActivity again = AppHost.open(FamiliesActivity.class, menu(FamiliesActivity.class));
        TableLayout rows = again.findViewById(R.id.tableLayout_families);
        AppHost.waitUntil(() -> again.findViewById(R.id.image_disconnected).getVisibility() == android.view.View.VISIBLE);
        assertEquals(4, rows.getChildCount());
        assertEquals("5 / 20", cell(rows, 0, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void missionLeftWhileLoadingShowsOnReturnWithItsImageOverACutCache() throws Exception {
        cut("missions", "12000002");
        org.robolectric.android.controller.ActivityController<MissionActivity> c;
        // The stand-in answers under its lock: held, the mission cannot arrive before the player leaves.
        synchronized (AppHost.server) {
            // setup runs create, start and resume; adding the controller to AppHost.screens lets
            // close end it.
            c = org.robolectric.Robolectric.buildActivity(MissionActivity.class, menu(MissionActivity.class).putExtra("missionId", "12000002")).setup();
            AppHost.screens.add(c);
            // The player leaves while the load is still blocked by the held lock.
            c.pause().stop();
        }
        // After the lock is released the screen comes back, and the mission must still show up
        // with its title, description and a decoded image, in spite of the cut cache file.
        c.restart().resume();
        MissionActivity mission = c.get();
        android.widget.ImageView image = mission.findViewById(R.id.imageView_image);
        AppHost.waitUntil(() -> text(mission, R.id.textView_title).equals("Win a battle")
                && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals("Win one DiXe Battle game.", text(mission, R.id.textView_Description));
    }

    @Test
    public void optionChangedIsNotUndoneWhenFocusReturns() throws Exception {
        OptionsActivity options = AppHost.open(OptionsActivity.class, menu(OptionsActivity.class));
        RadioGroup show = options.findViewById(R.id.radioShowDixes);
        android.view.View spinner = options.findViewById(R.id.global_progressbar);
        // The spinner gone and the radio buttons enabled mark the loaded options; "friends" is
        // checked at first.
        AppHost.waitUntil(() -> show.getChildAt(0).isEnabled() && spinner.getVisibility() != android.view.View.VISIBLE);
        assertEquals(R.id.friends, show.getCheckedRadioButtonId());
        options.findViewById(R.id.noone).performClick();
        AppHost.waitUntil(() -> spinner.getVisibility() != android.view.View.VISIBLE);
        assertTrue(AppHost.asked("/set-options?fcm_notif=1&mail_notif=0&showTxt=1&backgroundColor=1&missionsScan=1&exchangeScan=1&showDixes=0&"));
        // Counts the option loads made so far, so the wait below can see exactly one reload after
        // focus returns.
        long fetched = AppHost.server.requests().stream().filter(r -> r.startsWith("/get-options")).count();
        AppHost.controller(options).windowFocusChanged(false).windowFocusChanged(true);
        // Right after focus returns, and again after the reload and three frames, the player's
        // choice "noone" stays checked.
        assertEquals(R.id.noone, show.getCheckedRadioButtonId());
        AppHost.waitUntil(() -> AppHost.server.requests().stream().filter(r -> r.startsWith("/get-options")).count() == fetched + 1);
        AppHost.frames(java.time.Duration.ofMillis(300));
        assertEquals(R.id.noone, show.getCheckedRadioButtonId());
        assertFalse(AppHost.asked("/set-options?fcm_notif=1&mail_notif=0&showTxt=1&backgroundColor=1&missionsScan=1&exchangeScan=1&showDixes=1&"));
        assertEquals(0, AppHost.call(AppHost.PLAYER, "/get-options").getInt("showDixes"));
    }

    @Test
    public void refusedOptionUpdateShowsTheErrorAndKeepsTheHelpLabels() {
        OptionsActivity options = AppHost.open(OptionsActivity.class, menu(OptionsActivity.class));
        CheckBox help = options.findViewById(R.id.checkbox_help);
        // The endpoint fails only after the first load, so the screen is loaded before the help
        // box is clicked.
        AppHost.waitUntil(() -> help.isChecked() && help.isEnabled());
        assertEquals(android.view.View.VISIBLE, options.txtOptions.getVisibility());
        AppHost.server.failEndpoint("/set-options");
        help.performClick();
        dialog(str(R.string.msg_error_pageKO));
        // The refused request had showTxt=0; both help labels must stay visible all the same.
        assertTrue(AppHost.asked("/set-options?fcm_notif=1&mail_notif=0&showTxt=0&"));
        assertEquals(android.view.View.VISIBLE, options.txtCompte.getVisibility());
        assertEquals(android.view.View.VISIBLE, options.txtOptions.getVisibility());
    }

    /** Before Android 10 the AsyncTask pool queues tasks behind its few threads: a screen opened from home while
        the pool is busy queues its loads, then home stops behind it. Those loads still run. */
    @Test
    public void screenOpenedFromHomeGetsItsTitleAfterHomeStops() {
        // The last controller in screens is the welcome screen that setUp's signIn opened.
        Activity home = AppHost.screens.get(AppHost.screens.size() - 1).get();
        // The executor in place before the swap, restored in finally.
        java.util.concurrent.Executor android10 = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Android 9's pool on a two-core phone: two threads, then a queue of 128.
        java.util.concurrent.ThreadPoolExecutor android9 = new java.util.concurrent.ThreadPoolExecutor(2, 5, 30, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<Runnable>(128));
        // A ThreadPoolExecutor adds threads beyond its core two only once its queue is full, so
        // with both threads busy the new screen's tasks wait in the queue.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.AsyncTask.class, "THREAD_POOL_EXECUTOR", android9);
        java.util.concurrent.CountDownLatch slowNetwork = new java.util.concurrent.CountDownLatch(1);
        try {
            // Both threads are still on loads that wait for a slow network.
            for (int i = 0; i < 2; i++) android9.execute(() -> { try { slowNetwork.await(); } catch (InterruptedException e) { } });
            // next waits for the start, opens the options screen, then pauses and stops home
            // behind it.
            home.startActivity(menu(OptionsActivity.class));
            OptionsActivity options = AppHost.next(home, OptionsActivity.class);
            // Freeing the blocked threads lets the queued loads run; the options title must still
            // arrive.
            slowNetwork.countDown();
            AppHost.waitUntil(() -> text(options, R.id.textView_title).equals("Options"));
        } finally {
            // Counting down a latch already at zero does nothing, so this is harmless after the
            // countdown in the try block; it frees the pool's threads if the test failed before
            // that.
            slowNetwork.countDown();
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.AsyncTask.class, "THREAD_POOL_EXECUTOR", android10);
            android9.shutdown();
        }
    }

    @Test
    public void optionsAndMissionsOverACutCacheAreFetchedElseSaySo() throws Exception {
        cut("jsons-" + DataHolder.locale, "options");
        OptionsActivity options = AppHost.open(OptionsActivity.class, menu(OptionsActivity.class));
        AppHost.waitUntil(() -> ((CheckBox) options.findViewById(R.id.checkbox_fcm)).isChecked() && options.findViewById(R.id.checkbox_mail).isEnabled());
        // All three cache files are cut and the app is marked offline, so each screen's reopening
        // must show the page error.
        for (String name : new String[]{"options", "missions", "dailies"}) cut("jsons-" + DataHolder.locale, name);
        DataHolder.connected = false;
        AppHost.open(OptionsActivity.class, menu(OptionsActivity.class));
        dialog(str(R.string.msg_error_pageKO));
        // The error dialog is dismissed so that the missions screen's dialog is the next one
        // matched.
        press(str(R.string.msg_popupButton_ok));
        AppHost.open(MissionsActivity.class, menu(MissionsActivity.class));
        dialog(str(R.string.msg_error_pageKO));
    }

    @Test
    public void collectionsAreFetchedOverACutCache() throws Exception {
        cut("jsons-" + DataHolder.locale, "collections");
        CollectionsActivity collections = AppHost.open(CollectionsActivity.class, menu(CollectionsActivity.class));
        TableLayout rows = collections.findViewById(R.id.tableLayout_collections);
        // The collections list still loads, with "Second Wave" in the last row.
        AppHost.waitUntil(() -> rows.getChildCount() >= 2);
        assertEquals("Second Wave", ((TextView) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void collectionOverACutCacheIsFetchedElseSaysSo() throws Exception {
        cut("jsons-" + DataHolder.locale, "collection_5000002");
        Intent sheet = menu(CollectionActivity.class).putExtra("collectionId", "5000002");
        CollectionActivity collection = AppHost.open(CollectionActivity.class, sheet);
        // The title alone is not enough: the spinner must be gone too, so the first load has ended
        // before the cache is cut again.
        AppHost.waitUntil(() -> text(collection, R.id.textView_Collection).equals("Second Wave")
                && collection.findViewById(R.id.global_progressbar).getVisibility() != android.view.View.VISIBLE);
        cut("jsons-" + DataHolder.locale, "collection_5000002");
        DataHolder.connected = false;
        AppHost.open(CollectionActivity.class, sheet);
        dialog(str(R.string.msg_error_pageKO));
    }

    /** The ranking shown from its cache while the server is down: the players' figure pictures fail, the list stays, without any dialog. */
    @Test
    public void rankingKeepsItsListWhenFigurePicturesFail() throws Exception {
        RankingActivity first = AppHost.open(RankingActivity.class, menu(RankingActivity.class));
        AppHost.waitUntil(() -> text(first, R.id.textView_rank).equals("2")
                && first.findViewById(R.id.global_progressbar).getVisibility() != android.view.View.VISIBLE);
        // Ends the screens opened so far, the welcome screen too; tearDown's close later finds
        // only the screens opened after this.
        AppHost.close();
        File figures = RuntimeEnvironment.getApplication().getDir("figure", android.content.Context.MODE_PRIVATE);
        // Two figure pictures are removed, so the ranking reopened with every port down must
        // request them and fail.
        new File(figures, "3000101").delete();
        new File(figures, "3000108").delete();
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        RankingActivity ranking = AppHost.open(RankingActivity.class, menu(RankingActivity.class));
        TableLayout rows = ranking.findViewById(R.id.tableLayout_players);
        AppHost.waitUntil(() -> AppHost.asked("/dixes-media/fig3000101.png") && AppHost.asked("/dixes-media/fig3000108.png")
                && ranking.findViewById(R.id.image_disconnected).getVisibility() == android.view.View.VISIBLE);
        // A second of frames lets any late error surface; afterwards there must be no dialog, 11
        // rows and no started screen.
        AppHost.frames(java.time.Duration.ofMillis(1000));
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(11, rows.getChildCount());
        assertEquals(null, shadowOf(ranking).getNextStartedActivity());
    }

    /** A DiXe of a deck tapped on the deck choice: its popup names its figure. */
    @Test
    public void deckDixePopupNamesItsFigure() {
        GameDeckActivity decks = AppHost.open(GameDeckActivity.class, menu(GameDeckActivity.class)
                .putExtra("gameId", "4000009").putExtra("mode", 1).putExtra("difficulty", 1));
        AppHost.waitUntil(() -> AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six") != null);
        // withText returns the text view labelled "My six"; its parent is the deck's column, whose
        // third child holds the rows of DiXes.
        ViewGroup column = (ViewGroup) AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six").getParent();
        ViewGroup row = (ViewGroup) ((ViewGroup) column.getChildAt(2)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        // The wait holds only once the latest dialog is the figure popup, not just any dialog.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_figure_name) != null);
        assertEquals("Ash Wolf", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_figure_name)).getText().toString());
    }

    @Test
    public void deckChoiceOverACutCacheIsFetched() throws Exception {
        // The decks cache sits in "jsons", whose name has no locale, unlike the other caches.
        cut("jsons", "decks_4000009");
        GameDeckActivity decks = AppHost.open(GameDeckActivity.class, menu(GameDeckActivity.class)
                .putExtra("gameId", "4000009").putExtra("mode", 1).putExtra("difficulty", 1));
        AppHost.waitUntil(() -> AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six") != null
                && decks.findViewById(R.id.global_progressbar).getVisibility() != android.view.View.VISIBLE);
    }
}
