package games.dixes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.File;

import org.json.JSONObject;

public class GameInitPuzzleActivity extends ParentMenuActivity {

    private int type = 0;
    private boolean working = false;

    private Intent myIntent;
    /**
     * These flags are boxed Booleans. Without their false initializers they would start as null,
     * and unboxing them in a condition would throw NullPointerException.
     */
    private Boolean nextLevelFound = false;
    private Boolean waitChallenge = false;
    private String gameId;
    private Boolean startFromNotif = false;

    //? Widgets
    private TableLayout tlGames;
    private TableLayout tlLevels;
    private ProgressBar firstBar = null;
    private ProgressBar pbGlobal;
    private AlertDialog adDescription;
    private EditText etKey;

    // Skills
    private TextView tvSkillTxt;
    private TextView tvSkillRareTxt;
    private TextView tvSkillRare;
    private TextView tvSkillEliteTxt;
    private TextView tvSkillElite;
    private int skillRare = 20;
    private int skillElite = 10;

    // Global Elements
    private ImageView bCreate;
    private ImageView bJoin;
    private ImageView bPlay;
    private ImageView bPlayGrey;
    private TextView tvCreate;
    private TextView tvJoin;
    private TextView tvMode;
    private RadioGroup rgMode;

    private TextView tvAlert;
    private CheckBox cbSound;

    private ConstraintLayout clLevels;
    private ConstraintLayout clGames;
    private Boolean loaded = false;

    // Skill levels
    private CheckBox cbBonusChallenge;
    private CheckBox cbBonusVersus;
    private CheckBox cbMasterChallenge;
    private CheckBox cbMasterVersus;
    private CheckBox cbDiscoverElite;
    private CheckBox cbDiscoverRare;

    // Mode Options
    private RadioGroup rgVisible;
    private RadioGroup rgShared;
    private RadioButton rbInvisible;
    private RadioButton rbVisible;

    private ImageView ivHistory;
    private TextView tvHistory;
    private ImageView ivRank;
    private TextView tvRank;
    private ImageView ivRefresh;

    BroadcastReceiver receiver;

    // JSON data
    private JSONObject jPuzzleInfo = null;
    private JSONObject jOptions = null;
    private JSONObject jPuzzleEffects = null;
    private JSONObject jPuzzleGames = null;

    // Files
    private File fPuzzleInfo = null;
    private File fPuzzleEffects = null;
    private File fOptions = null;
    private File fProfile = null;

    private TextView tvTraining;
    private TextView tvPlay;
    private TextView tvChallengeAccept;
    private TextView tvChallengeRefuse;
    private TextView tvChallengeDismiss;
    private ImageView ivChallengeAccept;
    private ImageView ivChallengeRefuse;
    private ImageView ivChallengeDismiss;
    private AppCompatTextView tvChallengeMsg;
    private ImageView ivInfo;
    private ImageView ivDisconnected;

    private File directory1 = null;
    private File directory2 = null;

    /**
     * Boxed like the other flags, so it must keep its false initializer or it can be null.
     */
    private Boolean updated = false;

    /**
     * Null here means no task has been stored yet, so code using these must check for null first.
     */
    private AsyncTask networkCall = null;
    private AsyncTask optionsCall = null;
    private AsyncTask gamesCall = null;

    /**
     * Three separate flags, so each load can be tracked on its own; all start false.
     */
    private Boolean gamesLoaded = false;
    private Boolean optionsLoaded = false;
    private Boolean visibleLoaded = false;

    private Boolean canPlay = true;
    private String network_msg = null;
    private Boolean loading = false;

    private Context mContext;

    /**
     * Android creates activities through a public constructor with no arguments, so this one must
     * stay and take no parameters.
     */
    public GameInitPuzzleActivity() {
        // Initial state is set by the field initializers
    }
}
