package games.dixes;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Many fields below are static, so their values are shared by every instance of this activity and
 * stay set until the process ends or code resets them. Opening the screen again does not clear
 * them.
 */
public class GamePuzzleTrainingActivity extends ParentActivity {

    BroadcastReceiver receiver;

    ConstraintLayout rootContainer;
    ZoomableConstraintLayout clPuzzle;

    /**
     * 1.0 is the starting scale, meaning no zoom.
     */
    float mScaleFactor = 1.0f;
    /**
     * These are boxed Booleans. They start as false rather than null, so unboxing them in a
     * condition cannot throw at first use.
     */
    private Boolean scaling = false;
    private Boolean reflectsStarted = false;

    /**
     * This is static, so the music setting carries over from one instance of the activity to the
     * next.
     */
    public static Boolean bMusic = false;

    private static final String MIME_TEXT_PLAIN = "text/plain";
    private NfcAdapter mNfcAdapter;

    /**
     * This is static and not final, so a change made here is seen by every instance.
     */
    private static int iMaxRound = 30;

    private CountDownTimerView cdtView1 = null;
    private CountDownTimerView cdtView2;
    private CountDownTimerView cdtView3;

    private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;

    public static JSONArray jDixes = null;
    public static JSONArray jPuzzle = null;

    public static int minX = 1;

    private Paint alphaPaint;
    private AnimationSet as1;
    private AnimationSet as2;
    private AnimationSet as3;
    private AudioManager audioManager;
    private Bitmap bReflect;
    private Animation blinkAnimation;
    private Animation blinkAnimation2;
    private float currentX;
    private float currentY;
    private int iBorderHeight;
    private int iBorderWidth;
    private ImageView ivBad1;
    private ImageView ivBlink;
    private ImageView ivBonus1;
    private ImageView ivBonus2;
    private ImageView ivBonus3;
    private ImageView ivGood1;
    private ImageView ivGood2;
    private ImageView ivGood3;
    private ImageView ivMenu;
    private ImageView ivOtherBonus1;
    private ImageView ivOtherBonus2;
    private ImageView ivOtherBonus3;
    private ConstraintLayout.LayoutParams layoutParams41;
    private ConstraintLayout.LayoutParams layoutParams410;
    private ConstraintLayout.LayoutParams layoutParams5;
    private Bitmap mbCubes;
    private Bitmap mbCubes2;
    private ProgressBar pbGlobal;
    private Chronometer simpleChronometer;
    private int size;
    private TextView tvAlert;
    private AppCompatTextView tvEnd;
    private TextView tvMenu;
    private TextView tvNumberDixes;

    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;

    public static Date startGameDate;

    private TextView tvNumber;

    private AlertDialog alertSymboles = null;
    private AlertDialog alertFigures = null;
    private ImageView ivSymb1 = null;
    private ImageView ivSymb2 = null;
    private ImageView ivSymb3 = null;
    private ImageView ivSymb4 = null;
    private ImageView ivSymb5 = null;
    private ImageView ivSymb6 = null;
    private ImageView ivSymb7 = null;
    private ImageView ivSymb8 = null;
    private ImageView ivSymb9 = null;
    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;
    private ImageView reflect = null;
    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    private ImageView ivMiniFigure = null;

    private MediaPlayer mPlayer = null;

    private HashMap<String, Bitmap> hmEffects = new HashMap<>();

    /**
     * Created without a seed, so the sequence differs on each run.
     */
    Random rand = new Random();

    /**
     * Both arrays hold 90 slots and are meant to be indexed together, so keep their sizes equal.
     */
    private ImageView ivResponse[] = new ImageView[90];
    private int idResponse[] = new int[90];
    private HashMap<String, Bitmap> hmFigures = new HashMap<>();

    private AsyncTask networkCall = null;

    private int yToFind = 1;
    private int zToFind = 1;
    private Date last_good = null;

    private int maxBonus = 3;
    private int bonusTypeElite = 90;
    private int bonusTypeRare = 70;

    private String last_response = null;

    public static boolean firstBonus = false;
    public static Date bonus104 = null;
    public static Date bonus202 = null;
    public static Date bonus302 = null;
    public static Date bonus303 = null;
    public static Date bonus201 = null;
    public static Date bonus203 = null;
    public static Date bonus204 = null;
    public static Date bonus304 = null;
    public static Date bonus305 = null;
    public static int bonus500 = -1;

    public static boolean bonus402started = false;
    public static boolean bonus404started = false;

    public static boolean bonus502started = false;

    public static boolean bonus501started = false;

    public static boolean bonus503started = false;
    public static boolean bonus504started = false;

    public static boolean bonus600started = false;
    public static boolean bonus601started = false;
    public static boolean bonus602started = false;
    public static boolean bonus603started = false;

    public static Date bonus401started = null;
    public static Date bonus403started = null;

    /**
     * Declared with the raw type and never given a value here, so these stay null until assigned
     * and reading them before that throws.
     */
    public static Vector bonusEffects;
    public static Vector otherBonusEffects;

    public static int goods = 0;
    public static int error = 0;

    public static Date malus400timer = null;
    public static Date malus401timer = null;
    public static Date malus402timer = null;
    public static Date malus500timer = null;
    public static Date malus501timer = null;
    public static Date malus502timer = null;
    public static Date malus503timer = null;
    public static Date malus504timer = null;
    public static Date malus600timer = null;
    public static Date malus601timer = null;
    public static Date malus602timer = null;

    private String gameId;
    private String gameKey;

    /**
     * Index i maps the value i (0 to 15) to its uppercase hex digit. For example, the byte 0x3F
     * gives hexArray[3] and hexArray[15], which is "3F".
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private Intent serviceIntent;
}
