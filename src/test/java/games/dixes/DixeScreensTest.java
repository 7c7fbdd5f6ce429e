/*
 * Robolectric tests that drive a DiXe's sheet (DixeActivity) and the give, zoom and secure screens
 * it leads to, all through AppHost, which supplies the test server, the sign-in and waiting. Each
 * test opens a screen and uses AppHost.waitUntil to wait for server answers to show. It then taps
 * views, confirms the latest dialog, and checks both what the UI shows and which request paths the
 * server recorded. Some tests hold the AppHost.server lock so a request stays pending while the
 * player confirms again, then check that it was sent only once. The secure tests feed NFC intents
 * made by AppHost.nfcTag, or by secureChip, whose proxy chip records each secret written to it.
 */
package games.dixes;

import static games.dixes.AppHost.asked;
import static games.dixes.AppHost.dialogMessage;
import static games.dixes.AccountScreensTest.msg;
import static games.dixes.AccountScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A DiXe's sheet and what it leads to: give, archive, contest, zoom; securing a DiXe by its tag. */
@RunWith(RobolectricTestRunner.class)
public class DixeScreensTest {
    @Before
    public void setUp() {
        // Every test starts from AppHost's reset state with PLAYER signed in; tests that need
        // another account reset and sign in again themselves.
        AppHost.reset();
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        // Closes what AppHost opened, so the next test's reset starts without screens or
        // connections left over.
        AppHost.close();
    }

    /** The sheet as Profile, Archives, Contests... open it, once it has its server answer. */
    static DixeActivity sheet(String dixeId, String label) {
        // Only the dixeId extra is passed; the sheet fetches everything else from the server.
        DixeActivity d = AppHost.open(DixeActivity.class, new Intent(RuntimeEnvironment.getApplication(), DixeActivity.class).putExtra("dixeId", dixeId));
        // The label is filled only from the server answer, so waiting for the expected label means
        // that answer has been applied; callers pass the label the server gives for that id.
        AppHost.waitUntil(() -> text(d.findViewById(R.id.textView_Label)).equals(label));
        return d;
    }

