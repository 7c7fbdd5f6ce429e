package games.dixes;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Nearly every per-card and per-dixe array below has six slots, indexed 0 to 5. Changing the count
 * means resizing all of them together.
 */
public class GameOnCardActivity extends ParentActivity {
    /**
     * lTotalTime is 10 * 60 * 1000 = 600000, which is ten minutes if read as milliseconds.
     * lTimeToPlay and lPause both start at zero.
     */
    private long lTimeToPlay,lTotalTime=10*60*1000,lPause=0;
    /**
     * These are boxed and start as null. Using one as an int before it is assigned throws a
     * NullPointerException.
     */
    private Integer icurCard,icurSymb,icurFigure;
    /**
     * These are static, so one copy is shared by every instance of this activity. They stay null
     * until something assigns them.
     */
    public static int[] iSymbolesFront,iSymbolesUp,iSymbolesFirst,iSymboles;
    private Paint alphaPaint;
    private ImageView ivDisconnected;
    private AppCompatTextView tvMessage;
    private int duration=1500,iChoosedCard=1,iNbFinishCard=1,iNbNext=3;
    private int size=0;
    private ImageView ivHelper=null,ivDialog1=null,ivDialog2=null, ivDialog3=null;
    private TextView tvDialog1=null,tvDialog2=null,tvDialog3=null;
    /**
     * Every slot in these four arrays starts as null until a JSONObject is stored in it.
     */
    private JSONObject [] jDixe=new JSONObject[6],jSkill=new JSONObject[6], jRandomSkill=new JSONObject[6] ,jRollDixe =new JSONObject[6];
    private JSONObject jDeck=null;
    private HashMap<String, Bitmap> hmFigures = new HashMap<String, Bitmap>();
    /**
     * These int arrays start with every slot at zero.
     */
    private int[] iFigure = new int[6],iCardsSteps=new int[6],iCardsCurStep=new int[6],iDixesUsage=new int[6] ;
    private ImageView [] ivSoloHardNotAvailable =new ImageView[6];
    /**
     * Both boolean arrays start with every slot false.
     */
    private boolean [] bDixesUsable=new boolean[6],bSymbsUsable=new boolean[6];
    private String deckname;
    File [] fFigure = new File[6], fFigureZoom = new File[6];
    private ImageView ivBackground=null;
    /**
     * This array holds three rows of three floats, and every value starts at 0.
     */
    private float [][] fHeightSymboles = new float[3][3];
    private Runnable buttonFlash1=null;
    /**
     * Ten bitmap slots, each null until one is loaded.
     */
    private Bitmap[] mbCubes = new Bitmap[10];
    /**
     * possibleSoloCard starts at -1, which is outside the indexes 0 to 5 of the six-slot arrays.
     */
    private int iSelectType=0,possibleSoloCard=-1;
    /**
     * Each of these thirteen-slot tables has at most one true entry. bFoundN sets only index N-1,
     * so bFound1 sets index 0 and bFound12 sets index 11. Index 12 is false in every table, and
     * bFoundFalse has no true entry. Any new table must keep the length of thirteen.
     */
    private boolean bFoundFalse[]={false,false,false,false,false,false,false,false,false,false,false,false,false};
    private boolean bFound1[]={true,false,false,false,false,false,false,false,false,false,false,false,false};
    private boolean bFound2[]={false,true,false,false,false,false,false,false,false,false,false,false,false};
    private boolean bFound3[]={false,false,true,false,false,false,false,false,false,false,false,false,false};
    private boolean bFound4[]={false,false,false,true,false,false,false,false,false,false,false,false,false};
    private boolean bFound5[]={false,false,false,false,true,false,false,false,false,false,false,false,false};
    private boolean bFound6[]={false,false,false,false,false,true,false,false,false,false,false,false,false};
    private boolean bFound7[]={false,false,false,false,false,false,true,false,false,false,false,false,false};
    private boolean bFound8[]={false,false,false,false,false,false,false,true,false,false,false,false,false};
    private boolean bFound9[]={false,false,false,false,false,false,false,false,true,false,false,false,false};
    private boolean bFound10[]={false,false,false,false,false,false,false,false,false,true,false,false,false};
    private boolean bFound11[]={false,false,false,false,false,false,false,false,false,false,true,false,false};
    private boolean bFound12[]={false,false,false,false,false,false,false,false,false,false,false,true,false};
    /**
     * One flag per card, all false at the start.
     */
    private boolean bFinalizeCards[]={false,false,false,false,false,false};
    private int curTurn[]=new int[6];
    private boolean bEasy=true,bSoloHard=false,bJokerThrowUsed=false,bRandom=true;
    private boolean bSolo = true,bZoom=true;
    /**
     * curSoloCard starts at -1, which is also outside the range 0 to 5.
     */
    private int curSoloCard=-1;
    private ImageView [] ivEffectDixe=new ImageView[6];

    private File directory=null,directory2=null,fDeck=null,directory3=null;
    private File[] fDixe=new File[6];

    private File directory4=null,directory5=null;
    private File[] fRollDixe=new File[6];
    private File[] fSkill=new File[6],fRandomSkill=new File[6];
    private File directoryZoom=null;

    private File directorySkill=null;

    private boolean bHelp110=false,bHelp115=false,bHelp400=false,bHelp420=false,bHelp501=false,bHelp521=false,bHelp541=false,bHelp561=false,bHelp581=false,bHelp601=false,bHelp621=false,bHelp631=false,bHelp641=false;

    private boolean bFirstLoad=true;

    private ImageView ivMask4=null;
    private boolean working=false;

    private ImageView ivMask=null, ivMask2=null;
    boolean bFinalFound=false;
    private ImageView[] ivCards = new ImageView [6];

