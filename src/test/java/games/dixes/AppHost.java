package games.dixes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of a run: the server stand-in, the account chooser, screen hops and PNGs. */
public class AppHost {
    public static final String PLAYER = "player@dixes.test";
    public static GameServer server;
    static final List<ActivityController<?>> screens = new ArrayList<>();
    static final List<ServiceController<?>> services = new ArrayList<>();

    /** Starts the server stand-in with a fresh world and forgets the app's process state. */
    public static void reset() {
        if (System.getenv("HOST_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server == null) server = GameServer.start();
        server.reset();
        // Frames come with the clock, as on a phone, so running animations end.
        ShadowChoreographer.setPaused(true);
        Auth.GoogleSignInApi.signOut(null);
        DataHolder.history.clear();
        DataHolder.accountName2.clear();
        DataHolder.account = null;
        DataHolder.dixeIO = null;
        DataHolder.connected = false;
        DataHolder.symboles = null;
        DataHolder.showTxt = true;
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Answers LoginActivity's sign-in request with the account the player picks. */
    public static void chooseAccount(Activity login, String email) {
        chooseAccount(login, email, DataHolder.res.getString(R.string.dixeIOfree) + "/dixes-media/google_" + email);
    }

    /** The same, for an account with this profile photo (null: none). */
    public static void chooseAccount(Activity login, String email, String photoUrl) {
        login.findViewById(R.id.sign_in_button).performClick();
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("email", email).putExtra("photoUrl", photoUrl));
    }

    /** Waits for the screen to start another one and starts that one as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        // As on a phone: the screen left is paused, the next one comes up and covers it, then it is stopped.
        ActivityController<?> left = controller(from);
        if (left != null && state(left).equals("RESUMED")) left.pause();
        T to = open(expected, started[0]);
        if (left != null && state(left).equals("PAUSED")) left.stop();
        return to;
    }

    /** The player leaves the screen without its own way out (Home, and the phone ends it): paused, stopped, destroyed. */
    public static void leave(Activity screen) {
        ActivityController<?> c = controller(screen);
        if (state(c).equals("RESUMED")) c.pause();
        c.stop().destroy();
    }

    static ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> c : screens) if (c.get() == screen) return c;
        return null;
    }

    static String state(ActivityController<?> c) {
        return ReflectionHelpers.getField(c, "currentState").toString();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.windowFocusChanged(true).get();
    }

    /** Ends the test's screens and services and takes the screens' windows away, so no frame of theirs is left for
        the next test; then throws what the app threw while they stopped. */
    public static void close() {
        List<RuntimeException> thrown = new ArrayList<>();
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> c = screens.get(i);
            Activity a = c.get();
            String state = state(c);
            if (state.equals("RESUMED")) step(thrown, c::pause);
            if (!state.equals("STOPPED") && !state.equals("DESTROYED")) step(thrown, c::stop);
            if (!state.equals("DESTROYED")) step(thrown, c::destroy);
            // destroy() takes the window away; a step that threw leaves it.
            step(thrown, () -> { if (a.getWindow().getDecorView().isAttachedToWindow()) a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView()); });
        }
        screens.clear();
        for (ServiceController<?> s : services) step(thrown, s::destroy);
        services.clear();
        // The next test's app gets its own broadcast manager, without this one's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        if (!thrown.isEmpty()) throw thrown.get(0);
    }

    static void step(List<RuntimeException> thrown, Runnable step) {
        try { step.run(); } catch (RuntimeException e) { thrown.add(e); }
    }

    /** Runs the service the screen started, as the system would; close() ends it. */
    public static <S extends Service> void runService(Activity screen, Class<S> service) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(screen).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(service.getName()));
        services.add(Robolectric.buildService(service, started[0]).create().startCommand(0, 1));
    }

    /** Lets the clock run in 100 ms frames, as on a phone (one long jump drops chained animations). */
    public static void frames(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger on the middle of the view, through the screen's window, once the screen has drawn what it added,
        then the next frame (a click waits for a pending layout pass). A view off the window or under another one does not get it; one cut by its scroll area fails. */
    public static void tap(Activity screen, View v) {
        frames(Duration.ofMillis(100));
        android.graphics.Rect shown = new android.graphics.Rect();
        if (!v.getGlobalVisibleRect(shown) || shown.height() < v.getHeight()) throw new AssertionError("not in view: " + shown);
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        tapAt(screen, xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
    }

    /** A finger at (x, y) of the screen's window, then the next frame. */
    public static void tapAt(Activity screen, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        frames(Duration.ofMillis(100));
    }

    /** Whether the server stand-in received a request starting so. */
    public static boolean asked(String request) {
        return server.requests().stream().anyMatch(r -> r.startsWith(request));
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The text view under root that shows the text. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Draws the screen into target/screens/name.png (needs @GraphicsMode(NATIVE)). */
    public static void snap(Activity screen, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the app at its launcher and signs the player in, up to the home screen. */
    public static WelcomeActivity signIn(String email) {
        Activity login = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        chooseAccount(login, email);
        return next(login, WelcomeActivity.class);
    }

    /** The Intent Android delivers when a DiXe is held to the phone: its chip's UID, the secret its NDEF
        record holds, and a chip that takes writes. */
    public static Intent nfcTag(String hexUid, String secret) {
        byte[] uid = new byte[hexUid.length() / 2];
        for (int i = 0; i < uid.length; i++) uid[i] = (byte) Integer.parseInt(hexUid.substring(2 * i, 2 * i + 2), 16);
        android.nfc.NdefMessage message = new android.nfc.NdefMessage(android.nfc.NdefRecord.createMime("application/games.dixes", secret.getBytes()));
        android.os.Bundle ndef = new android.os.Bundle();
        ndef.putParcelable(android.nfc.tech.Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_CARDSTATE, android.nfc.tech.Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_TYPE, android.nfc.tech.Ndef.TYPE_2);
        // The phone's NFC service for this chip: every call succeeds (0 = SUCCESS).
        android.nfc.INfcTag chip = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(android.nfc.INfcTag.class.getClassLoader(),
                new Class<?>[]{android.nfc.INfcTag.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null);
        android.nfc.Tag tag = android.nfc.Tag.createMockTag(uid, new int[]{android.nfc.tech.TagTechnology.NDEF}, new android.os.Bundle[]{ndef}, 0);
        org.robolectric.util.ReflectionHelpers.setField(tag, "mTagService", chip);
        // Robolectric's tag technologies connect without telling the Tag: the chip is taken as connected to NDEF.
        tag.setConnectedTechnology(android.nfc.tech.TagTechnology.NDEF);
        return new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag)
                .putExtra(android.nfc.NfcAdapter.EXTRA_ID, uid).putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[]{message});
    }

    /** Tells the phone's MediaPlayer about every raw sound, as the screens play them: android.resource://<package>/<id>. */
    public static void sounds() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        for (java.lang.reflect.Field f : R.raw.class.getFields())
            try {
                org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(c,
                        android.net.Uri.parse("android.resource://" + c.getPackageName() + "/" + f.getInt(null))), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /** A player's own call to the server stand-in (another phone, or setting a game up). */
    public static org.json.JSONObject call(String player, String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + GameServer.PORTS[0] + path).openConnection();
        c.setRequestProperty("jwt-token", player);
        try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8")) { return new org.json.JSONObject(s.useDelimiter("\\A").next()); }
    }
}