    static void confirm() {
        // Acts on whichever dialog was shown last, so it must follow the action that raises the
        // dialog to confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static boolean shown(Activity a, int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE read as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void ownDixeSheetGivesToAFriend() {
        DixeActivity d = sheet("04A1B2C3D4E5F1", "Bright Hawk");
        // The level is shown with a "lvl " prefix, so level 2 reads "lvl 2".
        assertEquals("lvl 2", text(d.findViewById(R.id.textView_Level)));
        assertEquals("Sky Clan", text(d.findViewById(R.id.textView_Family)));
        d.findViewById(R.id.button_give_green).performClick();
        Intent give = shadowOf(d).peekNextStartedActivity();
        // The four extras handed to GiveActivity are joined with "|" so that one assertion checks
        // them all, in order: family, label, level and figureId.
        assertEquals("Sky Clan|Bright Hawk|2|3000002", give.getStringExtra("family") + "|" + give.getStringExtra("label") + "|" + give.getStringExtra("level") + "|" + give.getStringExtra("figureId"));

        GiveActivity g = AppHost.next(d, GiveActivity.class);
        ViewGroup friends = g.findViewById(R.id.TableRow01);
        // The friend list is filled from a server answer; the signed-in player has exactly one
        // friend, so it holds one child once loaded.
        AppHost.waitUntil(() -> friends.getChildCount() == 1);
        friends.getChildAt(0).performClick();
        // The confirmation question ends with the friend's display name followed by " ?".
        assertTrue(dialogMessage().endsWith("Fran Friend ?"));
        confirm();
        DixeActivity after = AppHost.next(g, DixeActivity.class);
        assertTrue(asked("/give?account=friend@dixes.test&id=04A1B2C3D4E5F1&"));
        // Now the friend's: no give for me, but the contest a holder of an unsecured DiXe may raise.
        AppHost.waitUntil(() -> !shown(after, R.id.button_give_green));
        assertTrue(shown(after, R.id.button_contest));
        after.findViewById(R.id.avatar).performClick();
        // The avatar opens the owner's account, and the owner is now the friend, not the signed-in
        // player.
        assertEquals("friend@dixes.test", shadowOf(after).getNextStartedActivity().getStringExtra("accountId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void friendIsTappedWhereTheGiveScreenShowsIt() throws Exception {
        DixeActivity d = sheet("04A1B2C3D4E5F1", "Bright Hawk");
        d.findViewById(R.id.button_give_green).performClick();
        GiveActivity g = AppHost.next(d, GiveActivity.class);
        ViewGroup friends = g.findViewById(R.id.TableRow01);
        AppHost.waitUntil(() -> friends.getChildCount() == 1);
        // Lets 500 ms of frames run so that layout and any animation settle before the snapshot
        // and the size checks.
        AppHost.frames(Duration.ofMillis(500));
        AppHost.snap(g, "give");
        View friend = friends.getChildAt(0), name = ((ViewGroup) g.findViewById(R.id.TableRow02)).getChildAt(0);
        assertTrue(friend.getWidth() > 0 && friend.getHeight() > 0);
        // The name sits under its picture, as wide as it.
        assertEquals(friend.getLeft() + " " + friend.getWidth(), name.getLeft() + " " + name.getWidth());
        // Taps at the view's place on screen instead of calling performClick, so the friend must
        // really be hit where it is drawn.
        AppHost.tap(g, friend);
        // The full question is the first resource, then "label lvl level", then the second
        // resource, then the friend's name and " ?".
        assertEquals(msg(R.string.msg_question_give1) + "Bright Hawk lvl 2" + msg(R.string.msg_question_give2) + "Fran Friend ?", dialogMessage());
    }

    @Test
    public void giveRefusals() {
        // Received lately: the grey button tells how long to wait.
        DixeActivity d = sheet("04A1B2C3D4E5F9", "Frost Owl");
        // A DiXe received lately shows the grey give button in place of the green one.
        assertTrue(shown(d, R.id.button_give_grey));
        d.findViewById(R.id.button_give_grey).performClick();
        // The wait figure "24" is inserted between the two halves of the exchange-rules message.
        assertEquals(msg(R.string.msg_info_exchangeRules1) + "24" + msg(R.string.msg_info_exchangeRules2), dialogMessage());

        // With /give failing, GiveActivity is opened directly with the same extras the sheet would
        // pass for Cloud Bear.
        AppHost.server.failEndpoint("/give");
        GiveActivity g = AppHost.open(GiveActivity.class, new Intent(RuntimeEnvironment.getApplication(), GiveActivity.class)
                .putExtra("dixeId", "04A1B2C3D4E5F2").putExtra("family", "Sky Clan").putExtra("label", "Cloud Bear").putExtra("level", "1").putExtra("figureId", "3000003"));
        ViewGroup friends = g.findViewById(R.id.TableRow01);
        AppHost.waitUntil(() -> friends.getChildCount() == 1);
        friends.getChildAt(0).performClick();
        confirm();
        AppHost.waitUntil(() -> dialogMessage().equals(msg(R.string.msg_info_problemUnknown)));
        // After the failure the give screen only shows the unknown-problem dialog and starts no
        // other screen.
        assertEquals(null, shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void archiveOwnDixe() {
        DixeActivity d = sheet("04A1B2C3D4E5F2", "Cloud Bear");
        d.findViewById(R.id.button_archive_orange).performClick();
        assertEquals(msg(R.string.msg_question_DiXeLost), dialogMessage());
        confirm();
        DixeActivity after = AppHost.next(d, DixeActivity.class);
        // Archiving is sent with the DiXe's id, after which the sheet is reopened.
        assertTrue(asked("/archive-dixe?&id=04A1B2C3D4E5F2 "));
        // The reopened sheet marks the DiXe archived once its new server answer arrives.
        AppHost.waitUntil(() -> shown(after, R.id.imageView_archived));
    }

    @Test
    public void sheetFetchesItsOwnDixeAfterARestart() {
        DixeActivity d = sheet("04A1B2C3D4E5F1", "Bright Hawk");
        // Counts the requests made so far, so only those after the restart are checked.
        int seen = AppHost.server.requests().size();
        // Drives the sheet through a full background-and-return cycle, ending with window focus
        // regained.
        AppHost.controller(d).pause().stop().restart().resume().windowFocusChanged(true);
        // After the restart the sheet must ask for its DiXe exactly twice more, counting only
        // /dixes-id requests made since seen.
        AppHost.waitUntil(() -> AppHost.server.requests().stream().skip(seen).filter(r -> r.startsWith("/dixes-id?")).count() == 2);
        // Every one of those later lookups must carry this sheet's own id, not another DiXe's.
        assertTrue(AppHost.server.requests().stream().skip(seen).filter(r -> r.startsWith("/dixes-id?")).allMatch(r -> r.startsWith("/dixes-id?id=04A1B2C3D4E5F1&")));
    }

    @Test
    public void archiveWithoutServerSaysSo() {
        DixeActivity d = sheet("04A1B2C3D4E5F2", "Cloud Bear");
        // Marks every port in GameServer.PORTS down, so no server can be reached at all.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        d.findViewById(R.id.button_archive_orange).performClick();
        confirm();
        AppHost.waitUntil(() -> dialogMessage().equals(msg(R.string.msg_error_networkKO)));
        // The failure must also hide the progress bar, not just show the network error.
        AppHost.waitUntil(() -> !shown(d, R.id.global_progressbar));
    }

    @Test
    public void contestAnotherPlayersUnsecuredDixe() {
        // Signs in again as the friend, for whom the contest button is shown on this DiXe's sheet.
        AppHost.reset();
        AppHost.signIn("friend@dixes.test");
        DixeActivity d = sheet("04A1B2C3D4E5F9", "Frost Owl");
        d.findViewById(R.id.button_contest).performClick();
        assertEquals(msg(R.string.msg_question_startContest), dialogMessage());
        confirm();
        DixeActivity after = AppHost.next(d, DixeActivity.class);
        assertTrue(asked("/contest-dixe?&id=04A1B2C3D4E5F9&"));
        // Once the contest is sent, the reopened sheet no longer offers the contest.
        AppHost.waitUntil(() -> !shown(after, R.id.button_contest));
    }

    @Test
    public void zoomShowsFigurePicture() {
        DixeActivity d = sheet("04A1B2C3D4E5F1", "Bright Hawk");
        d.findViewById(R.id.imageView_image).performClick();
        ZoomActivity z = AppHost.next(d, ZoomActivity.class);
        AppHost.waitUntil(() -> ((ImageView) z.findViewById(R.id.imageView)).getDrawable() != null);
        // The zoomed picture is fetched from the media path built from the figure id 3000002.
        assertTrue(asked("/dixes-media/app3000002.png"));
    }

    @Test
    public void secureScanWritesNewSecretOnOwnUnsecuredDixe() {
        SecureActivity s = AccountScreensTest.menu(SecureActivity.class);
        // The secure page lists two own unsecured DiXes before any scan.
        AppHost.waitUntil(() -> ((ViewGroup) s.findViewById(R.id.linearLayout_Figures)).getChildCount() == 2);
        // The scanned tag carries the current secret, which the app must prove to the server
        // before securing.
        s.onNewIntent(AppHost.nfcTag("04A1B2C3D4E5F6", "OLDSECRET"));
        AppHost.waitUntil(() -> text(s.findViewById(R.id.status)).equals(msg(R.string.msg_info_DiXeSecured)));
        // Securing takes three requests: a lookup with the old secret, the update-secret-asked
        // step, then update-secret.
        assertTrue(asked("/dixes-id?id=04A1B2C3D4E5F6&secret=OLDSECRET&"));
        assertTrue(asked("/update-secret-asked?id=04A1B2C3D4E5F6&"));
        assertTrue(asked("/update-secret?id=04A1B2C3D4E5F6&"));
        // The secured DiXe leaves the list, so two entries become one.
        AppHost.waitUntil(() -> ((ViewGroup) s.findViewById(R.id.linearLayout_Figures)).getChildCount() == 1);
    }

    @Test
    public void secureScanStatuses() {
        SecureActivity s = AccountScreensTest.menu(SecureActivity.class);
        AppHost.waitUntil(() -> ((ViewGroup) s.findViewById(R.id.linearLayout_Figures)).getChildCount() == 2);
        // Each case pairs a tag uid with a resource id, kept as a string because the array is
        // String[][] and parsed back in the loop; every tag carries an empty secret.
        String[][] cases = {{"04A1B2C3D4E5F0", "" + R.string.msg_info_alreadySecured}, {"04A1B2C3D4E5FA", "" + R.string.msg_info_notYourDiXe},
                {"04A1B2C3D4E600", "" + R.string.msg_info_DiXeNotOwned}};
        for (String[] c : cases) {
            s.onNewIntent(AppHost.nfcTag(c[0], ""));
            // c is the loop variable, so the lambda can capture it directly.
            AppHost.waitUntil(() -> text(s.findViewById(R.id.status)).equals(msg(Integer.parseInt(c[1]))));
        }
        // Making the update-secret-asked step fail must stop the scan before update-secret is ever
        // requested.
        AppHost.server.failEndpoint("/update-secret-asked");
        s.onNewIntent(AppHost.nfcTag("04A1B2C3D4E5F6", ""));
        AppHost.waitUntil(() -> text(s.findViewById(R.id.status)).equals(msg(R.string.msg_info_problemNotSecured1)));
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.startsWith("/update-secret?")));
    }

    /** A secure page drawn from its cache keeps it when the refresh then fails on the network: the disconnected
        icon shows, the page is not left. */
    @Test
    public void securePageKeepsItsCacheWhenTheRefreshFails() {
        // Opening the page once while online fills the cache the second opening draws from.
        SecureActivity online = AccountScreensTest.menu(SecureActivity.class);
        AppHost.waitUntil(() -> ((ViewGroup) online.findViewById(R.id.linearLayout_Figures)).getChildCount() == 2);
        // Ports 18081 and 18082 are marked down, so the refresh that follows cannot reach the
        // server.
        AppHost.server.setDown(18081, true);
        AppHost.server.setDown(18082, true);
        SecureActivity s = AccountScreensTest.menu(SecureActivity.class);
        // Waits for the refresh to end; the page must then still list both cached DiXes, show the
        // disconnected icon, and raise no dialog.
        AppHost.waitUntil(() -> s.findViewById(R.id.global_progressbar).getVisibility() != View.VISIBLE);
        assertTrue(shown(s, R.id.image_disconnected));
        assertEquals(2, ((ViewGroup) s.findViewById(R.id.linearLayout_Figures)).getChildCount());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A blank chip (NDEF-formatable, no message yet) of an own unsecured DiXe is formatted with the new secret;
        and when the network drops after the new secret is written, the chip gets its previous one back and the
        page says so, without leaving. */
    @Test
    public void secureScanOfABlankChipAndANetworkDropAfterTheWrite() {
        SecureActivity s = AccountScreensTest.menu(SecureActivity.class);
        AppHost.waitUntil(() -> ((ViewGroup) s.findViewById(R.id.linearLayout_Figures)).getChildCount() == 2);
        // Synchronized, because the proxy chip adds to it on whatever thread writes to the tag
        // while the test thread reads it.
        java.util.List<String> written = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        s.onNewIntent(secureChip("04A1B2C3D4E5F6", null, written, () -> { }));
        AppHost.waitUntil(() -> text(s.findViewById(R.id.status)).equals(msg(R.string.msg_info_DiXeSecured)));
        // A blank chip is formatted with exactly one message, the new secret.
        assertEquals(1, written.size());
        assertTrue(asked("/update-secret?id=04A1B2C3D4E5F6&"));
        assertEquals(null, shadowOf(s).getNextStartedActivity());

        SecureActivity again = AccountScreensTest.menu(SecureActivity.class);
        // The reopened page lists one DiXe, since the first one was secured, and has finished
        // loading before the next scan.
        AppHost.waitUntil(() -> ((ViewGroup) again.findViewById(R.id.linearLayout_Figures)).getChildCount() == 1
                && again.findViewById(R.id.global_progressbar).getVisibility() != View.VISIBLE);
        written.clear();
        // Every write takes the servers down, so the update after the new secret is written fails
        // and the app writes the old secret back.
        again.onNewIntent(secureChip("04A1B2C3D4E5F9", "OLDSECRET", written, () -> {
            AppHost.server.setDown(18081, true);
            AppHost.server.setDown(18082, true);
        }));
        AppHost.waitUntil(() -> written.size() == 2 && again.findViewById(R.id.global_progressbar).getVisibility() != View.VISIBLE);
        // The second write restores OLDSECRET; the page shows a dialog and starts no other screen.
        assertEquals("OLDSECRET", written.get(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    /** The chip of a DiXe as AppHost.nfcTag makes it, or blank (secret null: NDEF-formatable only, no message);
        each secret written to it goes to written, then onWrite runs. */
    private static Intent secureChip(String hexUid, String secret, java.util.List<String> written, Runnable onWrite) {
        // nfcTag needs a secret, so a blank chip starts from an empty one and is replaced below.
        Intent intent = AppHost.nfcTag(hexUid, secret == null ? "" : secret);
        android.nfc.Tag tag = intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
        // A dynamic proxy stands in for the tag's service: each call's arguments are scanned for
        // an NdefMessage, whose first record's payload is recorded as a string before onWrite
        // runs.
        android.nfc.INfcTag chip = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(android.nfc.INfcTag.class.getClassLoader(),
                new Class<?>[]{android.nfc.INfcTag.class}, (p, m, a) -> {
                    for (Object o : a == null ? new Object[0] : a)
                        if (o instanceof android.nfc.NdefMessage) {
                            written.add(new String(((android.nfc.NdefMessage) o).getRecords()[0].getPayload()));
                            onWrite.run();
                        }
                    // Methods returning boolean get true, methods returning int get 0, and all
                    // others get null.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        if (secret == null) {
            // A blank chip is rebuilt to offer only NDEF_FORMATABLE, with one empty extras bundle,
            // and is marked connected with that technology; it is then sent as a plain
            // ACTION_TAG_DISCOVERED intent with its tag and id.
            tag = android.nfc.Tag.createMockTag(tag.getId(), new int[]{android.nfc.tech.TagTechnology.NDEF_FORMATABLE}, new android.os.Bundle[]{new android.os.Bundle()}, 0);
            tag.setConnectedTechnology(android.nfc.tech.TagTechnology.NDEF_FORMATABLE);
            intent = new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag)
                    .putExtra(android.nfc.NfcAdapter.EXTRA_ID, tag.getId());
        }
        // The proxy is set on the tag after any rebuild, so it is the tag in the returned intent
        // that talks to the proxy.
        org.robolectric.util.ReflectionHelpers.setField(tag, "mTagService", chip);
        return intent;
    }

    @Test
    public void giveConfirmedAgainWhileItIsSentGoesOnce() {
        GiveActivity g = AppHost.open(GiveActivity.class, new Intent(RuntimeEnvironment.getApplication(), GiveActivity.class)
                .putExtra("dixeId", "04A1B2C3D4E5F2").putExtra("family", "Sky Clan").putExtra("label", "Cloud Bear").putExtra("level", "1").putExtra("figureId", "3000003"));
        ViewGroup friends = g.findViewById(R.id.TableRow01);
        AppHost.waitUntil(() -> friends.getChildCount() == 1);
        // The server holds the first give while the player confirms twice more.
        synchronized (AppHost.server) {
            for (int i = 0; i < 3; i++) {
                friends.getChildAt(0).performClick();
                confirm();
                runFor(500);
            }
            assertEquals(View.VISIBLE, g.findViewById(R.id.global_progressbar).getVisibility());
        }
        // Once the lock is released, the give completes and opens the sheet; one more second lets
        // any duplicate reach the server before counting.
        AppHost.next(g, DixeActivity.class);
        runFor(1000);
        // Three confirmations must produce exactly one /give request.
        assertEquals(1, AppHost.server.requests().stream().filter(r -> r.startsWith("/give?")).count());
    }

    /** Lets the app's threads and the main looper run for ms of real time. */
    private static void runFor(long ms) {
        // Uses real wall-clock time, so the app's background threads get that long too.
        long end = System.currentTimeMillis() + ms;
        // waitUntil keeps polling until the deadline has passed.
        AppHost.waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void archiveConfirmedAgainWhileItIsSentGoesOnce() {
        confirmThriceWhileSent(sheet("04A1B2C3D4E5F2", "Cloud Bear"), R.id.button_archive_orange);
        // Three confirmations must produce exactly one /archive-dixe request.
        assertEquals(1, AppHost.server.requests().stream().filter(r -> r.startsWith("/archive-dixe?")).count());
    }

    @Test
    public void contestConfirmedAgainWhileItIsSentGoesOnce() {
        AppHost.reset();
        // Only the friend is offered the contest button on Frost Owl's sheet.
        AppHost.signIn("friend@dixes.test");
        confirmThriceWhileSent(sheet("04A1B2C3D4E5F9", "Frost Owl"), R.id.button_contest);
        // Three confirmations must produce exactly one /contest-dixe request.
        assertEquals(1, AppHost.server.requests().stream().filter(r -> r.startsWith("/contest-dixe?")).count());
    }

    @Test
    public void contestWithoutServerSaysSo() {
        AppHost.reset();
        AppHost.signIn("friend@dixes.test");
        DixeActivity d = sheet("04A1B2C3D4E5F9", "Frost Owl");
        // With every port down, the contest must end in the network error and the spinner must be
        // hidden.
        for (int port : gameserver.GameServer.PORTS) AppHost.server.setDown(port, true);
        d.findViewById(R.id.button_contest).performClick();
        confirm();
        AppHost.waitUntil(() -> dialogMessage().equals(msg(R.string.msg_error_networkKO)));
        AppHost.waitUntil(() -> !shown(d, R.id.global_progressbar));
    }

    /** The server holds the first request while the player confirms twice more; the spinner stays until it ends. */
    private static void confirmThriceWhileSent(DixeActivity d, int button) {
        // The caller checks the request count afterwards; this only ensures the spinner outlived
        // the three confirmations and the sheet reopened.
        synchronized (AppHost.server) {
            for (int i = 0; i < 3; i++) {
                d.findViewById(button).performClick();
                confirm();
                runFor(500);
            }
            assertTrue(shown(d, R.id.global_progressbar));
        }
        // The sheet reopens only after the lock is freed, and another second of running follows
        // before the caller counts.
        AppHost.next(d, DixeActivity.class);
        runFor(1000);
    }
}
