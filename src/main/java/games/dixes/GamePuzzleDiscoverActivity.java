package games.dixes;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class GamePuzzleDiscoverActivity extends ParentActivity {
    private static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Index n gives the uppercase hex digit for the value n (0 to 15), so the byte 0x3F becomes
     * '3' from index 3 and 'F' from index 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * These four arrays are static, so they are shared by every instance of this activity and keep
     * their contents when the activity is recreated. They stay null until something assigns them.
     */
    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;
    /**
     * This flag is static and boxed, so it is shared across instances. It starts false, never
     * null.
     */
    public static Boolean bMusic = false;
    private int size;
    private String gameKey;
    private String sLevel;
    private String gameId;
    private String description;
    private ConstraintLayout.LayoutParams layoutParams410;
    private ConstraintLayout.LayoutParams layoutParams41;
    private ConstraintLayout.LayoutParams layoutParams5;
    private TextView tvNumberDixes;
    private TextView tvAlert;
    private TextView tvSymboles;
    private TextView tvFigures;
    private TextView tvMenu;
    private TextView tvDescription;
    private TextView tvNumber;
    private JSONArray jDixes = null;
    private JSONArray jPuzzle = null;
    private ArrayList<PuzzleDixe> alDixes = new ArrayList<PuzzleDixe>();
    /**
     * All three bonus slots start at -1 before anything assigns them.
     */
    private int bonus1 = -1;
    private int bonus2 = -1;
    private int bonus3 = -1;
    private ImageView ivBlink;
    private Animation blinkAnimation,blinkAnimation2;

    private AnimationSet as1,as2,as3;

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
    private ImageView ivSymboles;
    private ImageView ivOldStar1 = null;
    private ImageView ivOldStar2 = null;
    private ImageView ivOldStar3 = null;
    private ImageView ivNewStar1 = null;
    private ImageView ivNewStar2 = null;
    private ImageView ivNewStar3 = null;
    private ImageView ivFigures;
    private ImageView ivInfo;
    private ImageView ivMenu;

    private ImageView ivAlertUp = null;
    private ImageView ivAlertBottom = null;
    private ImageView ivAlertLeft = null;
    private ImageView ivAlertRight = null;
    private ImageView ivGood1,ivGood2,ivGood3;
    private ImageView ivBad1,ivBonus1,ivBonus2,ivBonus3;
    private ImageView ivOtherBonus1,ivOtherBonus2,ivOtherBonus3;


    private CountDownTimerView cdtView1, cdtView2, cdtView3;
    private Chronometer simpleChronometer;

    private ImageView reflect1 = null;
    private ImageView reflect2 = null;
    private ImageView reflect3 = null;
    /**
     * A factor of 1.0f means the view starts unscaled.
     */
    float mScaleFactor = 1.0f;
    private float currentX;
    private float currentY;
    private float startFocusX;
    private float startFocusY;

    private ImageView ivMiniFigure = null;
    private ImageView ivDisconnected = null;
    private String network_msg = null;
    private MediaPlayer mPlayer = null;

    Boolean scaling = false;
    private HashMap<String,Bitmap> hmEffects = new HashMap<>();

    private boolean bonus104 = false;
    private boolean bonus202 = false;
    private boolean bonus204 = false;
    private boolean bonus302 = false;
    private boolean bonus304 = false;
    private boolean bonus305 = false;
    private boolean bonus401 = false;
    private boolean bonus600 = false;
    private boolean otherbonus504 = false;
    private Bitmap bReflect;
    private Paint alphaPaint;
    /**
     * This Random is created without a seed, so each activity instance gets a different sequence.
     */
    Random rand = new Random();
    private  String text,text_ok,text_ko;

    /**
     * Both arrays have 90 slots (indexes 0 to 89). View slots start null, and id slots start at 0
     * until they are filled.
     */
    private ImageView[] ivResponse = new ImageView[90];
    private int[] idResponse = new int[90];

    private HashMap<String,Bitmap> hmFigures = new HashMap<>();

    private int level;

    private NfcAdapter mNfcAdapter;

    ConstraintLayout rootContainer;

    private Bitmap mbCubes, mbCubes2;

    private int iBorderWidth, iBorderHeight;
    ZoomableConstraintLayout clPuzzle;
    ConstraintLayout clOtherPuzzle;

    private Intent serviceIntent;

    private AsyncTask networkCall = null;

    BroadcastReceiver receiver;

    private ProgressBar pbGlobal;
}
