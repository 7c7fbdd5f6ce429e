package games.dixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** On'Card: from the game page to a loaded deck, the game's end (won / lost) and the first-login demo. */
@RunWith(RobolectricTestRunner.class)
public class OnCardTest {
    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.signIn(AppHost.PLAYER);
    }

    @After
    public void tearDown() {
        AppHost.close();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Loaded cards: picks the cards the solo difficulty asks for and starts. */
    static void start(GameOnCardActivity game, int cards) {
        AppHost.waitUntil(() -> ((TextView) game.findViewById(R.id.textView_card6_lvl)).length() > 0);
        for (int id : new int[]{R.id.game_on_card_card1_img, R.id.game_on_card_card2_img, R.id.game_on_card_card3_img}) {
            if (cards-- == 0) break;
            game.findViewById(id).performClick();
        }
        game.findViewById(R.id.button_start).performClick();
        AppHost.frames(Duration.ofMillis(2000));
    }

    /** The Intent GameDeckActivity sends for a chosen deck (solo, easy). */
    static Intent deck(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), GameOnCardActivity.class).putExtra("deckname", name).putExtra("mode", 1)
                .putExtra("difficulty", 1).putExtra("random", 0).putExtra("withDiXes", 0).putExtra("help", 0).putExtra("firstlogin", 0);
    }

    static Object field(GameOnCardActivity game, String name) throws Exception {
        Field f = GameOnCardActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static String end(GameOnCardActivity game) {
        return ((TextView) game.findViewById(R.id.textView_end_status)).getText().toString();
    }

    @Test
    public void playsOwnDeckFromGamePage() throws Exception {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("gameId", "4000009");
        GameActivity game = AppHost.open(GameActivity.class, page);
        game.findViewById(R.id.button_play).performClick();
        GameInitOnCardActivity init = AppHost.next(game, GameInitOnCardActivity.class);
        init.findViewById(R.id.button_create).performClick();
        GameDeckActivity decks = AppHost.next(init, GameDeckActivity.class);
        assertEquals(1, decks.getIntent().getIntExtra("mode", -1));
        assertEquals(1, decks.getIntent().getIntExtra("difficulty", -1));
        AppHost.waitUntil(() -> AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six") != null);
        AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six").performClick();
        // Play by its place on the screen: the starter-deck icons this screen adds must not lie over it.
        AppHost.tap(decks, decks.findViewById(R.id.button_toggle));
        GameOnCardActivity play = AppHost.next(decks, GameOnCardActivity.class);
        assertEquals("My six", play.getIntent().getStringExtra("deckname"));
        AppHost.waitUntil(() -> ((TextView) play.findViewById(R.id.textView_card6_lvl)).length() > 0);
        assertEquals("lvl 3", ((TextView) play.findViewById(R.id.textView_card1_lvl)).getText().toString());
        for (String path : new String[]{"/get-deck?id=4000009&deckname=My six", "/dixe?id=04A1B2C3D4E5F5", "/rolldixe-id?id=04A1B2C3D4E5F5", "/game-figure?id=3000102"})
            assertTrue(path, AppHost.server.requests().stream().anyMatch(r -> r.startsWith(path)));
        start(play, 2);
        assertTrue(shown(play, R.id.button_roll));
        AppHost.tap(play, play.findViewById(R.id.button_roll));
        AppHost.frames(Duration.ofMillis(5000));
        assertEquals(DataHolder.res.getString(R.string.msg_games_fail), ((TextView) play.findViewById(R.id.button_rollTxt)).getText().toString());
    }

    @Test
    public void setupHelpBoxTellsTheServer() {
        GameInitOnCardActivity init = AppHost.open(GameInitOnCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameInitOnCardActivity.class));
        AppHost.frames(Duration.ofMillis(1000));
        init.findViewById(R.id.checkbox_help).performClick();
        AppHost.waitUntil(() -> AppHost.asked("/set-help?gameId=4000009&help="));
    }

    /** A signed-in player without DiXes may play free mode once the checks are done: the deck choice opens. */
    @Test
    public void freeModeOpensTheDeckChoice() throws Exception {
        AppHost.reset();
        AppHost.call("nina@dixes.test", "/create-user?name=Nina&avatarType=google");
        AppHost.signIn("nina@dixes.test");
        GameInitOnCardActivity init = AppHost.open(GameInitOnCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameInitOnCardActivity.class));
        AppHost.waitUntil(() -> !shown(init, R.id.global_progressbar));
        ((android.widget.RadioButton) init.findViewById(R.id.free)).setChecked(true);
        init.findViewById(R.id.button_create).performClick();
        assertEquals(0, shadowOf(init).getNextStartedActivity().getIntExtra("mode", -1));
    }

    @Test
    public void rolledSymbolTappedOnItsSlotIsPlaced() throws Exception {
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six"));
        start(play, 2);
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(5000));
        // The roll is random: one free die is turned to card 3's first symbol, every other free die
        // away from it (two dice showing it would ask the player to choose one).
        int[] faces = (int[]) field(play, "iDixesFaces"), usage = (int[]) field(play, "iDixesUsage");
        JSONObject[] dixes = (JSONObject[]) field(play, "jDixe");
        int symb = ((JSONObject[]) field(play, "jRollDixe"))[2].getJSONObject("figures").getJSONObject("f1").getInt("s1");
        int die = -1;
        for (int d = 0; d < 6; d++)
            for (int f = 4; f >= 0 && usage[d] == 0; f--)
                if ((dixes[d].getInt("symb" + (f + 1)) == symb) == (die < 0)) {
                    faces[d] = f;
                    if (die < 0) die = d;
                    break;
                }
        View slot = play.findViewById(R.id.game_on_card_card3_symb11);
        assertSame(play.getDrawable(R.drawable.border_black_inside_white).getConstantState(), slot.getBackground().getConstantState());
        slot.performClick();
        assertSame(play.getDrawable(R.drawable.border_green_inside_white).getConstantState(), slot.getBackground().getConstantState());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void fiveCardsDoneWinAndTellTheServer() throws Exception {
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six"));
        start(play, 2);
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(5000));
        // The rolls are random: the third row of each card is filled in the game's state, then the
        // game's own check finishes the card. The two cards picked at the start count as done.
        int[] combi = (int[]) field(play, "iCardCombi");
        Map<Integer, Boolean> slots = (Map<Integer, Boolean>) field(play, "hmbSymb");
        boolean[] done = (boolean[]) field(play, "bFinalizeCards");
        for (int c = 0, open = 4; open > 1; c++) {
            if (done[c]) continue;
            combi[c] = 2;
            for (int s = 1; s <= 5; s++) slots.put((c + 1) * 100 + 30 + s, true);
            play.finishCardCombi3(c);
            AppHost.frames(Duration.ofMillis(4000));
            open--;
        }
        AppHost.frames(Duration.ofMillis(3000));
        assertEquals(DataHolder.res.getString(R.string.msg_games_gameWon), end(play));
        // The name goes unencoded: the host's HTTP client sends its space as is (a phone's encodes it).
        AppHost.waitUntil(() -> AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/oncard-end?random=false&difficulty=1&deckname=My")));
    }

    @Test
    public void timeRunsOutLosesTheGame() {
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six"));
        start(play, 2);
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(11 * 60 * 1000));
        assertEquals(DataHolder.res.getString(R.string.msg_games_lost4), end(play));
        assertTrue(AppHost.server.requests().stream().noneMatch(r -> r.startsWith("/oncard-end")));
        play.findViewById(R.id.button_end_replay).performClick();
        Intent replay = shadowOf(play).getNextStartedActivity();
        assertEquals("My six", replay.getStringExtra("deckname"));
        assertEquals(1, replay.getIntExtra("difficulty", -1));
        play.findViewById(R.id.button_end_return).performClick();
        AppHost.next(play, GameInitOnCardActivity.class);
    }

    /** Home, or a call, and back: the screen is paused and stopped, then started and resumed again. */
    static void awayAndBack(Activity screen) {
        AppHost.controller(screen).pause().stop();
        AppHost.controller(screen).restart().resume();
    }

    /** The player leaves the game for a while (Home, a call) while it loads and while it is played: back on it,
        the cards are there and the time still runs out. */
    @Test
    public void awayAndBackTheGameLoadsAndTimeStillRunsOut() {
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six"));
        // The screen gains the focus and starts loading the deck; the player leaves before it is loaded.
        AppHost.waitUntil(() -> AppHost.asked("/get-deck?id=4000009&deckname=My six"));
        awayAndBack(play);
        start(play, 2);
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(5000));
        awayAndBack(play);
        AppHost.frames(Duration.ofMillis(11 * 60 * 1000));
        assertEquals(DataHolder.res.getString(R.string.msg_games_lost4), end(play));
    }

    /** The power of a Wind Seal card (3000019), played by its die showing the figure face while a card is zoomed:
        the zoomed card is the only one to take it, and its row's symbols found only once there are marked found. */
    @Test
    public void windSealPowerOnTheZoomedCardMarksItsUniqueSymbols() throws Exception {
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six").putExtra("difficulty", 2).putExtra("random", 1));
        start(play, 1);
        // Random figures: the draw gave the card picked at the start the Wind Seal.
        ((int[]) field(play, "iFigure"))[0] = 3000019;
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(5000));
        // The roll is random: the die of card 1 is turned to its figure face.
        ((int[]) field(play, "iDixesFaces"))[0] = 5;
        play.findViewById(R.id.game_on_card_card2_img).performClick();
        play.findViewById(R.id.game_on_card_minifigure1_img).performClick();
        for (int id : new int[]{R.id.game_on_card_card2_symb11, R.id.game_on_card_card2_symb12, R.id.game_on_card_card2_symb13})
            assertSame(play.getDrawable(R.drawable.border_green_inside_white).getConstantState(), play.findViewById(id).getBackground().getConstantState());
    }

    @Test
    public void replayKeepsHelp() {
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six").putExtra("help", 1));
        start(play, 2);
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(11 * 60 * 1000));
        play.findViewById(R.id.button_end_replay).performClick();
        GameOnCardActivity again = AppHost.next(play, GameOnCardActivity.class);
        AppHost.waitUntil(() -> ((TextView) again.findViewById(R.id.textView_card6_lvl)).length() > 0);
        assertEquals(DataHolder.res.getString(R.string.msg_games_oncard1), ((TextView) again.findViewById(R.id.dialog_txt)).getText().toString());
    }

    @Test
    public void firstLoginDemoEndsBackInFirstLogin() {
        Intent demo = new Intent(RuntimeEnvironment.getApplication(), GameOnCardActivity.class).putExtra("deckname", "000start_wakan")
                .putExtra("mode", 1).putExtra("difficulty", 0).putExtra("help", 1).putExtra("firstlogin", 1);
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, demo);
        start(play, 3);
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("/starter-dixe?family=1000001&id=6")));
        play.findViewById(R.id.button_roll).performClick();
        AppHost.frames(Duration.ofMillis(11 * 60 * 1000));
        FirstLoginActivity first = AppHost.next(play, FirstLoginActivity.class);
        assertEquals(20, first.getIntent().getIntExtra("step", 0));
    }

    @Test
    public void deckTheServerRefusesEndsInAnError() {
        AppHost.server.failEndpoint("/get-deck");
        GameOnCardActivity play = AppHost.open(GameOnCardActivity.class, deck("My six"));
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataHolder.res.getString(R.string.msg_error_pageKO), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, ((TextView) play.findViewById(R.id.textView_card1_lvl)).length());
    }

    /** A DiXe of a deck tapped on the deck choice: its popup shows the figure's skill picture. */
    @Test
    public void deckDixePopupShowsItsPicture() {
        GameDeckActivity decks = AppHost.open(GameDeckActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameDeckActivity.class)
                .putExtra("gameId", "4000009").putExtra("mode", 1).putExtra("difficulty", 1));
        AppHost.waitUntil(() -> AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six") != null);
        ViewGroup column = (ViewGroup) AppHost.withText(decks.findViewById(R.id.linearLayout_decks), "My six").getParent();
        ViewGroup row = (ViewGroup) ((ViewGroup) column.getChildAt(2)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ImageView picture = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_imageview);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
    }
}