    /**
     * Six cards with five symbol slots each.
     */
    private ImageView[][] ivCardsSymbs = new ImageView [6][5];
    private ImageView[] ivSwapCards = new ImageView [6];

    private boolean bGameWon=false;
    private HashMap<Integer, ImageView> hmivDixes = new HashMap<Integer, ImageView>();
    private ImageView[] curDixe=new ImageView[6], curEmptyDixe=new ImageView[6], curFigureDixe=new ImageView[6];
    private HashMap<Integer, ImageView> hmivCardsSymbs = new HashMap<Integer, ImageView>();
    private HashMap<Integer, ImageView> hmivCardSymbs = new HashMap<Integer, ImageView>();
    private ImageView [] ivCardsBorder = new ImageView[6], ivJokerCards = new ImageView[6];
    private ImageView ivMask3=null;
    private int[] iJokerCards= new int[6];
    private HashMap<Integer, Boolean> hmbSymb = new HashMap<Integer, Boolean>();
    private AppCompatTextView [] tvCardslvl = new AppCompatTextView [6],tvJokerCards= new AppCompatTextView [6];
    private ImageView [] ivCardsEvent = new ImageView [6];
    private AppCompatTextView[] tvCardsEvent = new AppCompatTextView[6];
    private AppCompatTextView[] tvCardsEffect = new AppCompatTextView[6];
    private ImageView [] ivCardsStep1 = new ImageView [6], ivCardsStep2 = new ImageView [6], ivCardsStep3 = new ImageView [6];
    private boolean bHelpShow=true;
    private ImageView [] ivCardsFamily = new ImageView [6], ivResetCards = new ImageView [6];
    private ImageView [] ivSymbs = new ImageView [6];
    private boolean bStartedWithoutLoad=false;
    private int[] iSymbLoadedCards=new int[6];
    private ImageView [] ivCardsSymb = new ImageView [6];
    private CountDownTimer cT;
    private ProgressBar pbGlobal;
    private long lMalus=0;
    private boolean [] bSwaps= new boolean[6];
    private int[] iDixesFaces = new int[6];
    private boolean bSwap=false,bEndGame=false;
    private String network_msg = null;
    private AsyncTask networkCall = null,updateCall = null;
    /**
     * These are boxed Booleans that start at false. If one is ever set to null, reading it as a
     * boolean throws.
     */
    private Boolean loaded=false,firstLoaded=false;
    /**
     * One combination value per card, each starting at 0.
     */
    private int[] iCardCombi ={0,0,0,0,0,0};
    private ImageView[] ivAnimateCard = new ImageView[6],ivAnimateSymb = new ImageView[6],ivAnimateDixe = new ImageView[6];
    private Bitmap[] bCards= new Bitmap[6];
    /**
     * iCard starts at -1, which is also outside the range 0 to 5.
     */
    private int iCard=-1;
    private ImageView ivMaskCard=null,ivCard=null,ivCardBorder=null,ivResetCard=null,ivCardEvent=null,ivCardStep1=null,ivCardStep2=null,ivCardStep3=null,ivJokerCard=null,ivSwapCard=null,ivCardSymb=null;
    private TextView tvCardlvl=null,tvCardEvent=null,tvJokerCard=null;
    private ImageView[] ivMiniFigure = new ImageView[6],ivMiniJoker = new ImageView[6],ivMiniSymb = new ImageView[6], ivAnimateMiniFigure = new ImageView[6];
    private boolean bChooseActiveCard=false;

    private ImageView ivShowSymbs=null;
    private boolean bShowSymbs=false;

    private int i3000006=0;
    private boolean b3000113=false;
    private ImageView ivChosed=null;
    private TextView tvChosed=null;
    private ConstraintLayout rootContainer;
    private ImageView ivGameBackground=null;

    private JSONObject jRollPlayer=null;
    /**
     * One flag per dixe, all false at the start.
     */
    private boolean [] bTurnDixe={false,false,false,false,false,false};
    private Runnable[] endAction6=new Runnable[6];
    /**
     * Two ints per slot across the six slots.
     */
    private int [][] iPlace= new int[6][2];
    /**
     * Two ints, both starting at 0.
     */
    private int [] iSymbSize= new int[2];
    private float factor=0.80f;

    private ImageView ivNext=null,ivAction=null;
    private TextView tvNext=null,tvAction=null;

    private int iFirstLogin=0;
    private boolean bGameStarted=false,bGameFinished=false,bRoll=true,bSoloPlay=false,bFirstRoll=true,b3000021=false,bCur3000021=false,b3000120=false,b3000018=false,b3000110=false,b3000016=false,b3000005=false,b3000002=false,b3000108=false,b3000109=false,b3000118=false,b3000119=false,b3000007=false,b3000019=false,b3000104=false,b3000012=false,bCur3000016=false,bCur3000002=false;
    private TextView tvChooseStart=null;
    private TimerLiquidJauge tjJauge=null;
    private ImageView ivBaseJauge=null,ivErrorJauge=null;
    private boolean bCanPlay=true;

    private ImageView[] ivChooseCards=new ImageView[6],ivChooseCardsBorder=new ImageView[6];
    private boolean bFail=false,bNext=false,bCurFail=false,bCurNext=false;

    private boolean bFlash=false;

    private int iMode=0,iDifficulty=0,iRandom=0,iWithDiXes=0,iHelp=0,iHelpStep=0,iHelpStepSave=0;
    private boolean bWithDixes=false;
    private int iNbTurns=1,iNbFails=0,iNbRolls=0,iNbPowers=0;

    private boolean bGlobalLoaded=false,bGlobalUpdated=false;

    private ImageView ivEndReturn=null,ivEndReplay=null,ivEndCards=null;
    private TextView tvEndCards=null,tvCardEffect=null;
}
