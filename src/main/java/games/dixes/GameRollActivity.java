package games.dixes;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.util.Random;
import java.util.Vector;

import org.json.JSONObject;

public class GameRollActivity extends ParentActivity  {

    /**
     * One generator shared by every instance. java.util.Random is thread-safe, so background tasks
     * can draw from it too.
     */
    public static final Random RANDOM = new Random();

    /**
     * Null until a task is assigned.
     */
    private AsyncTask networkCall = null;
    private String network_msg = null;
    private Boolean firstLoad = true;
    private Boolean firstRoll = true;

    // Graphic components

    private ConstraintLayout rootContainer;
    private ImageView ivDisconnected;
    private TextView    tvTurn;
    private TextView    tvFail;
    private TextView    tvAddScore;
    private ImageView   ivSymb1;
    private ImageView   ivSymb1Roll;
    private ImageView   ivSymb2;
    private ImageView   ivSymb2Roll;
    private ImageView   ivSymb3;
    private ImageView   ivSymb3Roll;
    private ImageView   ivSymb4;
    private ImageView   ivSymb4Roll;
    private ImageView   ivSymb5;
    private ImageView   ivSymb5Roll;
    private ImageView   ivSymb6;
    private ImageView   ivSymb6Roll;
    private ImageView   ivPoint1;
    private ImageView   ivPoint2;
    private ImageView   ivPoint3;
    private ImageView   ivPoint4;
    private ImageView   ivPoint5;
    private ImageView   ivPoint6;
    private ImageView   ivDel2;
    private ImageView   ivDel3;
    private ImageView   ivDel4;
    private ImageView   ivDel5;
    private ImageView   ivAdd2;
    private ImageView   ivAdd3;
    private ImageView   ivAdd4;
    private ImageView   ivAdd5;
    private EditText    etPlayer1;		// Player 1 name
    private EditText    etPlayer2;		// Player 2 name
    private EditText    etPlayer3;		// Player 3 name
    private EditText    etPlayer4;		// Player 4 name
    private EditText    etPlayer5;		// Player 5 name
    private TextView    tvPlayer;		// Current player name
    private TextView tvScore;
    private ImageView ivNextPlayer;
    private ProgressBar pbGlobal;
    private TextView tvDixes;
    private TextView tvNextPlayer;
    private TextView tvPlay;
    private TextView tvStop;
    private TextView tvDixe1;
    private TextView tvDixe2;
    private TextView tvDixe3;
    private TextView tvDixe4;
    private TextView tvDixe5;
    private TextView tvDixe6;
    private ImageView ivDixe1;
    private ImageView ivDixe2;
    private ImageView ivDixe3;
    private ImageView ivDixe4;
    private ImageView ivDixe5;
    private ImageView ivDixe6;
    private ImageView ivDixe1Roll;
    private ImageView ivDixe2Roll;
    private ImageView ivDixe3Roll;
    private ImageView ivDixe4Roll;
    private ImageView ivDixe5Roll;
    private ImageView ivDixe6Roll;
    private TextView tvRoll;

    private WheelFigures wheelFigure1;
    private WheelFigures wheelFigure2;
    private WheelFigures wheelFigure3;
    private WheelFigures wheelFigure4;
    private WheelFigures wheelFigure5;
    private WheelFigures wheelFigure6;
    private Wheel wheel1;
    private Wheel wheel2;
    private Wheel wheel3;
    private Wheel wheel4;
    private Wheel wheel5;
    private Wheel wheel6;

    private int[] intArray;
    int dixe1Symb;
    int dixe2Symb;
    int dixe3Symb;
    int dixe4Symb;
    int dixe5Symb;
    int dixe6Symb;
    private String skill1Type;		// En tête des compétences
    private String skill2Type;
    private String skill3Type;
    private String skill4Type;
    private String skill5Type;
    private String skill6Type;
    private String gameId;

    private JSONObject jDeck = null;
    private JSONObject jAccount = null;
    private File fDeck = null;
    private File fAccount = null;
    private File directory = null;
    private File fRollDixe = null;
    private ImageView ivPlay = null;
    private ImageView ivRoll = null;
    private ImageView  ivStop = null;
    private ImageView  ivFail = null;

    private int        nbPlayers = 1;       // Nb de joueurs
    /**
     * Starts at 1, like nbPlayers.
     */
    private int        iPlayer = 1;        // Compteur du joueur en cours
    private int        turn = 1;
    private int        roll = 1;
    /**
     * Five slots, the same count as sPlayers and etPlayer1..5.
     */
    private int        score[] = {0,0,0,0,0};     // Résultats des joueurs

    private int        addScore = 0;
    /**
     * Boxed with no initializer, so it stays null until assigned. Unboxing it before then throws
     * NullPointerException.
     */
    private Boolean    turnStarted;
    private Boolean    symb1Validated = false;
    private Boolean    symb2Validated = false;
    private Boolean    symb3Validated = false;
    private Boolean    symb4Validated = false;
    private Boolean    symb5Validated = false;
    private Boolean    symb6Validated = false;

    private Vector vDixes = new Vector();
    /**
     * Five slots each, the same length as score.
     */
    private int[]      iPoint1 = {0,0,0,0,0};
    private int[]      iPoint2 = {0,0,0,0,0};
    private int[]      iPoint3 = {0,0,0,0,0};
    private int[]      iPoint4 = {0,0,0,0,0};
    private int[]      iPoint5 = {0,0,0,0,0};
    private int[]      iPoint6 = {0,0,0,0,0};
    /**
     * Six slots each, unlike the five-slot arrays above.
     */
    private int[]      skill1Status = {0,0,0,0,0,0};
    private int[]      skill2Status = {0,0,0,0,0,0};
    private int[]      skill3Status = {0,0,0,0,0,0};
    private int[]      skill4Status = {0,0,0,0,0,0};
    private int[]      skill5Status = {0,0,0,0,0,0};
    private int[]      skill6Status = {0,0,0,0,0,0};
    private String     sPlayers[] = new String[5];             // Noms des joueurs

    // Random value in [min, max)
    public static long randomLong(long min, long max) {
        // The cast truncates the non-negative product, so randomLong(1, 7) gives 1 for nextDouble
        // 0.0 and 1 + 5 = 6 for 0.999. When max equals min it returns min.
        return min + (long)(RANDOM.nextDouble() * (max - min));
    }

}
