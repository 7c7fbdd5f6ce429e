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
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class GamePuzzleActivity extends ParentActivity {
	float mScaleFactor = 1.0f;

	private int iBorderWidth, iBorderHeight;
	private int size = 0;

	private float currentX, currentY;

	private TextView tvNumberDixes,tvMenu;
	private TextView tvNumber;
	private TextView tvAlert;
	private AppCompatTextView tvEnd;
	ZoomableConstraintLayout clPuzzle;
	ConstraintLayout rootContainer;

	BroadcastReceiver receiver;

	private Chronometer simpleChronometer;

	/**
	 * This is a boxed Boolean, so assigning null would make any unboxing read throw
	 * NullPointerException.
	 */
	private Boolean scaling = false;
	private String gameKey, gameId;

	private JSONArray jDixes = null;
	private JSONArray jPuzzle = null;


	/**
	 * Static fields are shared by every instance of this activity and outlive a recreated activity
	 * for as long as the process runs.
	 */
	public static Boolean bMusic = false;

	private Boolean reflectsStarted = false;
	private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();

	public static int[] iSymboles = null, iSymbolesFirst=null, iSymbolesFront=null, iSymbolesUp=null;

	private int bonus1 = -1, bonus2 = -1, bonus3 = -1;

	private AlertDialog alertSymboles = null;

	private AlertDialog alertFigures = null;

	private ImageView ivSymb1 = null, ivSymb2 = null, ivSymb3 = null, ivSymb4 = null, ivSymb5 = null,ivSymb6 = null, ivSymb7 = null, ivSymb8 = null, ivSymb9 = null;
	private ImageView ivAlertUp = null, ivAlertBottom = null, ivAlertLeft = null, ivAlertRight = null;

	private ImageView reflect = null, reflect1 = null, reflect2 = null, reflect3 = null;

	private ImageView ivMiniFigure = null;

	private Bitmap bReflect;

	private Animation blinkAnimation, blinkAnimation2;

	private MediaPlayer mPlayer = null;

	private HashMap<String, Bitmap> hmEffects = new HashMap<String, Bitmap>();

	private boolean bonus104 = false;
	private boolean bonus202 = false;
	private boolean bonus204 = false;
	private boolean bonus302 = false;
	private boolean bonus304 = false;
	private boolean bonus305 = false;
	private boolean bonus401 = false;
	private boolean bonus600 = false;
	private boolean otherbonus504 = false;

	private AudioManager audioManager;
	Random rand = new Random();

	/**
	 * Both this array and idResponse have 90 slots, so valid indexes run from 0 to 89.
	 */
	private ImageView[] ivResponse = new ImageView[90];

	private Bitmap mbCubes,mbCubes2;
	private ImageView ivBad1, ivGood1, ivGood2, ivGood3, ivBonus1, ivBonus2, ivBonus3, ivBlink, ivOtherBonus1, ivOtherBonus2, ivOtherBonus3;

	private ProgressBar pbGlobal;

	private Paint alphaPaint;

	private int[] idResponse = new int[90];

	private AnimationSet as1, as2, as3;

	private ConstraintLayout.LayoutParams layoutParams410, layoutParams41,layoutParams5;

	private HashMap<String, Bitmap> hmFigures = new HashMap<String, Bitmap>();

	private CountDownTimerView cdtView1, cdtView2, cdtView3;

	private NfcAdapter mNfcAdapter;
	/**
	 * Position n holds the hex digit for the value n, so an index must be a 4-bit value from 0 to
	 * 15; for example, 10 gives 'A'.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private final static String MIME_TEXT_PLAIN = "text/plain";
	private AsyncTask networkCall = null;
	private ImageView ivDisconnected = null;
	private String network_msg = null;

	private ImageView ivMenu;
	private Intent serviceIntent;

	/**
	 * Android creates activities through a public no-argument constructor, so this one must stay
	 * public and take no arguments; setup belongs in the lifecycle callbacks.
	 */
	public GamePuzzleActivity(){
	}

}
