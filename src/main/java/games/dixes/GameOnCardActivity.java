package games.dixes;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONObject;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * <h2>GameOnCardActivity.class</h2>
 * <p>
 * Game screen
 * <p>
 * Nearly every per-card and per-dixe array below has six slots, indexed 0 to 5. Changing the count
 * means resizing all of them together.
 * <p>
 * Activity for the on-card game: six cards (indexes 0 to 5), each with a figure, a dixe, event
 * step dots and up to three rows of symbols, plus one zoomed copy of a card. loadDeck sets up
 * every view and listener.
 * <p>
 * Card screen of the dixes game. Six cards and six dixes share the indexes 0..5 in the parallel
 * arrays below.
 * <p>
 * Game screen with six cards, each holding symbol slots, step markers, an event text and a joker
 * count, plus dice whose roll is played as a chain of view animations. Each step starts from the
 * end action of the step before it.
 * <p>
 * Game screen for six dixes and six cards. Each card holds three combinations of 3, 4 and 5 symbol
 * slots, completed in that order.
 * <p>
 * Builds dice and card bitmaps by drawing symbol art onto copies of base images, and sizes and
 * positions the views that show them.
 * <p>
 * Game screen whose tutorial overlay is run by the numbered steps in hideHelper, one step per
 * call.
 * <p>
 * Screen whose network loads end in NetworkCallTask; failures show either a blocking dialog or a
 * disconnected icon, depending on whether content was already loaded.
 */
@SuppressWarnings("deprecation")
public class GameOnCardActivity extends ParentActivity {
    /**
     * lTotalTime is 10 * 60 * 1000 = 600000, which is ten minutes if read as milliseconds.
     * lTimeToPlay and lPause both start at zero.
     */
    // lTimeToPlay:
    /**
     * millisUntilFinished from the last tick. It stays 0 until the first tick.
     */
    // lTotalTime:
    /**
     * Total game time in milliseconds: 10 * 60 * 1000 = 600000, which is 10 minutes. Each penalty
     * adds a twentieth of it to lMalus, so 30000 ms, or 30 seconds.
     */
    /**
     * Must share its unit with lPause, since the 15000 added there is also divided by this.
     */
    /**
     * Time budget of one game in ms. The effective time played is compared against this.
     */
    //(10 min)
    // lPause:
    /**
     * Total ms spent paused. It is subtracted from elapsed time both for the loss check and for
     * the displayed game time.
     */
    private long lTimeToPlay,lTotalTime=10*60*1000,lPause=0;
    /**
     * These are boxed and start as null. Using one as an int before it is assigned throws a
     * NullPointerException.
     */
    // icurCard:
    /**
     * This is a field, not a local variable, so after showSymbs it is left at 7.
     */
    // icurFigure, icurSymb:
    //ID de la figure en question
    // icurSymb:
    /**
     * Loop counters are fields shared by every loop in this class, so after a loop they keep their
     * end value (icurCard 7, icurFigure 4, icurSymb 6).
     */
    private Integer icurCard,icurSymb,icurFigure;
    /**
     * These are static, so one copy is shared by every instance of this activity. They stay null
     * until something assigns them.
     */
    // iSymboles:
    /**
     * Static, so these tables are shared across instances and replaced each time onCreate runs.
     */
    /**
     * Symbol codes under 100 index this table as code minus one. The per-face tables below are
     * indexed the same way for codes under 10.
     */
    public static int[] iSymbolesFront,iSymbolesUp,iSymbolesFirst,iSymboles;
    private Paint alphaPaint;
    private ImageView ivDisconnected;
    private AppCompatTextView tvMessage;
    // duration:
    /**
     * Milliseconds for the first shrink of each message, before the 500 ms hold.
     */
    /**
     * Milliseconds for the first shrink of each message; a 500 ms hold follows it.
     */
    // iChoosedCard:
    /**
     * Default of 1 chosen card. The mode and difficulty branches in onCreate override it.
     */
    // iNbFinishCard:
    /**
     * Set to 0 in mode 2, otherwise stays 1.
     */
    /**
     * Number of cards still open at which the game counts as won.
     */
    /**
     * The game is won when exactly this many cards remain unfinished.
     */
    // iNbNext:
    /**
     * Starting number of "next" uses shown on the next button.
     */
    /**
     * Number of free skips with ivNext. Each press lowers it by one until it reaches 0. After that
     * every skip costs a timer penalty unless iDifficulty is 0.
     */
    private int duration=1500,iChoosedCard=1,iNbFinishCard=1,iNbNext=3;
    private int size=0;
    // ivHelper:
    /**
     * The helper image and three bubble pairs, each an image plus its text. The third pair is only
     * ever hidden here.
     */
    private ImageView ivHelper=null,ivDialog1=null,ivDialog2=null, ivDialog3=null;
    private TextView tvDialog1=null,tvDialog2=null,tvDialog3=null;
    /**
     * Every slot in these four arrays starts as null until a JSONObject is stored in it.
     */
    // jDixe:
    // talisman
    // jRollDixe:
    // roll
    // card data
    // Store the roll for the 6 dixes
    private JSONObject [] jDixe=new JSONObject[6],jSkill=new JSONObject[6], jRandomSkill=new JSONObject[6] ,jRollDixe =new JSONObject[6];
    private JSONObject jDeck=null;
    // store figures in memory
    private HashMap<String, Bitmap> hmFigures = new HashMap<String, Bitmap>();
    /**
     * These int arrays start with every slot at zero.
     */
    // iFigure:
    //Liste des numéros des figures et des symboles que l'on associe aux dés.
    // Store the figure for the 6 dixes
    // iCardsSteps, iCardsCurStep:
    //Indique le nombre de symbole éligible de chaque carte (partant de 0).
    // iDixesUsage:
    /**
     * 0 means the card's dixe is free. Any other value is a usage code: (card index + 1) * 100 + 2
     * from the step dots, a select type, or a figure id such as 3000003.
     */
    /**
     * Per index: 0 when free, otherwise a power id or a card code such as 101 for card 0.
     */
    /**
     * One entry per dixe: 0 means free, a card-prefixed code (x01..x35) means it is held by that
     * card's element, and a 3000xxx value means it is loaded with an effect.
     */
    /**
     * One entry per dixe, indexes 0..5; 0 means free.
     */
    /**
     * One entry per die slot 0..5. 0 means free; otherwise it holds a card combination code (e.g.
     * 334) or one of the 3000xxx special usages.
     */
    /**
     * Usage code per dixe; 0 means the dixe is free.
     */
    private int[] iFigure = new int[6],iCardsSteps=new int[6],iCardsCurStep=new int[6],iDixesUsage=new int[6] ;
    private ImageView [] ivSoloHardNotAvailable =new ImageView[6];
    /**
     * Both boolean arrays start with every slot false.
     */
    // bDixesUsable:
    // faux pour les dés qui n'ont pas de symboles utilisables
    // bSymbsUsable:
    //Indique si le symbole de chaque carte est utilisable.
    private boolean [] bDixesUsable=new boolean[6],bSymbsUsable=new boolean[6];
    private String deckname;
    // fFigure:
    //Dé de la ligne courante.
    File [] fFigure = new File[6], fFigureZoom = new File[6];
    private ImageView ivBackground=null;
    /**
     * This array holds three rows of three floats, and every value starts at 0.
     */
    /**
     * Target y positions for the rows that are not active. The first index is 0 for cards 1 to 3,
     * 1 for cards 4 to 6 and 2 for the single view in hmivCardSymbs. The second index is the
     * combination row, from 0 to 2.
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
    // iSelectType:
    /**
     * 0 means no selection is pending. (card index + 1) * 100 + 2, for example 302, is set by the
     * step dots. Figure ids 3000003 and 3000008 open the symbol wheel for the card holding that
     * figure.
     */
    /**
     * 0 when idle. It holds 3000108 while a card is being chosen, a figure id while symbols load,
     * or a card code (card + 1) * 100 + 1 or + 3 during validation.
     */
    //Type de sélection en cours, 0 si aucune sélection.
    // 101 to 135 for card 0 - 601 to 635 for card 5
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
    // cards finalized, false if card can be swapped
    //Indique si chaque carte est complétée ou non.
    /**
     * True once a card's last combination is complete; indexed by card 0 to 5.
     */
    private boolean bFinalizeCards[]={false,false,false,false,false,false};
    /**
     * Completed frame cycles per die; the roll ends at 3.
     */
    private int curTurn[]=new int[6];
    private boolean bEasy=true,bSoloHard=false,bJokerThrowUsed=false,bRandom=true;
    // bSolo:
    // Do we play soloist
    // bSolo, bZoom, bSoloPlay:
    // logic
    // bSolo:
    // Play in solo mode
    // bZoom:
    //Boolean indiquant si le zoom d'une carte est actif ou non.
    private boolean bSolo = true,bZoom=true;
    /**
     * curSoloCard starts at -1, which is also outside the range 0 to 5.
     */
    // Current soloist card
    // Card used in solo
    private int curSoloCard=-1;
    //ImageView de flash sur le curDixe
    private ImageView [] ivEffectDixe=new ImageView[6];

    private File directory=null,directory2=null,fDeck=null,directory3=null;
    private File[] fDixe=new File[6];

    private File directory4=null,directory5=null;
    private File[] fRollDixe=new File[6];
    private File[] fSkill=new File[6],fRandomSkill=new File[6];
    private File directoryZoom=null;

    private File directorySkill=null;

    // bHelp601, bHelp621, bHelp631:
    // help steps already shown for powers
    private boolean bHelp110=false,bHelp115=false,bHelp400=false,bHelp420=false,bHelp501=false,bHelp521=false,bHelp541=false,bHelp561=false,bHelp581=false,bHelp601=false,bHelp621=false,bHelp631=false,bHelp641=false;

    private boolean bFirstLoad=true;

    /**
     * Dims the screen behind the helper while a bubble is shown; closing steps hide it only while
     * bEndGame is false.
     */
    private ImageView ivMask4=null;
    private boolean working=false;

    //ImageView de cadenas bien plaçé sur la carte.
    // ivMask:
    /**
     * ivMask goes with the all-cards view and ivMask2 with the single-card view.
     */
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
    // curDixe:
    //Le curDixe est utile pour le MultiAction. Il indique si un dixe a été cliqué dans la ligne actuelle et montre lequel. Réinitialisé si le dixe est swap ou remis à ses caractéristiques initiales.
    // current dixes displayed
    // curDixe, ivMiniJoker, ivEffectDixe:
    // dixe management
    // curFigureDixe:
    // icon for each dixe when we can select it
    private ImageView[] curDixe=new ImageView[6], curEmptyDixe=new ImageView[6], curFigureDixe=new ImageView[6];
    /**
     * Keyed card * 100 + figure * 10 + symbol. Card runs 1 to 6, figure 1 to 3, and figure f holds
     * f + 2 symbols. For example, 423 is card 4, figure 2, symbol 3. hmivCardSymbs below uses
     * figure * 10 + symbol for the zoomed card.
     */
    // symbols of the cards
    /**
     * Symbols of all six cards, keyed card*100+row*10+position with cards 1 to 6. For example, 412
     * is card 4, row 1, position 2.
     */
    /**
     * Keyed by card*100+figure*10+symbol, with cards counted from 1.
     */
   /**
    * Keyed by the full code card * 100 + figure * 10 + symbol, with cards counted from 1.
    */
    // Symbol views of all cards, keyed by card * 100 + figure * 10 + symbol
    /**
     * Slot views for all cards, keyed like hmbSymb.
     */
    private HashMap<Integer, ImageView> hmivCardsSymbs = new HashMap<Integer, ImageView>();
    // symbols of the reference card
    //Boîtes du bas contenant les symboles.
    /**
     * Single-card view widgets, keyed by figure × 10 + symbol without the card prefix. They are
     * only updated when iCard is not -1.
     */
    /**
     * Symbols of the single card iCard, keyed row*10+position. Rows hold 3, 4 and 5 symbols, so 23
     * is row 2, position 3.
     */
    // Symbol views of the selected card, keyed by figure * 10 + symbol
    /**
     * Slot views keyed 10 times the combination plus the slot, with no card offset, e.g. 23.
     */
    private HashMap<Integer, ImageView> hmivCardSymbs = new HashMap<Integer, ImageView>();
    // ivCardsBorder:
    // borders on cards
    private ImageView [] ivCardsBorder = new ImageView[6], ivJokerCards = new ImageView[6];
    private ImageView ivMask3=null;
    //Valeur de chaque joker de chaque carte (0 si aucun).
    // joker
    /**
     * Jokers per card, added to every slot count and reset to 0 when a combination completes.
     */
    private int[] iJokerCards= new int[6];
    /**
     * Uses the same card * 100 + figure * 10 + symbol keys as hmivCardsSymbs. The relock check in
     * the fail branch unboxes these values, so every key it reads must be present.
     */
    /**
     * Keys (card + 1) * 100 + row * 10 + column, true when the symbol is held.
     */
    //symbData
    /**
     * Uses the same keys as hmivCardsSymbs. Lookups are unboxed, so a key with no entry throws
     * NullPointerException.
     */
    /**
     * Found flag per symbol key, (card + 1) * 100 + combination * 10 + position; for example, 123
     * is card 0, second combination, third symbol.
     */
    // symb management
   /**
    * Set to true for a code once validateSymb has matched it.
    */
    /**
     * Keyed like hmivCardsSymbs; true marks a symbol to colour in validateGoodSymb.
     */
    /**
     * True once a slot is marked. Keys are 100 times (card + 1), plus 10 times the combination,
     * plus the slot, e.g. 334 for card 2, combination 3, slot 4.
     */
    private HashMap<Integer, Boolean> hmbSymb = new HashMap<Integer, Boolean>();
    // tvJokerCards:
    //TextView de valeur de chaque joker de chaque carte
    private AppCompatTextView [] tvCardslvl = new AppCompatTextView [6],tvJokerCards= new AppCompatTextView [6];
    private ImageView [] ivCardsEvent = new ImageView [6];
    private AppCompatTextView[] tvCardsEvent = new AppCompatTextView[6];
    private AppCompatTextView[] tvCardsEffect = new AppCompatTextView[6];
    private ImageView [] ivCardsStep1 = new ImageView [6], ivCardsStep2 = new ImageView [6], ivCardsStep3 = new ImageView [6];
    private boolean bHelpShow=true;
    private ImageView [] ivCardsFamily = new ImageView [6], ivResetCards = new ImageView [6];
    private ImageView [] ivSymbs = new ImageView [6];
    private boolean bStartedWithoutLoad=false;
    /**
     * -1 means no symbol is loaded on the card. Otherwise it holds the 1-based symbol index read
     * from jDixe "symbN", so DataHolder.symboles is indexed with value - 1.
     */
    /**
     * -1 when no symbol is loaded on the card.
     */
    //Numéro du symbole chargé en cours de détermination, -1 par défaut.
    /**
     * -1 means no symbol is loaded at that index.
     */
    // for loaded cards
    /**
     * -1 when no symbol is loaded for that card.
     */
    // symb LoadedCards
    /**
     * -1 means no symbol is loaded in that slot.
     */
    /**
     * Loaded symbol, indexed like the dixes; -1 means none is loaded.
     */
    private int[] iSymbLoadedCards=new int[6];
    //ImageView de symbole sur chaque vraie carte.
    private ImageView [] ivCardsSymb = new ImageView [6];
    private CountDownTimer cT;
    private ProgressBar pbGlobal;
    /**
     * Penalty in ms added to the elapsed time in the loss check. It is not part of the displayed
     * game time.
     */
    private long lMalus=0;
    //Indique si chaque carte a été swappée ou non.
    private boolean [] bSwaps= new boolean[6];
    private int[] iDixesFaces = new int[6];
    // bSwap:
    //Indique si le swap d'un dé, ou son image par défaut, est actif.
    // bEndGame:
    /**
     * While true, closing a step leaves ivMask4 in whatever state it already has.
     */
    private boolean bSwap=false,bEndGame=false;
    /**
     * Kept as a field so the icon's click dialog shows the message chosen when the failure
     * happened.
     */
    private String network_msg = null;
    private AsyncTask networkCall = null,updateCall = null;
    /**
     * These are boxed Booleans that start at false. If one is ever set to null, reading it as a
     * boolean throws.
     */
    // loaded:
    /**
     * When false, a failed load leaves the screen through a dialog; when true, the failure only
     * shows a tappable disconnected icon.
     */
    private Boolean loaded=false,firstLoaded=false;
    /**
     * One combination value per card, each starting at 0.
     */
    /**
     * 0, 1 or 2 select the row of 3, 4 or 5 symbols that completes the card.
     */
    //Combinaison possible de la carte en question. En partant de 0.
    //0=carré, 1=full, 2=grande suite
    /**
     * Per card (index 0 to 5), the number of finished combination rows. It is also the index of
     * the row now being played: 0 means row 1 and 2 means row 3.
     */
    /**
     * Completed combinations per card, from 0 to 3.
     */
    private int[] iCardCombi ={0,0,0,0,0,0};
    private ImageView[] ivAnimateCard = new ImageView[6],ivAnimateSymb = new ImageView[6],ivAnimateDixe = new ImageView[6];
    /**
     * Card bitmaps by card index 0..5, null until first created, then reused.
     */
    private Bitmap[] bCards= new Bitmap[6];
    /**
     * iCard starts at -1, which is also outside the range 0 to 5.
     */
    // zoomed card
    //Numéro de la carte actuelle (partant de 1), -1 si aucune carte n'est zoomée.
    /**
     * One-based card number, or -1 when no single card is shown.
     */
    /**
     * Selected card, 1..6 here; -1 means no card is selected.
     */
    private int iCard=-1;
    // ivMaskCard:
    //ImageView où sont affichées les informations de la carte zoomée.
    // ivJokerCard:
    //Boutons de joker.
    // ivSwapCard:
    //ImageView de changement du symbole sur la carte zoomée.
    private ImageView ivMaskCard=null,ivCard=null,ivCardBorder=null,ivResetCard=null,ivCardEvent=null,ivCardStep1=null,ivCardStep2=null,ivCardStep3=null,ivJokerCard=null,ivSwapCard=null,ivCardSymb=null;
    // tvJokerCard:
    //TextView où sont affichées les informations de la carte zoomée.
    private TextView tvCardlvl=null,tvCardEvent=null,tvJokerCard=null;
    // ivMiniFigure:
    //Miniatures des figures, des jokers et des symboles de chaque carte.
    // ivMiniJoker:
    // mini jokers
    private ImageView[] ivMiniFigure = new ImageView[6],ivMiniJoker = new ImageView[6],ivMiniSymb = new ImageView[6], ivAnimateMiniFigure = new ImageView[6];
    // signals to handle current power
    private boolean bChooseActiveCard=false;

    private ImageView ivShowSymbs=null;
    private boolean bShowSymbs=false;

    /**
     * Step of 3000006: 0 not started, 1 first turn done, 2 second turn done and ready to end.
     */
    private int i3000006=0;
    private boolean b3000113=false;
    // talisman
    private ImageView ivChosed=null;
    private TextView tvChosed=null;
    // board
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
    /**
     * Pixel positions of the six dixes, as [dixe][0] = x and [dixe][1] = y. They are filled from
     * the root height only when bWithDixes is false.
     */
    /**
     * For each column, the {x, y} position where a die view is placed.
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
    // bRoll:
    // reroll all dixes
    // b3000021, b3000018, b3000110, b3000016, b3000005, b3000118, b3000012:
    /**
     * b3000005, b3000110 and b3000012 are cleared on every roll and every skip. b3000021 is
     * cleared at the end of each roll animation and of each turn.
     */
    // bCur3000021:
    // for power 0021
    private boolean bGameStarted=false,bGameFinished=false,bRoll=true,bSoloPlay=false,bFirstRoll=true,b3000021=false,bCur3000021=false,b3000120=false,b3000018=false,b3000110=false,b3000016=false,b3000005=false,b3000002=false,b3000108=false,b3000109=false,b3000118=false,b3000119=false,b3000007=false,b3000019=false,b3000104=false,b3000012=false,bCur3000016=false,bCur3000002=false;
    private TextView tvChooseStart=null;
    // jauge
    private TimerLiquidJauge tjJauge=null;
    private ImageView ivBaseJauge=null,ivErrorJauge=null;
    private boolean bCanPlay=true;

    private ImageView[] ivChooseCards=new ImageView[6],ivChooseCardsBorder=new ImageView[6];
    private boolean bFail=false,bNext=false,bCurFail=false,bCurNext=false;

    private boolean bFlash=false;

    // iHelp, iHelpStep, iHelpStepSave:
    // help
    // iHelp:
    /**
     * Help steps only change when this is 1.
     */
    /**
     * 0 turns the tutorial off: hideHelper then only hides views and never moves iHelpStep.
     */
    // iHelpStep:
    // current help state
    /**
     * Label of the step the next hideHelper call handles. Values are labels, not counts, and have
     * gaps. A value with no branch, such as 500, makes the call do nothing.
     */
    // iHelpStepSave:
    /**
     * Step to return to after a one-off help step.
     */
    /**
     * Step to resume after a side bubble such as 110 or 601 closes. This method only reads it.
     */
    private int iMode=0,iDifficulty=0,iRandom=0,iWithDiXes=0,iHelp=0,iHelpStep=0,iHelpStepSave=0;
    private boolean bWithDixes=false;
    // iNbTurns, iNbFails, iNbRolls:
    // stats
    // iNbTurns:
    // number of turns
    // iNbPowers:
    /**
     * Counted each time a power is played or ended.
     */
    private int iNbTurns=1,iNbFails=0,iNbRolls=0,iNbPowers=0;

    private boolean bGlobalLoaded=false,bGlobalUpdated=false;

    private ImageView ivEndReturn=null,ivEndReplay=null,ivEndCards=null;
    private TextView tvEndCards=null,tvCardEffect=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_game_on_card);
        // The screen is kept on for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootContainer = findViewById(R.id.rootContainer);

        // Bundle.getInt returns 0 for a missing key. An absent "mode", "difficulty" or "random"
        // therefore acts like mode 0, difficulty 0 or random off.
        Bundle extras = getIntent().getExtras();
        deckname = extras.getString("deckname");
        iMode = extras.getInt("mode");
        iDifficulty = extras.getInt("difficulty");
        iRandom = extras.getInt("random");
        iWithDiXes = extras.getInt("withDiXes");
        iHelp = extras.getInt("help");
        iFirstLogin = extras.getInt("firstlogin");

        Log.d("GameOnCard","play with dixes : "+iWithDiXes);

        // Check if it is a solo mode
        if (iMode == 0) {
            bSolo = false;
            // Check difficulty for multi mode
            if (iDifficulty == 1)
                bEasy = false;
            else
                bEasy = true;
        } else if (iMode == 1) {
            bSolo = true;
            // Check difficulty for solo mode
            if (iDifficulty == 0) {
                bSoloHard = false;
                iChoosedCard = 3;
            } else if (iDifficulty == 1) {
                bSoloHard = false;
                iChoosedCard = 2;
            } else if (iDifficulty == 2) {
                iChoosedCard = 1;
                bSoloHard = false;
            } else if (iDifficulty == 3) {
                bSoloHard = true;
                iChoosedCard = 1;
            }
            // The dixes flag is read only in the two solo modes. Mode 0 ignores "withDiXes".
            if (iWithDiXes == 1) // solo mode + dixes
                bWithDixes = true;
        }
        else if (iMode == 2) {
            // Mode 2 forces the settings of solo difficulty 2. It also drops the finish-card count
            // from 1 to 0.
            iChoosedCard = 1;
            iDifficulty = 2;
            bSoloHard = false;
            bSolo = true;
            iNbFinishCard = 0;
            if (iWithDiXes == 1) // mode 2 + dixes
                bWithDixes = true;
        }

        // Only exactly 1 turns random figures on.
        if (iRandom == 1)
            bRandom = true;
        else
           bRandom = false;

        ivGameBackground = new ImageView(this);
        rootContainer.addView(ivGameBackground);

        ContextWrapper cw = new ContextWrapper(this);
        directory = cw.getDir("jsons", MODE_PRIVATE);
        // These directories are per locale. A deck saved under one DataHolder.locale is not found
        // after the locale changes. fDeck is the named deck file inside the deck directory.
        directory2 = cw.getDir("deck-4000009-" + DataHolder.locale, MODE_PRIVATE);
        fDeck = new File(directory2, deckname);
        directory3 = cw.getDir("dixe-" + DataHolder.locale , MODE_PRIVATE);
        directory4 = cw.getDir("onCard-" + DataHolder.locale, MODE_PRIVATE);
        directory5 = cw.getDir("skill-4000009-" + DataHolder.locale , MODE_PRIVATE);
        directoryZoom = cw.getDir("figures_zoom", MODE_PRIVATE);
        directorySkill = cw.getDir("figures_skill", MODE_PRIVATE);

        // Find text view from id
        tvCardEffect = findViewById(R.id.textView_card_card_effect_txt);
        tvCardEffect.setBackgroundResource(R.drawable.border_no);
        tvCardEffect.setTypeface(font_quicksand_bold);
        tvCardEffect.setTextColor(Color.parseColor("#000000"));

        ivMask4 = findViewById(R.id.mask4);
        ivBackground = findViewById(R.id.image_background);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        pbGlobal = findViewById(R.id.global_progressbar);
        ivShowSymbs = findViewById(R.id.show_symbs);
        tvChooseStart = findViewById(R.id.textView_startTxt);
        ivChosed = findViewById(R.id.button_start);
        tvChosed = findViewById(R.id.button_startTxt);
        tvChosed.setTypeface(font_grunge);
        tvChosed.setTextColor(Color.parseColor("#ffffff"));

        ivHelper = findViewById(R.id.helper);
        ivHelper.setImageResource(R.drawable.hanuman);
        ivDialog1 = findViewById(R.id.dialog);
        tvDialog1 = findViewById(R.id.dialog_txt);
        ivDialog2 = findViewById(R.id.dialog2);
        tvDialog2 = findViewById(R.id.dialog2_txt);
        ivDialog3 = findViewById(R.id.dialog3);
        tvDialog3 = findViewById(R.id.dialog3_txt);

        tvDialog1.setTypeface(font_quicksand_bold);
        tvDialog2.setTypeface(font_quicksand_bold);
        tvDialog3.setTypeface(font_quicksand_bold);

        // Views are looked up by building their id names at run time. Renaming a layout id breaks
        // this without a compile error. Card i goes to array index i-1, so 0..5.
        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_card" + i + "_img";
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivCards[i-1] =  findViewById(resID3);
            // All six cards start half transparent.
            ivCards[i-1].setAlpha((float) 0.5);
            String idImage2 = "game_on_card_minifigure" + i + "_img";
            int resID4 = getResources().getIdentifier(idImage2, "id", getPackageName());
            ivMiniFigure[i-1] =  findViewById(resID4);
            String idImage3 = "minicard" + i + "_joker";
            int resID5 = getResources().getIdentifier(idImage3, "id", getPackageName());
            ivMiniJoker[i-1] =  findViewById(resID5);
            String idImage4 = "minicard" + i + "_symb";
            int resID6 = getResources().getIdentifier(idImage4, "id", getPackageName());
            ivMiniSymb[i-1] =  findViewById(resID6);
        }

        ivCard = findViewById(R.id.game_on_card_card_img);

        tvNext = findViewById(R.id.button_nextTxt);
        tvNext.setTypeface(font_grunge);
        tvNext.setTextColor(Color.parseColor("#ffffff"));
        ivNext = findViewById(R.id.button_next);
        // The button label shows the count of "next" uses, which starts at 3.
        tvNext.setText(DataHolder.res.getString(R.string.msg_games_next2) + " " + iNbNext);

        tvAction = findViewById(R.id.button_rollTxt);
        tvAction.setTypeface(font_grunge);
        tvAction.setTextColor(Color.parseColor("#ffffff"));
        ivAction = findViewById(R.id.button_roll);

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_card" + i + "_event_symb";
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            Log.d("GameOnCard","game_on_card_card" + i + "_event_symb : " + resID3);
            ivCardsSymb[i-1] =  findViewById(resID3);
        }

        ivCardSymb = findViewById(R.id.game_on_card_card_event_symb);

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_effect_dixe" + i;
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivEffectDixe[i-1] =  findViewById(resID3);
        }

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_symb" + i ;
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivSymbs[i-1] =  findViewById(resID3);
        }

        tvMessage = (AppCompatTextView) findViewById(R.id.textView_message);
        tvMessage.setTypeface(font_grunge);
        tvMessage.setTextColor(Color.BLACK);
        tvMessage.setShadowLayer(10.0f, 5.0f, 5.0f, Color.WHITE);
        tvMessage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A duration of 0 applies the 4x scale at once, with no visible animation.
        tvMessage.animate().setDuration(0).scaleX(4).scaleY(4).start();

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_card" + i + "_border";
            int resID7 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivCardsBorder[i-1] =  findViewById(resID7);
        }

        ivCardBorder = findViewById(R.id.game_on_card_card_border);

        for (int i=1; i<=6; i++) {
            String idImage = "card" + i + "_joker";
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivJokerCards[i-1] =  findViewById(resID5);
        }

        ivJokerCard = findViewById(R.id.card_joker);

        for (int i=1; i<=6; i++) {
            String idImage = "card" + i + "_joker_txt";
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            tvJokerCards[i-1] =  findViewById(resID5);
        }

        tvJokerCard = (TextView) findViewById(R.id.card_joker_txt);

        ivMask = findViewById(R.id.mask);
        ivMask2 = findViewById(R.id.mask2);
        ivMaskCard = findViewById(R.id.maskCard);

        for (int i=1; i<=6; i++) {
            String idImage = "reset_card" + i;
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivResetCards[i-1] =  findViewById(resID5);
        }

        ivResetCard = findViewById(R.id.reset_card);

        for (int i=1; i<=6; i++) {
            String idImage = "swap_card" + i;
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivSwapCards[i-1] =  findViewById(resID5);
        }

        ivSwapCard = findViewById(R.id.swap_card);

        icurCard = 1;
        while (icurCard <= 6) {
            icurFigure = 1;
            while (icurFigure <= 3) {
                icurSymb = 1;
                while (icurSymb <= 5) {
                    // The condition equals icurSymb <= icurFigure + 2. That is 3 + 4 + 5 = 12
                    // slots per card, so 72 entries in each map.
                    if ((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)) {// Il n'existe pas plus de 3 symboles pour la figure 1, 4 pour la figure 2 ou 5 pour la figure 3
                        // Key packs card, figure and symbol into one number, card*100 + figure*10
                        // + symbol. For card 4, figure 2, symbol 3 this gives 423, and fs is 23.
                        // hmivCardsSymbs and hmbSymb share these keys, and every symbol starts
                        // unset (false).
                        Integer cv = icurCard * 100 + icurFigure * 10 + icurSymb;
                        Integer fs = icurFigure * 10 + icurSymb;
                        String idImage = "game_on_card_card" + icurCard + "_symb" + fs;
                        int resID2 = getResources().getIdentifier(idImage, "id", getPackageName());
                        hmivCardsSymbs.put(cv, (ImageView) findViewById(resID2));
                        hmbSymb.put(cv, false);
                    }
                    icurSymb++;
                }
                icurFigure++;
            }
            icurCard++;
        }

        icurFigure = 1;
        while (icurFigure <= 3) {
            icurSymb = 1;
            while (icurSymb <= 5) {
                if ((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)) {// Il n'existe pas plus de 3 symboles pour la figure 1, 4 pour la figure 2 ou 5 pour la figure 3
                    // The single-card view uses only the figure-symbol key, 11 to 35, with no card
                    // digit.
                    Integer fs = icurFigure * 10 + icurSymb;
                    String idImage = "game_on_card_card_symb" + fs;
                    int resID2 = getResources().getIdentifier(idImage, "id", getPackageName());
                    hmivCardSymbs.put(fs, (ImageView) findViewById(resID2));
                }
                icurSymb++;
            }
            icurFigure++;
        }

        for (int i = 1; i <= 6; i++) {
            String idTextView = "textView_card" + i + "_lvl";
            int resID = getResources().getIdentifier(idTextView, "id", getPackageName());
            tvCardslvl[i-1] = findViewById(resID);
        }

        tvCardlvl = findViewById(R.id.textView_card_lvl);

        for (int i = 1; i <= 6; i++) {
            String idImage = "game_on_card_card" + i + "_event_img";
            int resID = getResources().getIdentifier(idImage, "id", getPackageName());
            ivCardsEvent[i-1] = findViewById(resID);
        }

        ivCardEvent = findViewById(R.id.game_on_card_card_event_img);

        for (int i = 1; i <= 6; i++) {
            String idText = "game_on_card_card" + i + "_event_txt";
            int resID = getResources().getIdentifier(idText, "id", getPackageName());
            tvCardsEvent[i-1] = findViewById(resID);
        }

        tvCardEvent = findViewById(R.id.game_on_card_card_event_txt);

        for (int i = 1; i <= 6; i++) {
            String idTextView = "game_on_card_card" + i + "_effect";
            int resID = getResources().getIdentifier(idTextView, "id", getPackageName());
            tvCardsEffect[i-1] = findViewById(resID);
        }

        for (int i = 1; i <= 6; i++) {
            String idTextView = "card" + i + "_family";
            int resID = getResources().getIdentifier(idTextView, "id", getPackageName());
            ivCardsFamily[i-1] = findViewById(resID);
        }

        for (int i = 1; i <= 6; i++) {
            String idStep1 = "game_on_card_card" + i + "_step1";
            String idStep2 = "game_on_card_card" + i + "_step2";
            String idStep3 = "game_on_card_card" + i + "_step3";
            int resID1 = getResources().getIdentifier(idStep1, "id", getPackageName());
            int resID2 = getResources().getIdentifier(idStep2, "id", getPackageName());
            int resID3 = getResources().getIdentifier(idStep3, "id", getPackageName());
            ivCardsStep1[i-1] = findViewById(resID1);
            ivCardsStep2[i-1] = findViewById(resID2);
            ivCardsStep3[i-1] = findViewById(resID3);
        }

        ivCardStep1 = findViewById(R.id.game_on_card_card_step1);
        ivCardStep2 = findViewById(R.id.game_on_card_card_step2);
        ivCardStep3 = findViewById(R.id.game_on_card_card_step3);

        for (int i=1; i<=6; i++) {
            for(int j=1; j<=5; j++)
            {
                // Here j is a plain index from 1 to 5. "game_on_card_card1_symb1" is therefore a
                // different view from the two-digit "game_on_card_card1_symb11" filled into
                // hmivCardsSymbs above.
                String idImage = "game_on_card_card" + i + "_symb" + j;
                int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
                ivCardsSymbs[i-1][j-1] =  findViewById(resID3);
            }
        }

        // The drawables are loaded once and kept in DataHolder for later screens. Index 0..8 holds
        // symbols 1..9 and index 9 the character symbol.
        if (DataHolder.symboles == null)
        {
            DataHolder.symboles = new Drawable[]{ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
        }

        // The four symbol tables must keep the same order, since one index selects the same symbol
        // in each. All four end with the same character drawable. They are static and are rebuilt
        // on every onCreate.
        iSymboles = new int[]{R.drawable.symb1_transparency, R.drawable.symb2_transparency, R.drawable.symb3_transparency,
                R.drawable.symb4_transparency, R.drawable.symb5_transparency, R.drawable.symb6_transparency,
                R.drawable.symb7_transparency, R.drawable.symb8_transparency, R.drawable.symb9_transparency, R.drawable.symbole_personnage};
        iSymbolesFirst = new int[]{R.drawable.symb1_transparency_first, R.drawable.symb2_transparency_first, R.drawable.symb3_transparency_first,
                R.drawable.symb4_transparency_first, R.drawable.symb5_transparency_first, R.drawable.symb6_transparency_first,
                R.drawable.symb7_transparency_first, R.drawable.symb8_transparency_first, R.drawable.symb9_transparency_first, R.drawable.symbole_personnage};
        iSymbolesFront = new int[]{R.drawable.symb1_transparency_front, R.drawable.symb2_transparency_front, R.drawable.symb3_transparency_front,
                R.drawable.symb4_transparency_front, R.drawable.symb5_transparency_front, R.drawable.symb6_transparency_front,
                R.drawable.symb7_transparency_front, R.drawable.symb8_transparency_front, R.drawable.symb9_transparency_front, R.drawable.symbole_personnage};
        iSymbolesUp = new int[]{R.drawable.symb1_transparency_up, R.drawable.symb2_transparency_up, R.drawable.symb3_transparency_up,
                R.drawable.symb4_transparency_up, R.drawable.symb5_transparency_up, R.drawable.symb6_transparency_up,
                R.drawable.symb7_transparency_up, R.drawable.symb8_transparency_up, R.drawable.symb9_transparency_up, R.drawable.symbole_personnage};

        // initiate variables
        alphaPaint = new Paint();
        // An alpha of 150 out of 255 makes whatever is drawn with this paint about 59% opaque.
        alphaPaint.setAlpha(150);

        // Get background
        ImageView ivBackground = findViewById(R.id.image_background);
        getBackground("page","7000006", ivBackground, "");

        getOptions(ivBackground);

        // Setup cards finalization
        for (int i=0; i<=5; i++)
        {
            bFinalizeCards[i] = false;
        }
        // Setup cubes
        mbCubes[0] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe1);
        mbCubes[1] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe2);
        mbCubes[2] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe3);
        mbCubes[3] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe4);
        // The bitmap is copied only to read the size of dixe1. Index 0 holds the width and index 1
        // the height.
        iSymbSize[0] = mbCubes[0].copy(Bitmap.Config.ARGB_8888, true).getWidth();
        iSymbSize[1] = mbCubes[0].copy(Bitmap.Config.ARGB_8888, true).getHeight();
        for (int i=0; i<=5; i++)
        {
            // When random is off, iFigure is left as it was.
            if (bRandom)// Choose random figures, without duplicates
            {
                // Zero marks "not chosen yet". rand4 is never below 3000001, so the loop ends as
                // soon as a draw is not already held by an earlier slot.
                iFigure[i] = 0;
                while (iFigure[i] == 0)
                {
                    Random rand = new Random();
                    // The result is 3000000 plus 1..20, optionally plus 100. That gives 40
                    // possible ids, 3000001-3000020 and 3000101-3000120. For example, draws of 1
                    // and 6 give 3000107.
                    int rand4 = rand.nextInt(2)*100+3000000 + rand.nextInt(20)+1;
                    boolean bFigureFound = false;
                    // Only slots 0..i-1 are compared. With 40 possible values and 6 slots, a free
                    // value always exists.
                    for(int k = 0; k < i; k++)
                    {
                        if(rand4 == iFigure[k])
                        {
                            bFigureFound = true;
                        }
                    }
                    if(!bFigureFound)
                    {
                        iFigure[i] = rand4;
                    }
                }
            }
        }

        // A tap on the helper, on any of the three dialog bubbles, or on mask4 hides the helper.
        ivHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivDialog1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivDialog2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivDialog3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivMask4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        // Reconnect runs only when the connected flag is set but no account is loaded.
        if(DataHolder.connected && DataHolder.account == null){ // We are connected but the account is missing, reload it
            try {
                reconnect();
            }catch (Exception ex){
                // The generic message is the default. An exception whose message is exactly
                // "network" or "google" swaps in the matching cached-data message.
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(ex.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(ex.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                // After a failed reconnect, the disconnected icon stays visible. Tapping it opens
                // a dialog showing network_msg.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameOnCardActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        Log.d("GameDeckActivity", "onResume");
        super.onResume();
        // Reconnects when the session is flagged connected but no account is held. On failure the
        // page stays usable on its cache, and a network-failure icon shows the cause when tapped.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                // The exception message picks a more specific text: "network" or "google". Any
                // other message keeps the generic not-connected text.
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new android.app.AlertDialog.Builder(GameOnCardActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            // Runs the whole load only once, on the first gain of focus; setting firstLoaded right
            // away keeps later focus changes from reloading or starting another network call.
            if (hasFocus && !firstLoaded) {
                DataHolder.oncard_liquid_modif = 0f;
                firstLoaded = true;

                int i;
                String sDeckclear = null;
                String[] slines = new String[6];
                String[] slinesDixe = new String[6];
                String[] slinesSkill = new String[6];
                String[] slinesRandomSkill = new String[6];
                loaded = false;
                // Starter decks have no deck file. Their cards are read from files named
                // "<starter>-<index>" (for example "1000001-0" to "1000001-5"), and each roll file
                // is keyed by the card's own "identifiant".
                if (deckname.equals("000start_wakan") || deckname.equals("000start_hortus")) {
                    Log.d("GameOnCard", "starter loading");
                    String starter;
                    if (deckname.equals("000start_wakan")) {
                        starter = "1000001";
                    } else {
                        starter = "1000002";
                    }
                    // loaded starts true and any missing, empty or unreadable file below turns it
                    // false. The loop still goes on, so the other slots are filled, but one gap is
                    // enough for the cache to count as incomplete.
                    loaded = true;
                    for (i = 0; i <= 5; i++) {
                        fDixe[i] = new File(directory3, starter + "-" + i);
                        if (fDixe[i] != null && fDixe[i].exists()) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fDixe[i]));
                            // Each cache file holds one JSON object on its first line; anything
                            // after that line is ignored.
                            slines[i] = bufferedReader.readLine();
                            bufferedReader.close();
                            if (slines[i] != null && !slines[i].equals("")) {
                                jDixe[i] = new JSONObject(slines[i]);
                                String id = jDixe[i].getString("identifiant");
                                fRollDixe[i] = new File(directory4, id);
                                if ((fRollDixe[i] != null && fRollDixe[i].exists())) {
                                    bufferedReader = new BufferedReader(new FileReader(fRollDixe[i]));
                                    slinesDixe[i] = bufferedReader.readLine();
                                    bufferedReader.close();
                                    if (slinesDixe[i] != null && !slinesDixe[i].equals("")) {
                                        jRollDixe[i] = new JSONObject(slinesDixe[i]);
                                    } else {
                                        loaded = false;
                                    }
                                } else
                                    loaded = false;
                            } else {
                                loaded = false;
                            }
                        } else
                            loaded = false;
                    }
                } else {
                    if (fDeck != null && fDeck.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fDeck));
                        sDeckclear = bufferedReader.readLine();
                        bufferedReader.close();
                        if (sDeckclear != null && !sDeckclear.equals("")) {
                            Log.d("GameOnCard", "fDeck OK");
                            jDeck = new JSONObject(sDeckclear);
                            // The deck must list at least six comma-separated ids. With fewer,
                            // scardsId[i] throws, the outer catch swallows it, and the screen
                            // stays unloaded.
                            final String[] scardsId = jDeck.getString("dixesId").split(",");
                            loaded = true;
                            for (i = 0; i <= 5; i++) {
                                fDixe[i] = new File(directory3, scardsId[i]);
                                if (fDixe[i] != null && fDixe[i].exists()) {
                                    bufferedReader = new BufferedReader(new FileReader(fDixe[i]));
                                    slines[i] = bufferedReader.readLine();
                                    bufferedReader.close();
                                    if (slines[i] != null && !slines[i].equals("")) {
                                        jDixe[i] = new JSONObject(slines[i]);
                                        // Unlike starters, the roll file for a deck card is keyed
                                        // by the id from the deck list, not by the card's
                                        // "identifiant".
                                        fRollDixe[i] = new File(directory4, scardsId[i]);
                                        if ((fRollDixe[i] != null && fRollDixe[i].exists())) {
                                            bufferedReader = new BufferedReader(new FileReader(fRollDixe[i]));
                                            slinesDixe[i] = bufferedReader.readLine();
                                            bufferedReader.close();
                                            if (slinesDixe[i] != null && !slinesDixe[i].equals("")) {
                                                jRollDixe[i] = new JSONObject(slinesDixe[i]);
                                            } else {
                                                loaded = false;
                                            }
                                        } else
                                            loaded = false;
                                    } else {
                                        loaded = false;
                                    }
                                } else
                                    loaded = false;
                            }
                        }
                    }
                }
                Log.d("GameOnCard", "loaded1 : " + loaded);
                // Second pass, reached only when every card and roll file was read. It checks that
                // the skill data and both figure images exist for all six slots.
                if (loaded) {
                    for (i = 0; i <= 5; i++) {
                        final String id = jDixe[i].getString("identifiant");
                        // In random mode iFigure is left as already set and is not taken from the
                        // card. The card's id still selects jSkill, and iFigure selects
                        // jRandomSkill and the images. Integer.valueOf throws if "identifiant" is
                        // not numeric.
                        if (!bRandom)
                            iFigure[i] = Integer.valueOf(id);
                        fSkill[i] = new File(directory5, id);
                        if (fSkill[i] != null && fSkill[i].exists()) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fSkill[i]));
                            slinesSkill[i] = bufferedReader.readLine();
                            bufferedReader.close();
                            if (slinesSkill[i] != null && !slinesSkill[i].equals("")) {
                                jSkill[i] = new JSONObject(slinesSkill[i]);
                            } else {
                                loaded = false;
                            }
                        } else
                            loaded = false;

                        if (bRandom) {
                            fRandomSkill[i] = new File(directory5, String.valueOf(iFigure[i]));
                            if (fRandomSkill[i] != null && fRandomSkill[i].exists()) {
                                BufferedReader bufferedReader = new BufferedReader(new FileReader(fRandomSkill[i]));
                                slinesRandomSkill[i] = bufferedReader.readLine();
                                bufferedReader.close();
                                if (slinesRandomSkill[i] != null && !slinesRandomSkill[i].equals("")) {
                                    jRandomSkill[i] = new JSONObject(slinesRandomSkill[i]);
                                } else {
                                    loaded = false;
                                }
                            } else
                                loaded = false;
                        }

                        fFigureZoom[i] = new File(directoryZoom, String.valueOf(iFigure[i]));
                        if (fFigureZoom[i] != null && fFigureZoom[i].exists()) {
                            // The bitmap is decoded only to check that the file is a readable
                            // image and is then dropped; chooseCards decodes the same files again
                            // for display.
                            if (BitmapFactory.decodeFile(fFigureZoom[i].toString()) == null)
                                loaded = false;
                        } else {
                            loaded = false;
                        }
                        fFigure[i] = new File(directorySkill, String.valueOf(iFigure[i]));
                        if (fFigure[i] != null && fFigure[i].exists()) {
                            if (BitmapFactory.decodeFile(fFigure[i].toString()) == null)
                                loaded = false;
                        } else {
                            loaded = false;
                        }
                    }
                }
                Log.d("GameOnCard", "loaded2 : " + loaded);
                if (DataHolder.connected) {
                    if (loaded) {
                        ivChosed.setVisibility(View.VISIBLE);
                        tvChosed.setVisibility(View.VISIBLE);
                        // A complete starter is marked up to date (green button, progress hidden)
                        // and gets no network call. A complete normal deck shows orange, meaning
                        // cached data that may still be refreshed.
                        if (deckname.equals("000start_wakan") || deckname.equals("000start_hortus")) {
                            ivChosed.setImageResource(R.drawable.bouton_vert);
                            bGlobalUpdated = true;
                            pbGlobal.setVisibility(View.INVISIBLE);
                        } else
                            ivChosed.setImageResource(R.drawable.bouton_orange);
                        bGlobalLoaded = true;
                        chooseCards();
                    }
                    // Runs the network task when the cache is incomplete, and also for every
                    // normal deck to refresh it. Starters skip it only when fully loaded.
                    if (!loaded || (!deckname.equals("000start_wakan") && !deckname.equals("000start_hortus")))
                        networkCall = new NetworkCallTask(GameOnCardActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with an incomplete cache there is nothing to show, so the only way
                    // out is back to the history screen.
                    if (!loaded) {
                        new android.app.AlertDialog.Builder(GameOnCardActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameOnCardActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } else {
                        ivChosed.setVisibility(View.VISIBLE);
                        tvChosed.setVisibility(View.VISIBLE);
                        ivChosed.setImageResource(R.drawable.bouton_orange);
                        bGlobalLoaded = true;
                        chooseCards();
                    }
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void chooseCards() {
        try {
            // In solo mode, some figures get a default power label instead of their own skill
            if (bSolo) {
                for (int i = 0; i <= 5; i++) {
                    if (iFigure[i] == 3000107 || iFigure[i] == 3000114 || iFigure[i] == 3000015 || iFigure[i] == 3000014 || iFigure[i] == 3000006 || (iDifficulty != 3 && iFigure[i] == 3000118)) {
                        if (bRandom)
                            jRandomSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power));
                        else
                            jSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power));
                    } else if (iFigure[i] == 3000111 || iFigure[i] == 3000112 || iFigure[i] == 3000010 || iFigure[i] == 3000008 || (iDifficulty != 3 && iFigure[i] == 3000119)) {
                        if (bRandom)
                            jRandomSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power2));
                        else
                            jSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power2));
                    } else if (iFigure[i] == 3000115 || iFigure[i] == 3000116 || iFigure[i] == 3000013 || iFigure[i] == 3000004 || iFigure[i] == 3000011) {
                        if (bRandom)
                            jRandomSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power3));
                        else
                            jSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power3));
                    }
                }
            }
            tvChooseStart.setTypeface(font_grunge);
            tvChooseStart.setTextColor(Color.parseColor("#99660000"));
            // In solo mode the prompt names the exact number of cards to pick, iChoosedCard; the
            // start button enforces the same count.
            if (bSolo)
                tvChooseStart.setText(DataHolder.res.getString(R.string.msg_games_clickOn) + " " + iChoosedCard + " " + DataHolder.res.getString(R.string.msg_games_oncard_cardsToStart));
            else
                tvChooseStart.setText(DataHolder.res.getString(R.string.msg_games_oncard_cardsAndStart));
            tvChooseStart.setVisibility(View.VISIBLE);
            for (int i = 0; i <= 5; i++)
                ivCardsBorder[i].setVisibility(View.VISIBLE);

            // Jetons Symboles
            for (int n = 0; n <= 5; n++) {
                if (jDixe[n].getString("FamilyId").equals("1000001"))
                    ivCardsFamily[n].setImageResource(R.drawable.symbole_wakantanka);
                if (jDixe[n].getString("FamilyId").equals("1000002"))
                    ivCardsFamily[n].setImageResource(R.drawable.symbole_hortuserbarius);
            }
            // i runs 1..6 and j 1..5 to match the 1-based JSON keys "symb1".."symb5"; the arrays
            // are 0-based, hence the -1 offsets.
            for (int i = 1; i <= 6; i++) {
                for (int j = 1; j <= 5; j++) {
                    // Fresh final copy per card for the click listener; it hides the iCard field.
                    final int iCard = i - 1;
                    ivCardsSymbs[iCard][j - 1].setBackgroundResource(R.drawable.border_black_inside_white);
                    // Symbol values are 1-based indexes into DataHolder.symboles. newDrawable
                    // gives each view its own drawable, so views do not share state through one
                    // shared drawable.
                    ivCardsSymbs[iCard][j - 1].setImageDrawable(DataHolder.symboles[jDixe[iCard].getInt("symb" + (j))-1].getConstantState().newDrawable());
                    ivCardsSymbs[iCard][j - 1].setVisibility(View.VISIBLE);
                    ivCardsSymbs[iCard][j - 1].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                chooseCard(iCard);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            for (int i = 0; i <= 5; i++) {
                tvCardsEffect[i].setBackgroundResource(R.drawable.border_no);
            }
            for (int i = 0; i <= 5; i++) {
                if (!bRandom)
                    tvCardsEffect[i].setText(jSkill[i].getString("skillLabel"));
                else
                    tvCardsEffect[i].setText(jRandomSkill[i].getString("skillLabel"));
                tvCardsEffect[i].setTypeface(font_quicksand_bold);
                tvCardsEffect[i].setTextColor(Color.parseColor("#000000"));
            }
            // On the first display only, all six effect texts are fixed to one size: the smallest
            // current size minus 4 px. Example: sizes 42, 36 and 40 px give a single preset of 32
            // px. This keeps the labels uniform and a little below the tightest fit.
            if (bFirstLoad) {
                float fontSize = 0;
                for (int i = 0; i <= 5; i++) {
                    Log.d("GameOnCard", "size : " + tvCardsEffect[i].getTextSize());
                    // fontSize 0 means no size seen yet, so the first text size is always taken.
                    if (fontSize == 0 || fontSize > tvCardsEffect[i].getTextSize()) {
                        fontSize = tvCardsEffect[i].getTextSize();
                    }
                }
                for (int i = 0; i <= 5; i++) {
                    tvCardsEffect[i].setAutoSizeTextTypeUniformWithPresetSizes(new int[]{((int) fontSize - 4)}, TypedValue.COMPLEX_UNIT_PX);
                }
            }
            // The card image, its effect text and its symbols all toggle the same card through
            // chooseCard.
            for (int i = 0; i <= 5; i++) {
                final int iCard = i;
                ivCards[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            chooseCard(iCard);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                tvCardsEffect[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            chooseCard(iCard);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            for (int i = 0; i <= 5; i++) {
                ivCardsFamily[i].setVisibility(View.VISIBLE);
                tvCardslvl[i].setText("lvl " + jRollDixe[i].getString("level"));
                tvCardslvl[i].setTypeface(font_grunge);
                tvCardslvl[i].setTextColor(Color.parseColor("#99660000"));
                tvCardslvl[i].setShadowLayer(10, 5, 5, Color.GRAY);
                tvCardslvl[i].setVisibility(View.VISIBLE);
                ivCards[i].setScaleType(ImageView.ScaleType.FIT_XY);
                ivCards[i].setAlpha(1f);
                ivCards[i].setBackgroundResource(R.drawable.border_no_back_no);
                ivCards[i].setImageBitmap(BitmapFactory.decodeFile(fFigureZoom[i].toString()));
                tvCardsEffect[i].setVisibility(View.VISIBLE);
                ivMiniFigure[i].setImageBitmap(BitmapFactory.decodeFile(fFigure[i].toString()));
            }
            // The first help bubble is shown once per activity, only when help step 1 is active.
            if (iHelp == 1 && bHelpShow) {
                bHelpShow = false;
                ivHelper.bringToFront();
                ivMask4.setVisibility(View.VISIBLE);
                ivHelper.setVisibility(View.VISIBLE);
                tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard1));
                tvDialog1.setVisibility(View.VISIBLE);
                ivDialog1.setVisibility(View.VISIBLE);
            }

            ivChosed.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Counts the selected cards on each click, so the count always follows the
                        // current toggles.
                        int iChosedCard = 0;
                        for (int i = 0; i <= 5; i++) {
                            if (bFinalizeCards[i])
                                iChosedCard++;
                        }
                        // Outside solo mode any number of selected cards, even zero, may start. In
                        // solo mode it must equal iChoosedCard exactly.
                        if (!bSolo || (bSolo && iChosedCard == iChoosedCard)) {
                            // bGlobalLoaded false means no complete data yet, so only a wait
                            // message is shown. bGlobalLoaded true with bGlobalUpdated false means
                            // cached data only, and the player must confirm before starting with
                            // it.
                            if (bGlobalLoaded) {
                                if (bGlobalUpdated) {
                                    ivChosed.setImageResource(R.drawable.bouton_vert_clicked);
                                    loadDeck();
                                } else {
                                    new android.app.AlertDialog.Builder(GameOnCardActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_startWithLoad))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Records that the game started on cached data
                                                    // without the network update.
                                                    bStartedWithoutLoad = true;
                                                    ivChosed.setImageResource(R.drawable.bouton_vert_clicked);
                                                    loadDeck();
                                                }
                                            })
                                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            } else {
                                ivMask3.setVisibility(View.VISIBLE);
                                ivHelper.setVisibility(View.VISIBLE);
                                tvDialog1.setText(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2));
                                tvDialog1.setVisibility(View.VISIBLE);
                            }
                        } else if (bSolo && iChosedCard != iChoosedCard) {
                            ivHelper.bringToFront();
                            ivMask4.setVisibility(View.VISIBLE);
                            ivHelper.setVisibility(View.VISIBLE);
                            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_clickOn) + " " + iChoosedCard + " " + DataHolder.res.getString(R.string.msg_games_oncard_cardsToStart));
                            tvDialog2.setVisibility(View.VISIBLE);
                            ivDialog2.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Cleared only after a full pass without exception, so the font sizing above runs
            // again if an earlier attempt failed.
            bFirstLoad = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void chooseCard(int iCard) {
        try {
            // Each call flips the selection, so a second tap on the same card deselects it; the
            // border shows the new state.
            bFinalizeCards[iCard] = !bFinalizeCards[iCard];
            if (bFinalizeCards[iCard])
                ivCardsBorder[iCard].setImageResource(R.drawable.cadre_08_carre_vert);
            else
                ivCardsBorder[iCard].setImageResource(R.drawable.cadre_08_carre);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Resets the six card slots and loads figure bitmaps from private storage. It then builds the
	 * dixe views and registers every board listener. It reads rootContainer.getHeight() and view Y
	 * positions, so it gives useful sizes only after layout. Before layout the height is 0 and
	 * every dixe is 0 x 0. Any exception jumps to the catch at the end, which shows an error
	 * dialog and leaves the screen.
	 */
	void loadDeck() {
        try {
            // store card figures
            ContextWrapper cwSkillWrapper = new ContextWrapper(this);
            // getDir creates the private directory if it is missing. Each figure file inside it is
            // named by the decimal figure id, for example "3000018" for iFigure 3000018.
            File fSkillDirectory = cwSkillWrapper.getDir("figures_skill", Context.MODE_PRIVATE);

            // In the tutorial, loading the deck moves the helper to step 8 before it is hidden.
            if (iHelp == 1) {
                iHelpStep = 8;
                hideHelper();
            }

            tvChooseStart.setVisibility(INVISIBLE);
            ivChosed.setVisibility(INVISIBLE); tvChosed.setVisibility(INVISIBLE);

            // Card borders of finalized cards keep their current image. Every other per-card
            // overlay is hidden here and shown again later once its data is set.
            for(int c=0;c<=5;c++) {
                if(!bFinalizeCards[c])                                  ivCardsBorder[c].setImageResource(R.drawable.cadre_08_carre);
                ivCardsFamily[c].setVisibility(View.INVISIBLE);         tvCardslvl[c].setVisibility(INVISIBLE);
                tvCardsEffect[c].setVisibility(INVISIBLE);
                for(int s=0;s<=4;s++)    ivCardsSymbs[c][s].setVisibility(INVISIBLE);

                // reset figure card
                ivCards[c].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivCards[c].setAlpha(0.5f);
                ivCards[c].setBackgroundResource(R.drawable.border_no_inside_white);

                // prepare picture process
                fFigure[c] = new File(fSkillDirectory, String.valueOf(iFigure[c]));

                // get cards joker
                ivCardsBorder[c].setVisibility(View.VISIBLE);
                ivJokerCards[c].setVisibility(View.VISIBLE);
                tvJokerCards[c].setTypeface(font_grunge);
                tvJokerCards[c].setTextColor(Color.parseColor("#99660000"));
                tvJokerCards[c].setShadowLayer(10, 5, 5, Color.GRAY);
                tvJokerCards[c].setVisibility(View.VISIBLE);
            }

            // symb reveal
            ivShowSymbs.setVisibility(View.VISIBLE);
            ivShowSymbs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bShowSymbs = !bShowSymbs;
                        showSymbs();
                    } catch (Exception e) { e.printStackTrace();      }
                }
            });


            // zoomed card joker
            tvJokerCard.setTypeface(font_grunge);
            tvJokerCard.setTextColor(Color.parseColor("#99660000"));
            tvJokerCard.setShadowLayer(10, 5, 5, Color.GRAY);

            // Bitmaps are cached under the figure id as a string. Two cards with the same figure
            // share one key, and the last decode wins. decodeFile returns null for a missing or
            // unreadable file, so the map can hold null.
            for(int c=0;c<=5;c++) {

                // prepare pictures process
                hmFigures.put(String.valueOf(iFigure[c]), BitmapFactory.decodeFile(fFigure[c].toString()));

                // set events fonds
                tvCardsEvent[c].setBackgroundResource(R.drawable.border_no);
                tvCardsEffect[c].setBackgroundResource(R.drawable.border_no);
            }

            // set symb draw
            for(int f=1;f<=6;f++)
                for(int s=1;s<=5;s++) {
                    ivCardsSymbs[f-1][s-1].setBackgroundResource(R.drawable.border_black_inside_white);
                    // "symb1" to "symb5" are 1-based indexes into DataHolder.symboles. A value of
                    // 0, or one past the array end, throws and aborts the whole load. newDrawable
                    // gives each view its own Drawable instance rather than one shared object.
                    ivCardsSymbs[f-1][s-1].setImageDrawable(DataHolder.symboles[jDixe[f-1].getInt("symb"+s) - 1].getConstantState().newDrawable());
                }


            // get symbs heights for zoom
            for(int f=0;f<=2;f++)		fHeightSymboles[0][f] = hmivCardsSymbs.get(111+f*10).getY();
            // Keys 111, 121 and 131 above, and 411, 421 and 431 here, are symbol 1 of figures 1 to
            // 3 on cards 1 and 4. Row [2] reads the zoomed card's 11, 21 and 31. getY is 0 until
            // the views have been laid out.
            for(int f=0;f<=2;f++)		fHeightSymboles[1][f] = hmivCardsSymbs.get(411+f*10).getY();
            for(int f=0;f<=2;f++)		fHeightSymboles[2][f] = hmivCardSymbs.get( 11+f*10).getY();

            // Only FamilyId "1000001" and "1000002" set an icon. Any other id leaves the family
            // view with its previous image.
            for(int c=0;c<=5;c++) {
                // set family symbs
                if(jDixe[c].getString("FamilyId").equals("1000001"))
                    ivCardsFamily[c].setImageResource(R.drawable.symbole_wakantanka);
                if(jDixe[c].getString("FamilyId").equals("1000002"))
                    ivCardsFamily[c].setImageResource(R.drawable.symbole_hortuserbarius);
            }

            for(int c=0;c<=5;c++) {
                // The level string is shown as is after "lvl ", for example "lvl 3".
                tvCardslvl[c].setText("lvl "+jRollDixe[c].getString("level"));
                tvCardslvl[c].setTypeface(font_grunge);
                tvCardslvl[c].setTextColor(Color.parseColor("#99660000"));
                tvCardslvl[c].setShadowLayer(10, 5, 5, Color.GRAY);
                tvCardslvl[c].setVisibility(View.VISIBLE);
            }
            // The event icon is chosen by eventType: "Turn" gets one image, and every other value
            // gets the throwing image.
            for(int c=0;c<=5;c++) {
                if(jRollDixe[c].getString("eventType").equals("Turn")) {
                    ivCardsEvent[c].setImageResource(R.drawable.dixeoncard_event_turn);
                } else {
                    ivCardsEvent[c].setImageResource(R.drawable.dixeoncard_event_throwing);
                }
                if(!bEasy) {
                    ivCardsEvent[c].setVisibility(VISIBLE);
                    tvCardsEvent[c].setText(jRollDixe[c].getString("eventTxt"));
                    tvCardsEvent[c].setTypeface(font_quicksand);
                    tvCardsEvent[c].setTextColor(Color.parseColor("#000000"));
                    tvCardsEvent[c].setVisibility(VISIBLE);


                    // eventSteps is parsed with Integer.valueOf, so text that is not a number
                    // throws and aborts the load. The value sets how many dots show: 0 shows one
                    // dot, 1 shows two, 2 shows three. A negative value shows none, and 3 or more
                    // shows only two, because the third dot needs exactly 2. In easy mode
                    // iCardsSteps is not set here at all.
                    iCardsSteps[c] = Integer.valueOf(jRollDixe[c].getString("eventSteps"));
                    if(iCardsSteps[c]>=0)           ivCardsStep1[c].setVisibility(VISIBLE);
                    if(iCardsSteps[c]>=1)           ivCardsStep2[c].setVisibility(VISIBLE);
                    if(iCardsSteps[c]==2)           ivCardsStep3[c].setVisibility(VISIBLE);

                }
                // bRandom selects the label from jRandomSkill instead of jSkill. The same choice
                // is repeated in the solo long-press on the mini figure.
                if(bRandom)
                    tvCardsEffect[c].setText(jRandomSkill[c].getString("skillLabel"));
                else
                    tvCardsEffect[c].setText(jSkill[c].getString("skillLabel"));
                tvCardsEffect[c].setTypeface(font_quicksand_bold);
                tvCardsEffect[c].setTextColor(Color.parseColor("#000000"));
            }

            // Load background image from the internal storage
            for(int c=0;c<=5;c++) {
                // A file that exists but does not decode leaves the card's image unchanged.
                if (fFigure[c] != null) {
                    if(fFigure[c].exists()) {
                    	if(BitmapFactory.decodeFile(fFigure[c].toString())!=null)
                            ivCards[c].setImageBitmap(BitmapFactory.decodeFile(fFigure[c].toString()));
                    }
                }
            }

            // prepare full dixes table
            size = (int)(rootContainer.getHeight()*0.175f);
            // size is 17.5% of the root height, for example 175 px for a 1000 px root. In solo
            // mode factor 0.8 makes it 140 px.
            for(int c=0;c<=5;c++) {
                curEmptyDixe[c]  = new ImageView(this);
                curFigureDixe[c]  = new ImageView(this);

                // factor is a field and is read again when the dixes are placed below, so it must
                // be set before that placement runs.
                if(bSolo) factor = 0.8f; else factor=1.0f;
                // One LayoutParams object is shared by the four views of this dixe. A change to it
                // applies to all four.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) Math.floor(size * factor), (int) Math.floor(size * factor));
                curEmptyDixe[c].setLayoutParams(params);
                curEmptyDixe[c].setScaleType(ImageView.ScaleType.FIT_XY);
                curEmptyDixe[c].setAdjustViewBounds(true);
                curEmptyDixe[c].setImageBitmap(createEmptyDixe(0, c));
                curEmptyDixe[c].setVisibility(View.INVISIBLE);

                curFigureDixe[c].setLayoutParams(params);
                curFigureDixe[c].setScaleType(ImageView.ScaleType.FIT_XY);
                curFigureDixe[c].setAdjustViewBounds(true);
                curFigureDixe[c].setImageBitmap(createEmptyDixe(0, c));
                curFigureDixe[c].setVisibility(View.INVISIBLE);

                curDixe[c] = new ImageView(this);
                curDixe[c].setLayoutParams(params);
                curDixe[c].setScaleType(ImageView.ScaleType.FIT_XY);
                // Every dixe starts with the same drawn face. ivEffectDixe and ivMiniJoker copy it
                // below.
                curDixe[c].setImageBitmap(createDixe("3", "2", "5", 0 , c));

                curDixe[c].setAdjustViewBounds(true);
                // In solo mode the dixe stays half transparent until a roll sets free dixes back
                // to alpha 1.
                if(bSolo)   curDixe[c].setAlpha(0.5f);
                ivSoloHardNotAvailable[c] = new ImageView(this);
                ivSoloHardNotAvailable[c].setLayoutParams(params);
                ivSoloHardNotAvailable[c].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ivSoloHardNotAvailable[c].setImageResource(R.drawable.delete);
                ivSoloHardNotAvailable[c].setAdjustViewBounds(true);
                ivSoloHardNotAvailable[c].setAlpha(0.2f);
                ivSoloHardNotAvailable[c].setVisibility(View.INVISIBLE);

                // The effect dixe and the mini joker get new Drawable instances built from the
                // dixe's image, so they do not share one Drawable object with curDixe.
                ivEffectDixe[c].setImageDrawable(curDixe[c].getDrawable().getConstantState().newDrawable());
                ivMiniJoker[c].setImageDrawable(curDixe[c].getDrawable().getConstantState().newDrawable());

            }

            // fade second and third figure symbs
            for (icurCard=1;icurCard<=6;icurCard++)
                for (icurFigure=1;icurFigure<=3;icurFigure++)
                    for (icurSymb=1;icurSymb<=5;icurSymb++)
                        if(  (icurFigure == 2 && icurSymb <= 4)
                                || (icurFigure == 3 && icurSymb <= 5)    )
                            hmivCardsSymbs.get(icurCard * 100 + icurFigure * 10 + icurSymb).setAlpha(0.5f);

            // set events & UI
            for(int c=0;c<=5;c++) {

                // set events
                iDixesUsage[c]=0;
                // Per-card state for a new deck: -1 means no symbol is loaded, step 0 means no dot
                // is ticked, usage 0 means the dixe is free, and joker 0 means no joker.
                iSymbLoadedCards[c]=-1;
                // The listeners below outlive the loop, so they capture this final copy of c.
                final int iCurDixe = c;

                iCardsCurStep[c] = 0;
                bDixesUsable[c]=true; bSymbsUsable[c]=true;
                iJokerCards[c] = 0; // no joker choosed

                bSwaps[c] = false;


                // long click on card
                ivCards[c].setOnLongClickListener(new OnLongClickListener()  {
                    public boolean onLongClick(View view) {
                        try {
                            // iCard is -1 when no card is zoomed, otherwise the 1-based number of
                            // the zoomed card. That is why the zoomed card matches when iCurDixe
                            // == iCard - 1. A long press toggles the zoom.
                            Log.d("GameOnCard", "iCard : " + iCard);

                            if(!bGameFinished) {
                                if (iCard == -1) doZoom(iCurDixe);
                                else doUnzoom();
                            }
                        } catch (Exception e) { e.printStackTrace();      }
                        return true;   }  });

                ivMiniFigure[c].setOnLongClickListener(new OnLongClickListener()  {
                    public boolean onLongClick(View view) {
                        try {
                        if(!bGameFinished) {

                            // Long press on a mini figure has three outcomes. In solo mode it
                            // shows the skill label. On a card that is not finalized it undoes the
                            // loaded symbol, usage and step dots. On a finalized card it only
                            // frees the usage and hides the effect dixes.
                            if(bSolo) {
                                if(bRandom)
                                    tvCardEffect.setText(jRandomSkill[iCurDixe].getString("skillLabel"));
                                else
                                    tvCardEffect.setText(jSkill[iCurDixe].getString("skillLabel"));
                                tvCardEffect.setVisibility(View.VISIBLE);
                            }
                            else if(!bFinalizeCards[iCurDixe]) {
                                // reset pillule symb load
                                iSymbLoadedCards[iCurDixe] = -1;
                                ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);
                                ivMiniFigure[iCurDixe].setVisibility(INVISIBLE);

                                // reset pillule usage
                                iDixesUsage[iCurDixe]=0;

                                // reset pillule
                                tvCardsEvent[iCurDixe].setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                tvCardsEvent[iCurDixe].setBackgroundResource(R.drawable.border_no);

                                iCardsCurStep[iCurDixe] = 0;
                                ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);

                                if(iCardsSteps[iCurDixe]>=0)      ivCardsStep1[iCurDixe].setVisibility(VISIBLE);
                                if(iCardsSteps[iCurDixe]>=1)      ivCardsStep2[iCurDixe].setVisibility(VISIBLE);
                                if(iCardsSteps[iCurDixe]==2)      ivCardsStep3[iCurDixe].setVisibility(VISIBLE);

                                ivCardsEvent[iCurDixe].setVisibility(VISIBLE);

                                // reset card
                                if(iCurDixe==iCard-1) {
                                    // The zoomed view mirrors the small card, so it is reset the
                                    // same way when it shows this card.
                                    tvCardEvent.setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                    tvCardEvent.setBackgroundResource(R.drawable.border_no);
                                    tvCardEvent.setVisibility(VISIBLE);
                                    ivCardSymb.setVisibility(INVISIBLE);
                                    ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                                    ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                                    ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                                    if(iCardsSteps[iCurDixe]>=0)        ivCardStep1.setVisibility(VISIBLE);
                                    if(iCardsSteps[iCurDixe]>=1)        ivCardStep2.setVisibility(VISIBLE);
                                    if(iCardsSteps[iCurDixe]==2)        ivCardStep3.setVisibility(VISIBLE);
                                    ivCardEvent.setVisibility(VISIBLE);
                                }

                            } else {
                                // reset pillule usage
                                iDixesUsage[iCurDixe] = 0;
                                ivEffectDixe[iCurDixe].setVisibility(INVISIBLE);
                                ivMiniJoker[iCurDixe].setVisibility(INVISIBLE);
                            }

                        }
                        } catch (Exception e) { e.printStackTrace();      }
                        return true;   }  });

                ivMiniFigure[c].setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    try {
                    if(!bGameFinished) {

                        // The visible overlays decide the action, checked in this order: a visible
                        // joker loads the dixe, a visible symbol goes to the branch below, and
                        // anything else calls doEffect.
                        Log.d("GameOnCard", "ivMiniFigure click");
                        // do joker ?
                        if(ivMiniJoker[iCurDixe].getVisibility()== View.VISIBLE) {
                            Log.d("GameOnCard", "ivMiniFigure click - ivMiniJoker visible : doLoadedDixe");
                            doLoadedDixe(iCurDixe);
                        } else

                        // dixe load symb ?
                        if(ivMiniSymb[iCurDixe].getVisibility()==View.VISIBLE) {

                            // Runs after the 1 second fade to hide the symbol. It also cancels the
                            // animation, so a fade still running does not change the alpha again.
                            Runnable onEnd = new Runnable()  {
	                            public void run() {
	                            	try {
		                                ivMiniSymb[iCurDixe].setVisibility(INVISIBLE);
		                                ivMiniSymb[iCurDixe].animate().cancel();
	                            	} catch (Exception e) { e.printStackTrace();      }
	                            }
	                        };

                            // Since bSolo must be true, this is bSolo and (not bWithDixes or not
                            // bSoloPlay). Every other case, coop games included, falls through to
                            // the plain fade in the else branch.
                            if (bSolo && (!bSolo || !bWithDixes || !bSoloPlay)) {

                                // With physical dixes in solo mode, before a roll has been played,
                                // a tap only shows the roll hint.
                                if (bSolo && bWithDixes && !bSoloPlay) {
                                    showHelp("msg_games_oncard_roll");
                                }

                                else if (!bWithDixes && iSelectType != 0 && iSelectType != 101 && iSelectType != 102 && iSelectType != 201 && iSelectType != 202 && iSelectType != 301 && iSelectType != 302 && iSelectType != 401 && iSelectType != 402 && iSelectType != 501 && iSelectType != 502 && iSelectType != 601 && iSelectType != 602 && !bFinalizeCards[iCurDixe]) {

                                    // The effect is applied only when no wheel selection is open,
                                    // meaning iSelectType is not 0 and not a card step code 101 to
                                    // 602. It also needs bWithDixes false, a card that is not
                                    // finalized, and bSymbsUsable. The ivCardsSymb click handler
                                    // repeats this test word for word, so the two must stay in
                                    // step. iSelectType is stored as this card's usage, then
                                    // validated, and cleared only after resetUsable.
                                    if (bSymbsUsable[iCurDixe]) {
                                        iDixesUsage[iCurDixe] = iSelectType;
                                        ivMask.setVisibility(INVISIBLE); ivMask2.setVisibility(INVISIBLE);

                                        // hide symb wheel
                                        resetLoadedSymbs();

                                        // validate symb
                                        validateSymb();
                                        validateCombi(iCurDixe);

                                        // reset symb usable
                                        resetUsable();

                                        iSelectType = 0;

                                        // contextualise
                                        showSymbs();

                                        iSymbLoadedCards[iCurDixe] = -1;
                                        iCardsCurStep[iCurDixe] = 0;

                                        flashSymb(iCurDixe, ivCardsSymb[iCurDixe]);
                                    }
                                }

                                // free dixe
                                else if ((!bSolo && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe]) || (bSolo && bWithDixes) || (bSolo && !bWithDixes && bFirstRoll && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe])) {
                                    // Frees the card's symbol and dixe. In coop mode this needs a
                                    // loaded symbol on a finalized card. In solo mode it always
                                    // applies with physical dixes, and otherwise only on the first
                                    // roll with a loaded symbol on a finalized card.
                                    iSymbLoadedCards[iCurDixe] = -1;

                                    // free pillule
                                    iDixesUsage[iCurDixe] = 0;

                                    // reset pillule
                                    ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);

                                    flashDixe(iCurDixe);
                                    // The 1000 ms fade to alpha 0 ends in onEnd, which hides the
                                    // view. Alpha is not restored here, so whatever shows the
                                    // symbol again sets alpha back to 1.
                                    ivMiniSymb[iCurDixe].animate().setDuration(1000).alpha(0).withEndAction(onEnd).start();
                                }

                            } else {
	                            ivMiniSymb[iCurDixe].animate().setDuration(1000).alpha(0).withEndAction(onEnd).start();
                            }
                        }
                        // do dixe
                        else {
                            doEffect(iCurDixe);
                        }

                    }
                     } catch (Exception e) { e.printStackTrace();      }
                }  });

                ivCards[c].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
                        try {
                            // A short tap on a card acts only while no card is zoomed.
                            if (iCard == -1) doEffect(iCurDixe);
                        } catch (Exception e) { e.printStackTrace();      }
                    }  });
            }

			tvCardEffect.setOnLongClickListener(new OnLongClickListener()  {
				public boolean onLongClick(View view) {
					try {
						if (!bGameFinished) {
							tvCardEffect.setVisibility(INVISIBLE);
						}
					} catch (Exception e) { e.printStackTrace();      }
					return true;     }  });

            // The ivAction and ivNext listeners are registered only inside this solo block, which
            // closes after the ivNext listener.
            if(bSolo) {
                tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));
                flashButton(ivAction); ivAction.setVisibility(VISIBLE); tvAction.setVisibility(VISIBLE);


            // start
            ivAction.setOnClickListener(new OnClickListener() {
				// The action button plays two roles. While bRoll is true it rolls. Otherwise it
				// ends the turn as a failure and switches the button back to roll.
				public void onClick(View view) {
                try {
	                Log.d("GameOnCardActivity", "ivAction bCanPlay : " + bCanPlay);

                    if(!bGameFinished) {


                    // bCanPlay blocks repeated taps. It is cleared at the start of a roll or turn
                    // end, and set again when the play can continue.
                    if (bCanPlay) {

                    	// fade button
                        ivAction.animate().cancel();
                        // Stops the running button animation and snaps the button to full opacity
                        // within 1 ms.
                        ivAction.animate().alpha(1f).setDuration(1).start();

                        // reset background effects and clear selection
                        clearLoadedRollEffect();

						Log.d("GameOnCardActivity", "ivAction set bPlay false");

                        // fade next
                        ivNext.setAlpha(0.5f);
						Log.d("GameOnCard", "ivAction - bRoll : " + bRoll + "; bPlaySolo : " + bSoloPlay);

                        // first time only
                        if(!bGameStarted) {
                            // chrono
                            startCountDownTimer();
                            if(iHelp==1)    hideHelper();

                            bGameStarted = true;
                        }

                        // if iHelp, hide at start
                        if(iHelp == 1)
                            if (iHelpStep == 300 || iHelpStep == 320 || iHelpStep == 330 || iHelpStep == 340) {
                                hideHelper();
                            }

                        // hide next
                        ivNext.setVisibility(View.INVISIBLE); tvNext.setVisibility(View.INVISIBLE);

                        // roll
                        if (bRoll) {
	                        // Counts dixes whose usage is 0. Coop mode counts all six. The first
	                        // roll of a turn needs at least 3 free dixes. With 4 in use only 2 are
	                        // free, so the hint is shown and nothing else changes, and bCanPlay
	                        // stays true.
	                        int iAvailableDixes = 0; for(int c=0;c<=5;c++) if(iDixesUsage[c]==0) iAvailableDixes++;
	                        if(!bSolo) iAvailableDixes=6; // coop game doesn't care about rollable dixes
	                        if(bFirstRoll && iAvailableDixes<3) {
	                        	if(bFirstRoll && iAvailableDixes<3) { /* show help, not enough dixes */  Log.d("GameOnCard", "shoHelp not enough dixes"); showHelp("msg_games_oncard_free_dixes");            } } else {
								Log.d("GameOnCard", "iAvailableDixes : "+iAvailableDixes);
								// lock roll fire
								bCanPlay = false;
								// new turn, new roll
								iNbRolls++;
								bSoloPlay = true;
								bFirstRoll = false;
								b3000005 = false; b3000110 = false; b3000012= false;

								// pause
								DataHolder.gameOnCardPause = false;

								// Timeline: the button grows to 1.1 over 500 ms, then this run
								// shrinks it to 0.01 over 400 ms, then the inner onEnd restores
								// scale 1. That is about 900 ms in total. Inside run, the name
								// onEnd refers to the inner field, not to this local.
								final Runnable onEnd = new Runnable() {
									Runnable onEnd = new Runnable() {
										public void run() {
											// handle button switch roll->turn
											if(!b3000021) {
												// b3000021 is read when the animation ends, not when
												// the roll starts. When it is false the button
												// becomes the red fail button and bRoll ends. When
												// it is true the roll button stays and next is
												// hidden. It is cleared at the end either way.
												ivAction.setVisibility(INVISIBLE); tvAction.setVisibility(INVISIBLE);
												ivAction.setImageResource(R.drawable.bouton_rouge);
												tvAction.setText(DataHolder.res.getString(R.string.msg_games_fail));
												bRoll = false;
											}
											ivAction.setAlpha(1f); tvAction.setAlpha(1f);

											// could have to play again
											if(bWithDixes) {
												ivAction.setVisibility(VISIBLE); tvAction.setVisibility(VISIBLE);
												if(b3000021) {
													ivNext.setVisibility(INVISIBLE); tvNext.setVisibility(INVISIBLE);
												}

												Log.d("GameOncard", "turnDixe - b3000016 : " + b3000016);
												if(b3000016) {
													ivNext.setVisibility(VISIBLE); tvNext.setVisibility(VISIBLE);
												}
												ivAction.setAlpha(1f); ivNext.setAlpha(1f);
											}
											tvAction.animate().cancel();       tvAction.setScaleX(1f); tvAction.setScaleY(1f);     ivAction.setScaleX(1f); ivAction.setScaleY(1f);
											b3000021 = false;
										}    };

									public void run() {
										ivAction.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).withEndAction(onEnd).start();
										tvAction.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).start();
									}    };

								ivAction.setAlpha(0.5f); tvAction.setAlpha(0.5f);
								ivAction.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).withEndAction(onEnd).start();
								tvAction.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).start();

								// throw remaining free dixes if needed
								if(!b3000021) bRoll = false;

								// bRoll has already been set false above, before the animation
								// ends, when b3000021 is false. Only free dixes are turned, and
								// none when bWithDixes is true. The "not available" marks are
								// cleared on every roll.
								for(int c=0;c<=5;c++) {
									// Turning a dixe makes it fully opaque again, undoing the solo
									// half-transparency.
									if(iDixesUsage[c]==0 && !bWithDixes) {
									curDixe[c].setAlpha(1f);
									turnDixe(c);
									}

									ivSoloHardNotAvailable[c].setVisibility(INVISIBLE);
								}
								// With physical dixes play is unlocked at once. Otherwise bCanPlay
								// stays false in this branch.
								if(bWithDixes) {

									// can play again
									Log.d("GameOncard", "turnDixe - b3000016 : " + b3000016);
									if(b3000016) b3000016 = false;

									// unlock fire
									bCanPlay = true;
								}

								bJokerThrowUsed = false;

								b3000118 = false; b3000018 = false;

								// Set only if a finalized card whose figure is 3000018 or 3000106
								// has its own free dixe on face 5.
								boolean bDo3000018 = false;
								for(int c=0;c<=5;c++) {
									if ((iFigure[c] == 3000018 || iFigure[c] == 3000106) && bFinalizeCards[c] && iDixesFaces[c]==5 && iDixesUsage[c]==0)    bDo3000018 = true;
								}
								Log.d("GameOnCard", "after turn, bDo3000018 : " + bDo3000018);

								// count free dixes showing face 5
								int iDo3000018 = 0;
								if(bDo3000018) for(int c=0;c<=5;c++) {
									if(iDixesFaces[c]==5 && iDixesUsage[c]==0)  iDo3000018++;
								}
								Log.d("GameOnCard", "after turn, iDo3000018 : " + iDo3000018);
								// b3000018 is set only when exactly one free dixe shows face 5.
								// For example, two free fives give a count of 2, and it stays
								// false.
								if(iDo3000018==1) b3000018 = true;

                                // This tutorial step shows once per game, after more than 15
                                // rolls.
                                if(iHelp == 1 && iNbRolls>15 && !bHelp641) {
                                        bHelp641 = true;
                                        iHelpStepSave = iHelpStep;
                                        iHelpStep = 641;
                                        hideHelper();
                                }


						}
                    } else {
						// lock roll fire
						bCanPlay = false;
						// new turn, new roll
						iNbRolls++;
						// This turn-end branch counts as a failure: both iNbTurns and iNbFails go
						// up, unlike a skip with ivNext, which only counts a turn.
						bSoloPlay = true;
						bFirstRoll = false;
						b3000005 = false; b3000110 = false; b3000012= false;

						// pause
						DataHolder.gameOnCardPause = true;

						final Runnable onEnd = new Runnable() {
							Runnable onEnd = new Runnable() {
								public void run() {
									// change button
									ivAction.setImageResource(R.drawable.bouton_vert);
									tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));

									tvAction.animate().cancel();
									ivAction.setAlpha(1f); tvAction.setAlpha(1f);
									tvAction.setScaleX(1f); tvAction.setScaleY(1f); ivAction.setScaleX(1f); ivAction.setScaleY(1f);
								}    };

							public void run() {
								ivAction.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).withEndAction(onEnd).start();
								tvAction.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).start();
							}    };

						ivAction.setAlpha(0.5f); tvAction.setAlpha(0.5f);
						ivAction.setVisibility(VISIBLE); tvAction.setVisibility(VISIBLE);
						ivAction.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).withEndAction(onEnd).start();
						tvAction.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).start();

						// abandon
						iNbTurns++;
                        iNbFails++;
                        // if roll again, show missing dixes
                        if(bSolo && (iDifficulty == 0 || iDifficulty == 1)) {
                            // At difficulty 0 or 1, the end-of-turn hint shows only if at least
                            // one dixe is in use.
                            int iDo = 0;
                            for (int f = 0; f <= 5; f++) {
                                if (iDixesUsage[f] != 0)    iDo++;
                            }

                            if(iDo != 0 )   showHelp("msg_games_end_turn");
                        }

	                    // show failure
	                    clearLoadedTurnEffect();
	                    clearLoadedCombiEffect();

						if(curSoloCard==-1) {
							bFail=true;
							// A fail with no chosen card, or with a card whose iCardCombi is not
							// 0, adds lTotalTime / 20 to lMalus: 30000 ms with the default 10
							// minutes. The gauge rises by 5% of the root height over 3 s.
							// Difficulty 0 sets bFail without the penalty.
							if(iDifficulty!=0) {

								// add roll turn penality
								lMalus = lMalus + (lTotalTime / 20);
								// show jauge timer malus
								ivBaseJauge.animate().translationYBy(rootContainer.getHeight()*-0.05f).setDuration(3000).start();
								tjJauge.animate().translationYBy(rootContainer.getHeight()*-0.05f).setDuration(3000).start();
								flashJauge(Color.RED);

							}
						}
						else if(iCardCombi[curSoloCard]!=0) {
							bFail=true;
							if(iDifficulty!=0) {
								// add roll turn penality
								lMalus = lMalus + (lTotalTime / 20);
								// show jauge timer malus
								ivBaseJauge.animate().translationYBy(rootContainer.getHeight()*-0.05f).setDuration(3000).start();
								tjJauge.animate().translationYBy(rootContainer.getHeight()*-0.05f).setDuration(3000).start();
								flashJauge(Color.RED);
							}
						}

						// Counts the set hmbSymb flags of each figure on the chosen card. Keys are
						// (card index + 1) * 100 + figure * 10 + symbol, so card index 2 reads 311
						// to 313, 321 to 324 and 331 to 335. The card is reset if it has a joker,
						// or if the figure picked by iCardCombi (0, 1 or 2 for figures 1, 2 or 3)
						// has any flag set.
						if(curSoloCard!=-1) {
						    // relock card ?
                            int iDo1 = 0; if(hmbSymb.get((1+curSoloCard)*100+11)) iDo1++; if(hmbSymb.get((1+curSoloCard)*100+12)) iDo1++; if(hmbSymb.get((1+curSoloCard)*100+13)) iDo1++;
                            int iDo2 = 0; if(hmbSymb.get((1+curSoloCard)*100+21)) iDo2++; if(hmbSymb.get((1+curSoloCard)*100+22)) iDo2++; if(hmbSymb.get((1+curSoloCard)*100+23)) iDo2++;
                                          if(hmbSymb.get((1+curSoloCard)*100+24)) iDo2++;
                            int iDo3 = 0; if(hmbSymb.get((1+curSoloCard)*100+31)) iDo3++; if(hmbSymb.get((1+curSoloCard)*100+32)) iDo3++; if(hmbSymb.get((1+curSoloCard)*100+33)) iDo3++;
                                          if(hmbSymb.get((1+curSoloCard)*100+34)) iDo3++; if(hmbSymb.get((1+curSoloCard)*100+35)) iDo3++;

                            // if joker on card, relock
                            if( iJokerCards[curSoloCard]!=0 ||
								(iCardCombi[curSoloCard]==0 && iDo1!=0) ||
								(iCardCombi[curSoloCard]==1 && iDo2!=0) ||
								(iCardCombi[curSoloCard]==2 && iDo3!=0) )
                                resetCard(curSoloCard);

							ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre);
						}
                        // Both are cleared so that the next turn starts with no card chosen.
                        curSoloCard = -1; possibleSoloCard = -1;


						bRoll = true;
						bFirstRoll = true;
                        if(!bWithDixes) {
                            for(int c=0;c<=5;c++) {
                                // Free dixes show their figure face and the dixe fades out. Only
                                // the free dixe with the highest index gets the 300 ms fade whose
                                // end action restores bCanPlay. For example, if dixe 5 is in use
                                // and dixe 4 is free, dixe 4 carries it and lower free dixes fade
                                // in 200 ms. If all six dixes are in use, none fades and bCanPlay
                                // is not set back in this branch.
                                if(iDixesUsage[c]==0) {
                                    curFigureDixe[c].setImageBitmap(createFigureDixe(c));
                                    curFigureDixe[c].setVisibility(View.VISIBLE);
                                    curFigureDixe[c].setAlpha(1f);
                                    // the last free dixe unlocks play when its fade ends
                                    if((iDixesUsage[5]==0 && c==5) || (iDixesUsage[5]!=0 && iDixesUsage[4]==0 && c==4) || (iDixesUsage[5]!=0 && iDixesUsage[4]!=0 && iDixesUsage[3]==0 && c==3) || (iDixesUsage[5]!=0 && iDixesUsage[4]!=0&& iDixesUsage[3]!=0 && iDixesUsage[2]==0 && c==2) ||  (iDixesUsage[5]!=0 && iDixesUsage[4]!=0&& iDixesUsage[3]!=0&& iDixesUsage[2]!=0 && iDixesUsage[1]==0 && c==1) || (iDixesUsage[5]!=0 && iDixesUsage[4]!=0&& iDixesUsage[3]!=0&& iDixesUsage[2]!=0&& iDixesUsage[1]!=0 && iDixesUsage[0]==0 && c==0))
                                        curDixe[c].animate().setDuration(300).alpha(0).withEndAction(new Runnable()      {
                                            public void run() {   bCanPlay = true; ivAction.setAlpha(1f); ivNext.setAlpha(1f); }
                                        }).start();
                                    else      curDixe[c].animate().setDuration(200).alpha(0).start();
                                }
                            }
                        } else {
                            // With physical dixes nothing fades, so play is unlocked at once.
                            bCanPlay = true;
                            ivAction.setAlpha(1f); ivNext.setAlpha(1f);
                        }
						hideCard();

						for(int c=0;c<=5;c++) {
							Log.d("GameOnCard", "clearAnimation 4");
							ivMiniFigure[c].clearAnimation();
								   ivMiniFigure[c].setVisibility(INVISIBLE); ivMiniJoker[c].setVisibility(INVISIBLE);
						}
                        tvCardEffect.setVisibility(INVISIBLE);

						flashButton(ivAction);
						// After the turn ends no solo play is active until the next roll sets
						// bSoloPlay again.
						bSoloPlay = false;

                        if(iHelp == 1 && !bHelp521) {
                            bHelp521 = true;
                            iHelpStepSave = iHelpStep;
                            iHelpStep = 521;
                            hideHelper();
                        }
						b3000021 = false;

			}
                    }
                    }
				} catch (Exception e) { e.printStackTrace();      }
                }});


            // Skips the turn without counting a fail. Unlike the fail branch it leaves bCanPlay
            // and the chosen card's symbols alone, and only resets the card's border.
            ivNext.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
				try {
                    if (!bGameFinished && bCanPlay) {

                        // pause
                        DataHolder.gameOnCardPause = true;

	                    final Runnable onEnd = new Runnable()      {
		                    Runnable onEnd = new Runnable() {
			                    public void run() {
				                    tvNext.setVisibility(INVISIBLE);       ivNext.setVisibility(INVISIBLE);
				                    tvNext.animate().cancel();           ivNext.setAlpha(1f); tvNext.setAlpha(1f);
				                    ivNext.setScaleX(1f); ivNext.setScaleY(1f);     tvNext.setScaleX(1f); tvNext.setScaleY(1f);
			                    }    };

		                    public void run() {
			                    ivNext.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).withEndAction(onEnd).start();
			                    tvNext.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).start();
		                    }   };

	                    ivNext.setAlpha(0.5f);
	                    tvNext.setAlpha(0.5f);
	                    ivNext.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).withEndAction(onEnd).start();
	                    tvNext.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).start();

                        // abandon
                        iNbTurns++;
                        // if roll again, show missing dixes
                        if(bSolo && (iDifficulty == 0 || iDifficulty == 1)) {
                            int iDo = 0;
                            for (int f = 0; f <= 5; f++) {
                                if (iDixesUsage[f] != 0)    iDo++;
                            }

                            if(iDo != 0 )   showHelp("msg_games_end_turn");
                        }
                        b3000005 = false; b3000110 = false; b3000012= false;
                        if(curSoloCard!=-1) ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre);
                        tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));
                        bRoll = true;
                        bFirstRoll = true;

                        // hide disabled cards
                        if(!bWithDixes) {
                            // No end action here: bCanPlay keeps the value it had before the skip.
                            for(int c=0;c<=5;c++) {
                                if(iDixesUsage[c]==0) {
                                    curFigureDixe[c].setImageBitmap(createFigureDixe(c));
                                    curFigureDixe[c].setVisibility(View.VISIBLE);
                                    curFigureDixe[c].setAlpha(1f);
                                    curDixe[c].animate().setDuration(200).alpha(0).start();
                                }
                            }
                        }
                        flashButton(ivAction);
                        ivAction.setImageResource(R.drawable.bouton_vert);

						bSoloPlay = false;
                        curSoloCard = -1; possibleSoloCard = -1;

                        // reset background effects and clear selection
                        clearLoadedTurnEffect();

                        b3000021 = false;
                        // With iNbNext = 3 the label reads "2", then "1", then the label alone at
                        // 0. Once it is 0, no more decrements happen, and each further skip costs
                        // 30 s (lTotalTime / 20) with a yellow flash, unless difficulty is 0.
                        if(iNbNext==0) {
                            if(iDifficulty!=0) {

                                // add roll turn penality
                                lMalus = lMalus + (lTotalTime / 20);
                                // show jauge timer malus
                                ivBaseJauge.animate().translationYBy(rootContainer.getHeight()*-0.05f).setDuration(3000).start();
                                tjJauge.animate().translationYBy(rootContainer.getHeight()*-0.05f).setDuration(3000).start();
                                flashJauge(Color.YELLOW);


                            }
                        }
                        else if(iNbNext==1) { iNbNext--; tvNext.setText(DataHolder.res.getString(R.string.msg_games_next2)); }
                        else {
                            iNbNext--; tvNext.setText("");
                            tvNext.setText(DataHolder.res.getString(R.string.msg_games_next2)+" "+String.valueOf(iNbNext));
                        }
                        hideCard();

                        for(int c=0;c<=5;c++) {
	                        Log.d("GameOnCard", "clearAnimation 5");
                            ivMiniFigure[c].clearAnimation();
                            ivMiniFigure[c].setVisibility(INVISIBLE); ivMiniJoker[c].setVisibility(INVISIBLE);
                        }
                        tvCardEffect.setVisibility(INVISIBLE);

                        bNext = true;

                        if(iHelp == 1 && !bHelp501) {
                            bHelp501 = true;
                            iHelpStepSave = iHelpStep;
                            iHelpStep = 501;
                            hideHelper();
                        }

                    }
                } catch (Exception e) { e.printStackTrace();      }
                }});
            }


            // set image events
            for(int c=0;c<=5;c++) {
                // Index captured for the effect dixe and mini joker listeners, which act on the
                // same card.
                final int iCurDixe = c;        // to pass real i to onLongClick

                ivEffectDixe[c].setOnLongClickListener(new OnLongClickListener()  {
                    public boolean onLongClick (View view)  {
		                try {
		                	doLongClickEffect(iCurDixe);
					} catch (Exception e) { e.printStackTrace();      }
	                return true;   } });

            	ivMiniJoker[c].setOnLongClickListener(new OnLongClickListener()  {
            		public boolean onLongClick (View view)  {
            			try {
            			doLongClickEffect(iCurDixe);
            		} catch (Exception e) { e.printStackTrace();      }
            		return true;   } });

	            ivEffectDixe[c].setOnClickListener(new OnClickListener()  {
	                public void onClick(View view) {
                	try {
	                    doLoadedDixe(iCurDixe);
                	} catch (Exception e) { e.printStackTrace();      }
	                }});

	            ivMiniJoker[c].setOnClickListener(new OnClickListener()  {
	                public void onClick(View view) {
	                	try {
	                    doLoadedDixe(iCurDixe);
	                	} catch (Exception e) { e.printStackTrace();      }
	                }});

            } // end for c


            // set fonction for wheel
            for(int i=1;i<=5;i++) {
                // Wheel slot i (1 to 5) loads the card's "symb" + i value, so slot and symbol slot
                // stay aligned.
                final int iCurSymb = i;

                ivSymbs[i-1].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
                	try {
                        if (!bGameFinished) {    // puzzle or tile wheel

                            // Card step codes map to card indexes: 102 gives 0, 202 gives 1, and
                            // so on up to 602, which gives 5. The matching card shows the chosen
                            // symbol in gold in place of its event text and dots.
                            if (iSelectType == 102 || iSelectType == 202 || iSelectType == 302 || iSelectType == 402 || iSelectType == 502 || iSelectType == 602) {
                                int iCurCard = 0;
                                if(iSelectType == 102)              iCurCard = 0;
                                else if (iSelectType == 202)        iCurCard = 1;
                                else if (iSelectType == 302)        iCurCard = 2;
                                else if (iSelectType == 402)        iCurCard = 3;
                                else if (iSelectType == 502)        iCurCard = 4;
                                else if (iSelectType == 602)        iCurCard = 5;

                                ivCardsSymb[iCurCard].setAlpha(1f);
                                ivCardsSymb[iCurCard].setImageDrawable(DataHolder.symboles[jDixe[iCurCard].getInt("symb" + iCurSymb) - 1].getConstantState().newDrawable());
                                ivCardsSymb[iCurCard].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                                ivCardsSymb[iCurCard].setVisibility(View.VISIBLE);
                                tvCardsEvent[iCurCard].setText("");
                                iSymbLoadedCards[iCurCard] = jDixe[iCurCard].getInt("symb" + iCurSymb);
                                tvCardsEvent[iCurCard].setBackgroundResource(R.drawable.border_no_black);
                                ivCardsStep1[iCurCard].setVisibility(INVISIBLE);
                                ivCardsStep2[iCurCard].setVisibility(INVISIBLE);
                                ivCardsStep3[iCurCard].setVisibility(INVISIBLE);
                                ivCardsEvent[iCurCard].setVisibility(INVISIBLE);

                                for(int s=0;s<=4;s++)                       ivSymbs[s].setVisibility(View.INVISIBLE);
                                ivMask.setVisibility(View.INVISIBLE); ivMask2.setVisibility(View.INVISIBLE);
                                // Clearing the selection here also lets the mask close normally
                                // next time. The zoom checks below do not read iSelectType.
                                iSelectType = 0;

                                // if current zoomed card
                                if(iCard!=-1 && iCard == curSoloCard) {

                                    ivCardSymb.setAlpha(1f);
                                    ivCardSymb.setImageDrawable(DataHolder.symboles[jDixe[iCurCard].getInt("symb" + iCurSymb) - 1].getConstantState().newDrawable());
                                    ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                                    ivCardSymb.setBackgroundResource(R.drawable.border_no_black);
                                    ivCardSymb.setVisibility(View.VISIBLE);
                                    tvCardEvent.setText("");
                                    tvCardEvent.setVisibility(INVISIBLE);
                                    tvCardEvent.setBackgroundResource(R.drawable.border_no_black);
                                    ivCardStep1.setVisibility(INVISIBLE);
                                    ivCardStep2.setVisibility(INVISIBLE);
                                    ivCardStep3.setVisibility(INVISIBLE);
                                    ivCardEvent.setVisibility(INVISIBLE);

                                }

                                // if a card is zoomed
                                if(iCard!=-1) {

                                    ivMiniFigure[iCurCard].setAlpha(1f);
                                    // This reads iSymbLoadedCards for the card, so it must stay
                                    // after the line above that stores the chosen symbol.
                                    ivMiniFigure[iCurCard].setImageDrawable(DataHolder.symboles[iSymbLoadedCards[iCurCard] - 1].getConstantState().newDrawable());
                                    ivMiniFigure[iCurCard].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                                    ivMiniFigure[iCurCard].setVisibility(View.VISIBLE);

                                }

                            } else if (iSelectType == 3000008 || iSelectType == 3000003) {

                                // select set, apply
                                int iCurCard = 0; for(int i=0;i<=5;i++)      if(iFigure[i] == iSelectType)        iCurCard = i;

                                // The card is the one whose figure id equals iSelectType. If
                                // several match, the last index wins. If none matches, card 0 is
                                // used.
                                ivCardsSymb[iCurCard].setAlpha(1f);
                                ivCardsSymb[iCurCard].setImageDrawable(DataHolder.symboles[jDixe[iCurCard].getInt("symb" + iCurSymb) - 1].getConstantState().newDrawable());
                                ivCardsSymb[iCurCard].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                                ivCardsSymb[iCurCard].setVisibility(View.VISIBLE);

                                // if a card is zoomed
                                if(iCard!=-1) {
                                    ivMiniSymb[iCurCard].setAlpha(1f);
                                    ivMiniSymb[iCurCard].setImageDrawable(DataHolder.symboles[jDixe[iCurCard].getInt("symb" + iCurSymb) - 1].getConstantState().newDrawable());
                                    ivMiniSymb[iCurCard].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                                    ivMiniSymb[iCurCard].setVisibility(View.VISIBLE);
                                }

                                iSymbLoadedCards[iCurCard] = jDixe[iCurCard].getInt("symb" + iCurSymb);
                                ivCardsSymb[iCurCard].setBackgroundResource(R.drawable.border_no_black);

                                // block dixe
                                if (iSelectType == 3000003 && bSolo) {
                                    // For 3000003 in solo mode, the card's dixe is marked as used
                                    // with the figure id and dimmed, then curSoloCard's
                                    // combination is checked again.
                                    iDixesUsage[iCurCard] = iFigure[iCurCard];
                                    curDixe[iCurCard].setAlpha(0.5f);
                                    // if is in combi of current card (!), validate it
                                    validateCombi(curSoloCard);
                                }

                                // reset wheel and selection
                                for(int s=0;s<=4;s++)                      ivSymbs[s].setVisibility(View.INVISIBLE);
                                ivMask.setVisibility(View.INVISIBLE); ivMask2.setVisibility(View.INVISIBLE);
                                iSelectType = 0;

                                // reset all dixes alpha
                                for(int d=0;d<=5;d++) {
                                    ivEffectDixe[d].setAlpha(1f); if(iCard!=-1) ivMiniJoker[d].setAlpha(1f);
                                }

                                // if current zoomed card
                                if(iCard!=-1 && iCard == curSoloCard) {
                                    ivCardSymb.setAlpha(1f);
                                    ivCardSymb.setImageDrawable(DataHolder.symboles[jDixe[iCurCard].getInt("symb" + iCurSymb) - 1].getConstantState().newDrawable());
                                    ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                                    ivCardSymb.setBackgroundResource(R.drawable.border_no_black);
                                    ivCardSymb.setVisibility(View.VISIBLE);
                                }

                            }

                        }
                	} catch (Exception e) { e.printStackTrace();      }
                }
                }  );


            }

            // click symb on card
            for(int c=0;c<=5;c++) {
                final int iCurDixe = c;
            	ivCardsSymb[c].setOnLongClickListener(new OnLongClickListener()  {
	                public boolean onLongClick(View view) {
                	try {
                        if(!bGameFinished && iCard==-1) {

                            // Long press on a card's symbol with no selection open. A card that is
                            // not finalized gets a full reset of its symbol, usage and dots. A
                            // finalized card is only freed in coop mode or on the first solo roll.
                            if(iSelectType == 0 && !bFinalizeCards[iCurDixe]) {
                                iSymbLoadedCards[iCurDixe]=-1;
                                ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);
                                iDixesUsage[iCurDixe] = 0;
                                tvCardsEvent[iCurDixe].setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                tvCardsEvent[iCurDixe].setBackgroundResource(R.drawable.border_no);
                                iCardsCurStep[iCurDixe] = 0;
                                ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);

                                if(iCardsSteps[iCurDixe]>=0)      ivCardsStep1[iCurDixe].setVisibility(VISIBLE);
                                if(iCardsSteps[iCurDixe]>=1)      ivCardsStep2[iCurDixe].setVisibility(VISIBLE);
                                if(iCardsSteps[iCurDixe]==2)      ivCardsStep3[iCurDixe].setVisibility(VISIBLE);
                                ivCardsEvent[iCurDixe].setVisibility(VISIBLE);

                            }

                            else if((!bSolo && iSelectType == 0 && bFinalizeCards[iCurDixe]) || (bSolo && bFirstRoll && iSelectType == 0 && bFinalizeCards[iCurDixe])){

                                    // reset pillule symb load
                                    iSymbLoadedCards[iCurDixe]=-1;

                                    // free pillule
                                    iDixesUsage[iCurDixe] = 0;
                                    curDixe[iCurDixe].setAlpha(1f);

                                }


                        }
					} catch (Exception e) { e.printStackTrace();      }
                	return true;
                }    });

            	ivCardsSymb[c].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
                	try {
                    	Log.d("GameOnCard", "ivCardsSymb[i]");

                        if (!bGameFinished && iCard==-1) {

                            // load selected effect on this card
                            if(!bWithDixes && iSelectType != 0 && iSelectType != 101 && iSelectType != 102 && iSelectType != 201 && iSelectType != 202 && iSelectType != 301 && iSelectType != 302 && iSelectType != 401 && iSelectType != 402 && iSelectType != 501 && iSelectType != 502 && iSelectType != 601 && iSelectType != 602 && !bFinalizeCards[iCurDixe]) {

                                // The same apply and free conditions as the ivMiniFigure click
                                // above, repeated so that tapping the symbol on the board behaves
                                // like tapping the mini figure.
                                if(bSymbsUsable[iCurDixe]) {
                                    iDixesUsage[iCurDixe] = iSelectType;
                                    ivMask.setVisibility(INVISIBLE); ivMask2.setVisibility(INVISIBLE);

                                    // hide symb wheel
                                    resetLoadedSymbs();

                                    // validate symb
                                    validateSymb();
                                    validateCombi(iCurDixe);

                                    // reset symb usable
                                    resetUsable();

                                    iSelectType = 0;

                                    // contextualise
                                    showSymbs();

                                    iSymbLoadedCards[iCurDixe] = -1;
                                    iCardsCurStep[iCurDixe] = 0;

                                    flashSymb(iCurDixe, ivCardsSymb[iCurDixe]);
                                }

                            } else if((!bSolo && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe]) || (bSolo && bWithDixes) || (bSolo && !bWithDixes && bFirstRoll && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe]))  {
                                    // reset pillule symb load
                                    iSymbLoadedCards[iCurDixe] = -1;

                                    // free dixe
                                    iDixesUsage[iCurDixe] = 0;

                                    // reset pillule
                                    flashDixe(iCurDixe);
                                    // After the 1000 ms fade, the view is hidden and its animation
                                    // cancelled. Alpha stays 0 until the symbol is shown again.
                                    final Runnable onEnd = new Runnable() {
                                        public void run() {
                                        try {
                                            ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);
                                            ivCardsSymb[iCurDixe].animate().cancel();

                                        } catch (Exception e) { e.printStackTrace();      }
                                        }    };
                                    ivCardsSymb[iCurDixe].animate().setDuration(1000).alpha(0).withEndAction(onEnd).start();

                            }


                        }
					} catch (Exception e) { e.printStackTrace();      }
                	}    });
            }



            // swap events
            for(int c=0;c<=5;c++) {
                ivSwapCards[c].setVisibility(View.VISIBLE);
                final int iCurDixe = c;

                ivSwapCards[c].setOnLongClickListener(new OnLongClickListener()  {
	                public boolean onLongClick(View view) {
                	try {
                        doZoom(iCurDixe);
            		} catch (Exception e) { e.printStackTrace();      }
            		return true;   } });

                ivSwapCards[c].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
                	try {
                        // A card can be flipped only when nothing is zoomed, no selection is open
                        // and the card is not finalized. bSwaps true means it is currently
                        // flipped, so this branch restores the figure side.
                        if(!bGameFinished && iCard==-1 && !bFinalizeCards[iCurDixe] && iSelectType==0) {
                            if (bSwaps[iCurDixe]) {

                                ivCards[iCurDixe].setAlpha(0.5f);
                                bSwaps[iCurDixe] = false;
                                ivCards[iCurDixe].setScaleType(ImageView.ScaleType.FIT_CENTER);
                                ivCards[iCurDixe].setImageBitmap(BitmapFactory.decodeFile(fFigure[iCurDixe].toString()));
                                ivCards[iCurDixe].setBackgroundResource(R.drawable.border_no_inside_white);
	                            showSymbs();

                                if(!bEasy) {
                                    ivCardsEvent[iCurDixe].setVisibility(VISIBLE);
                                    tvCardsEvent[iCurDixe].setVisibility(VISIBLE);
                                    if(iSymbLoadedCards[iCurDixe] != -1) ivCardsSymb[iCurDixe].setVisibility(VISIBLE);
                                    if (iCardsSteps[iCurDixe] >= 0)    ivCardsStep1[iCurDixe].setVisibility(VISIBLE);
                                    if (iCardsSteps[iCurDixe] >= 1)    ivCardsStep2[iCurDixe].setVisibility(VISIBLE);
                                    if (iCardsSteps[iCurDixe] == 2)    ivCardsStep3[iCurDixe].setVisibility(VISIBLE);
                                }

                                tvCardsEffect[iCurDixe].setVisibility(INVISIBLE);
                                if(!bSolo) ivResetCards[iCurDixe].setVisibility(VISIBLE);

                                // restore card effects
                                ivJokerCards[iCurDixe].setVisibility(VISIBLE);
                                tvJokerCards[iCurDixe].setVisibility(VISIBLE);

                                // hide drops
                                ivCardsSymbs[iCurDixe][0].setVisibility(INVISIBLE);
                                ivCardsSymbs[iCurDixe][1].setVisibility(INVISIBLE);
                                ivCardsSymbs[iCurDixe][2].setVisibility(INVISIBLE);
                                ivCardsSymbs[iCurDixe][3].setVisibility(INVISIBLE);
                                ivCardsSymbs[iCurDixe][4].setVisibility(INVISIBLE);
                                ivCardsFamily[iCurDixe].setVisibility(View.INVISIBLE);
                                tvCardslvl[iCurDixe].setVisibility(VISIBLE);

                            } else {
                                ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);
                                swapCard(iCurDixe);

                            }
                        }

                    } catch (Exception e) { e.printStackTrace();      }
                }    });

                // card reset
                if(!bSolo)  ivResetCards[c].setVisibility(VISIBLE);
                ivResetCards[c].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
                	try {
                        if(!bGameFinished && iCard==-1)     resetCard(iCurDixe);

                    } catch (Exception e) { e.printStackTrace();      }
                }    });
            }

            // set card event
            ivSwapCard.setOnLongClickListener(new OnLongClickListener()  {
            	public boolean onLongClick(View view) {
                try {
                    doUnzoom();
            	} catch (Exception e) { e.printStackTrace();      }
            	return true;   } });

            ivSwapCard.setOnClickListener(new OnClickListener()  {
                public void onClick(View view) {
				try {
                    // This reads index iCard - 1, so it relies on a card being zoomed. With iCard
                    // at -1 the index would be -2, and the exception is caught below.
                    if(!bGameFinished && iSelectType==0 && !bFinalizeCards[iCard-1]) {
                    if (bSwap) {

                        ivCard.setAlpha(0.8f);
                        bSwap = false;
                        ivCard.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ivCard.setImageBitmap(BitmapFactory.decodeFile(fFigure[iCard-1].toString()));
                        ivCard.setBackgroundResource(R.drawable.border_no_inside_white);

                        showSymbs();

                        if(!bEasy) {
                            ivCardEvent.setVisibility(VISIBLE);
                            tvCardEvent.setVisibility(VISIBLE);
                            if(iSymbLoadedCards[iCard-1] != -1) ivCardSymb.setVisibility(VISIBLE);
                            if (iCardsSteps[iCard-1] >= 0)    ivCardStep1.setVisibility(VISIBLE);
                            if (iCardsSteps[iCard-1] >= 1)    ivCardStep2.setVisibility(VISIBLE);
                            if (iCardsSteps[iCard-1] == 2)    ivCardStep3.setVisibility(VISIBLE);

                        }

                        if(!bSolo)    ivResetCard.setVisibility(VISIBLE);

                        // restore card effects
                        ivJokerCard.setVisibility(VISIBLE);
                        tvJokerCard.setVisibility(VISIBLE);
                        tvCardlvl.setVisibility(VISIBLE);

                    } else {

                        ivCardSymb.setVisibility(INVISIBLE);
                        swapCard();

                    }
                    }
				} catch (Exception e) { e.printStackTrace();      }
                }    });


            // load symbs on board
            for (icurCard=1;icurCard<=6;icurCard++) {
                // Board symbols come from jRollDixe "figures" f1 to f3, keys s1 to s5, as 1-based
                // indexes. Only figure 1 is made visible here. Figures 2 and 3 were faded to alpha
                // 0.5 earlier in this method.
                for (icurFigure=1;icurFigure<=3;icurFigure++) {
                   for (icurSymb=1;icurSymb<=5;icurSymb++) {

                    // compute symb id on board
                    if(  (icurFigure == 1 && icurSymb <= 3)
                      || (icurFigure == 2 && icurSymb <= 4)
                      || (icurFigure == 3 && icurSymb <= 5)    ) {

                        // load symbs
                    	hmivCardsSymbs.get(icurCard*100+icurFigure*10+icurSymb).setImageDrawable(DataHolder.symboles[jRollDixe[icurCard-1].getJSONObject("figures").getJSONObject("f" + icurFigure).getInt("s" + icurSymb) - 1].getConstantState().newDrawable());
                        hmivCardsSymbs.get(icurCard*100+icurFigure*10+icurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
                        if(icurFigure==1) hmivCardsSymbs.get(icurCard*100+icurFigure*10+icurSymb).setVisibility(VISIBLE);

                        // Called for each of the 3 + 4 + 5 = 12 symbol positions of each card.
                        dropSymb(icurCard, icurFigure, icurSymb);

                    }
                }
                }
            }

            // first column
            for (icurFigure=1;icurFigure<=3;icurFigure++) {
                for (icurSymb=1;icurSymb<=5;icurSymb++) {
                    // compute symb id on board
                    if( (icurFigure == 1 && icurSymb <= 3)
                            || (icurFigure == 2 && icurSymb <= 4)
                            || (icurFigure == 3 && icurSymb <= 5)    ) {

                        // Card number 0 is the first column, separate from board cards 1 to 6.
                        dropSymb(0, icurFigure, icurSymb);

                                                               }
                }
            }

            // set click events on board symbs
            for (icurCard=1;icurCard<=6;icurCard++) {
                for (icurFigure=1;icurFigure<=3;icurFigure++) {
                   for (icurSymb=1;icurSymb<=5;icurSymb++) {

                    if(  (icurFigure == 1 && icurSymb <= 3)
                      || (icurFigure == 2 && icurSymb <= 4)
                      || (icurFigure == 3 && icurSymb <= 5)    ) {

                    	// The loop counters are fields that end at 7, 4 and 6 after the loops, so
                    	// the listeners must capture these final copies.
                    	final int iSymbId = icurCard*100+icurFigure*10+icurSymb; final Integer curCard = icurCard; final Integer curFigure = icurFigure; final Integer curSymb = icurSymb;

                        hmivCardsSymbs.get(iSymbId).setOnLongClickListener(new OnLongClickListener()  {
            	public boolean onLongClick(View view) {
                try {
                    // A long press on a board symbol works only in coop mode and only while
                    // nothing is zoomed.
                    if(!bGameFinished && !bSolo && iCard==-1) {
                        symbOnLongClick(curCard-1, curFigure, curSymb);
                    }
            	} catch (Exception e) { e.printStackTrace();      }
            	return true;   } });

                        hmivCardsSymbs.get(iSymbId).setOnClickListener(new OnClickListener()  {
                        public void onClick(View view) {
                	try {
                        if(!bGameFinished && iCard==-1) {
                            // curCard is 1-based, and the symbol handlers take the 0-based card
                            // index.
                            symbOnClick(curCard-1, curFigure, curSymb);
                        }
						} catch (Exception e) { e.printStackTrace();      }
                	}    } );


                    }
                }

                }
            }

            // set cards only for roll click events
            for(int c=0;c<=5;c++) {
                final int iCurDixe = c;

                ivCardsStep1[c].setOnLongClickListener(new OnLongClickListener()  {
                    public boolean onLongClick(View view) {
                        // Long press on the first dot undoes any ticked steps and frees the dixe.
                        // It does nothing while no step is ticked.
                        if(!bGameFinished && iCard==-1 && iCardsCurStep[iCurDixe]!=0) {

                            // free pillule
                            iDixesUsage[iCurDixe] = 0;

                            // untick steps
                            iCardsCurStep[iCurDixe]=0;

                            // reset pillule steps
                            ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                            ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                            ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);

                            // reset dixe
                            curDixe[iCurDixe].setAlpha(1f);

                        }
                        return true;   } });

                ivCardsStep1[c].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
                        if (!bGameFinished) {
                            Log.d("GameOnCard", "click on event "+iCurDixe+"; cur load : "+iCardsCurStep[iCurDixe]+"; nb steps : "+iCardsSteps[iCurDixe]);

                            // lock and select symb
                            if (iCard==-1 && iSelectType == 0)	{
                                // The first tick needs a free dixe and marks it with the card's
                                // step code. Each later tap ticks one more dot. The tap that
                                // reaches the last step, iCardsSteps, opens symbol selection with
                                // the same code. For example, with iCardsSteps 1, tap 1 ticks dot
                                // 1 and tap 2 ticks dot 2 and opens the wheel.
                                if(iCardsCurStep[iCurDixe] == 0 && iDixesUsage[iCurDixe]==0) {
                                    iDixesUsage[iCurDixe] = (iCurDixe+1)*100+2;

                                    iCardsCurStep[iCurDixe] = 1;
                                    ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_vert_2);

                                    // last step reached
                                    if(iCardsSteps[iCurDixe]==0) {
                                        // Step codes are (card index + 1) * 100 + 2, which the
                                        // wheel maps back to the card.
                                        iSelectType = (iCurDixe+1)*100+2;
                                        selectLoadedSymb(iCurDixe);
                                    }
                                }

                                else if(iCardsCurStep[iCurDixe] == 1 && iCardsSteps[iCurDixe]>=1) {
                                    iCardsCurStep[iCurDixe] = 2;
                                    ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_vert_2);

                                    // last step reached
                                    if(iCardsSteps[iCurDixe]==1) {
                                        iSelectType = (iCurDixe+1)*100+2;
                                        selectLoadedSymb(iCurDixe);
                                    }
                                }

                                else if(iCardsCurStep[iCurDixe] == 2 && iCardsSteps[iCurDixe]>=2) {

                                    ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_vert_2);

                                    iSelectType = (iCurDixe+1)*100+2;
                                    selectLoadedSymb(iCurDixe);
                                }
                            }
                        }
                }    });
            }


            // place dixes
            if(!bWithDixes) {
                // Dixes are placed and added to the layout only when bWithDixes is false. Even
                // indexes go in the left column and odd ones in the right.
                if(bSolo) {
                    iPlace[0][0] = (int)(rootContainer.getHeight()*0.01f);     iPlace[2][0] = (int)(rootContainer.getHeight()*0.01f);     iPlace[4][0] = (int)(rootContainer.getHeight()*0.01f);
                    iPlace[1][0] = (int)(rootContainer.getHeight()*0.15f);     iPlace[3][0] = (int)(rootContainer.getHeight()*0.15f);     iPlace[5][0] = (int)(rootContainer.getHeight()*0.15f);
                    // For a 1000 px root in solo mode, x is 10 or 150 and y is 16, 128, 240, 368,
                    // 464, 576. In coop mode x is 10 or 120 and y goes 20 to 820 in steps of 160.
                    iPlace[0][1] = (int)(rootContainer.getHeight()*0.02f*factor); iPlace[1][1] = (int)(rootContainer.getHeight()*0.16f*factor); iPlace[2][1] = (int)(rootContainer.getHeight()*0.3f*factor);
                    iPlace[3][1] = (int)(rootContainer.getHeight()*0.46f*factor); iPlace[4][1] = (int)(rootContainer.getHeight()*0.58f*factor); iPlace[5][1] = (int)(rootContainer.getHeight()*0.72f*factor);
                } else {
                    iPlace[0][0] = (int)(rootContainer.getHeight()*0.01f);     iPlace[2][0] = (int)(rootContainer.getHeight()*0.01f);     iPlace[4][0] = (int)(rootContainer.getHeight()*0.01f);
                    iPlace[1][0] = (int)(rootContainer.getHeight()*0.12f);     iPlace[3][0] = (int)(rootContainer.getHeight()*0.12f);     iPlace[5][0] = (int)(rootContainer.getHeight()*0.12f);
                    iPlace[0][1] = (int)(rootContainer.getHeight()*0.02f); iPlace[1][1] = (int)(rootContainer.getHeight()*0.18f); iPlace[2][1] = (int)(rootContainer.getHeight()*0.34f);
                    iPlace[3][1] = (int)(rootContainer.getHeight()*0.5f); iPlace[4][1] = (int)(rootContainer.getHeight()*0.66f); iPlace[5][1] = (int)(rootContainer.getHeight()*0.82f);
                }


                // The order of addView sets the drawing order: empty face at the bottom, then
                // figure face, dixe, and the "not available" mark on top.
                for(int c=0;c<=5;c++) {
                    curDixe[c].setX(iPlace[c][0]);          curDixe[c].setY(iPlace[c][1]);
                    curEmptyDixe[c].setX(iPlace[c][0]);          curEmptyDixe[c].setY(iPlace[c][1]);
                    curFigureDixe[c].setX(iPlace[c][0]);          curFigureDixe[c].setY(iPlace[c][1]);
                    ivSoloHardNotAvailable[c].setX(iPlace[c][0]);          ivSoloHardNotAvailable[c].setY(iPlace[c][1]);

                    // add pictures
                    rootContainer.addView(curEmptyDixe[c]);
                    rootContainer.addView(curFigureDixe[c]);
                    rootContainer.addView(curDixe[c]);
                    rootContainer.addView(ivSoloHardNotAvailable[c]);
                }
            }


            // set events
            for(int c=0;c<=5;c++) {
                final int iCurDixe = c;

                // solo reset joker card
                ivJokerCards[c].setOnLongClickListener(new OnLongClickListener()  {
                    public boolean onLongClick(View view) {
                        // In solo mode a long press on a joker clears it. The label is set to a
                        // single space.
                        if(!bGameFinished && bSolo && iCard==-1) {
                            iJokerCards[iCurDixe] = 0;
                            tvJokerCards[iCurDixe].setText(" ");
                        }
                        return true;   } });

                ivJokerCards[c].setOnClickListener(new OnClickListener()  {
                    public void onClick(View view) {
				try {
                    if(!bGameFinished && iCard==-1)             clickJokerCard(iCurDixe);

				} catch (Exception e) { e.printStackTrace();      }
                }    });

                // dixe position / effects
                curDixe[c].setOnClickListener(new OnClickListener()  {
	                public void onClick(View view) {
                try {

                    // Dixe taps act only in solo mode.
                    if(!bGameFinished && bSolo) {
                        Log.d("GameOnCard", "click on curDixe "+iCurDixe+"; bFirstRoll : "+bFirstRoll+"; bRoll : "+bRoll+"; bSoloPlay : "+bSoloPlay+"; curSoloCard : "+curSoloCard+"; iSelectType : "+iSelectType+"; iDixesUsage : "+iDixesUsage[iCurDixe]+"; iDixesFaces[iCurDixe] : "+iDixesFaces[iCurDixe]+"; bFinalizeCards[iCurDixe] : "+bFinalizeCards[iCurDixe]);


                        // A free dixe is handed to clickAvailableDixe when a card is chosen during
                        // solo play, or when a selection is open.
                        if ((iDixesUsage[iCurDixe]==0 && !bSolo) || (iDixesUsage[iCurDixe]==0 && bSolo && curSoloCard!=-1 && bSoloPlay) || (iDixesUsage[iCurDixe]==0 && iSelectType!=0))                    clickAvailableDixe(iCurDixe);
                        else if((bSolo && !bFirstRoll && !b3000005) || iDixesUsage[iCurDixe]==0) {
                            // A free dixe with no card chosen during solo play goes to clickDixe.
                            // Dixes that are in use do nothing in this case.
                            if(bSolo && curSoloCard==-1 && bSoloPlay && iDixesUsage[iCurDixe]==0)   clickDixe(iCurDixe);
                        } else {

                            // cancel roll
                            if(!bSolo)
                                                    flashDixe(iCurDixe);
                                            else    flashFreeDixe(iCurDixe);
                            b3000005 = false;
                            // freeDixe2 receives the usage code before it is set to 0 at the end
                            // of this branch.
                            freeDixe2(iDixesUsage[iCurDixe]);

                            iSymbLoadedCards[iCurDixe]=-1;
                            if(!bFinalizeCards[iCurDixe]) {

                                if(!bEasy) {


                                    iCardsCurStep[iCurDixe] = 0;
                                    ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                    ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                    ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);

                                    if (iCardsSteps[iCurDixe] >= 0)      ivCardsStep1[iCurDixe].setVisibility(VISIBLE);
                                    if (iCardsSteps[iCurDixe] >= 1)      ivCardsStep2[iCurDixe].setVisibility(VISIBLE);
                                    if (iCardsSteps[iCurDixe] == 2)      ivCardsStep3[iCurDixe].setVisibility(VISIBLE);

                                    // reset pillule
                                    tvCardsEvent[iCurDixe].setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                    tvCardsEvent[iCurDixe].setBackgroundResource(R.drawable.border_no);
                                    ivCardsEvent[iCurDixe].setVisibility(VISIBLE);
                                    ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);

                                    // reset card
                                    if(iCard!=-1) {
                                        tvCardEvent.setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                        tvCardEvent.setBackgroundResource(R.drawable.border_no);
                                        ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                                        ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                                        ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                                        ivCardEvent.setVisibility(VISIBLE);
                                        ivCardSymb.setVisibility(INVISIBLE);
                                        if (iCardsSteps[iCurDixe] >= 0)      ivCardStep1.setVisibility(VISIBLE);
                                        if (iCardsSteps[iCurDixe] >= 1)      ivCardStep2.setVisibility(VISIBLE);
                                        if (iCardsSteps[iCurDixe] == 2)      ivCardStep3.setVisibility(VISIBLE);
                                    }

                                }
                            } else {

                                // reset pillule usage
                                ivEffectDixe[iCurDixe].setVisibility(INVISIBLE);
                                    ivMiniJoker[iCurDixe].setVisibility(INVISIBLE);
                                ivCardsSymb[iCurDixe].setVisibility(INVISIBLE);

                            }
                            // Cleared last, after every reset above has read the old usage value.
                            iDixesUsage[iCurDixe] = 0;

                        }


                    }
                } catch (Exception e) { e.printStackTrace();      }
                }});

            }




    		// mask
            ivMask.setOnClickListener(new OnClickListener()  {
                public void onClick(View view) {
			try {
                    if (!bGameFinished) {
                    // The card step wheels (102 to 602) are not dismissed by the mask. They close
                    // only when a symbol is picked. resetLoadedSymbs runs in every case.
                    if(iSelectType != 102 && iSelectType != 202 && iSelectType != 302 && iSelectType != 402 && iSelectType != 502 && iSelectType != 602) {
                        iSelectType = 0;

                        // hide wheel elements
                        for(int s=0;s<=4;s++)                       ivSymbs[s].setVisibility(INVISIBLE);

                        // reset free dixes alpha
                        for(int d=0;d<=5;d++) {
                        	if(iDixesUsage[d]==0) curDixe[d].setAlpha(1f);
                        }
                        ivMask.setVisibility(INVISIBLE);

                    }

                    // reset selection
                    resetLoadedSymbs();
                    }
			} catch (Exception e) { e.printStackTrace();      }
                }});

            ivMask2.setOnClickListener(new OnClickListener()  {
                public void onClick(View view) {
			try {
                    if (!bGameFinished) {
                        // Same as ivMask, but it also restores the alpha of the effect dixes, and
                        // of the mini jokers while a card is zoomed.
                        if (iSelectType != 102 && iSelectType != 202 && iSelectType != 302 && iSelectType != 402 && iSelectType != 502 && iSelectType != 602) {
                            iSelectType = 0;

                            // hide wheel elements
                            for (int s = 0; s <= 4; s++)       ivSymbs[s].setVisibility(INVISIBLE);

                            for (int d = 0; d <= 5; d++) {
                                if(iDixesUsage[d]==0) curDixe[d].setAlpha(1f);
                            }

                            // reset effect dixes alpha
                            for (int d = 0; d <= 5; d++) {
                                ivEffectDixe[d].setAlpha(1f);
                                if (iCard != -1) ivMiniJoker[d].setAlpha(1f);
                            }

                            ivMask2.setVisibility(INVISIBLE);

                        }

                        resetLoadedSymbs();
                    }
			} catch (Exception e) { e.printStackTrace();      }
                }});


            // swap initial cards
            for(int c=0;c<=5;c++) {
                // Finalized cards are flipped only at the end, after all their listeners exist.
                if(bFinalizeCards[c]) {                                   swapCard(c);                                }
            }

    } catch (Exception e) { e.printStackTrace();
        // On any load failure, OK on the info dialog returns through goHistory. If the dialog
        // itself fails, goHistory is called directly.
        try {
            new	AlertDialog.Builder(this)    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info)).setMessage(DataHolder.res.getString(R.string.msg_error_unknown)).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()      {              public void onClick(DialogInterface dialog, int which) {                      ParentActivity.goHistory(GameOnCardActivity.this);  }   }).setIcon(android.R.drawable.ic_dialog_info).show();
        } catch (Exception e2) { e2.printStackTrace();  goHistory(this); }
    }
	}

    /*
     * Handles a click on a card : plays its power, ends a running power, swaps a card or zooms it.
     */
    void doEffect(int iCurDixe) {
        Log.d("GmaeOnCard", "0");
        // Any exception is only printed. Steps already done stay done and the rest of the click,
        // checkEndAction included, is skipped.
        try {
            // Once the game is finished, clicks change nothing.
            if (!bGameFinished) {
                Log.d("GmaeOnCard", "ivCards; card : " + iFigure[iCurDixe] +
                                "; curSoloCard : " + curSoloCard +
                                "; bChooseActiveCard : " + bChooseActiveCard +
                                "; bFinalizeCards[iCurDixe] : " + bFinalizeCards[iCurDixe] + "; iDixesFaces[iCurDixe] : " + iDixesFaces[iCurDixe] + "; iDixesUsage[iCurDixe] : " + iDixesUsage[iCurDixe] + "; bSoloPlay : " + bSoloPlay + "; bRoll : " + bRoll +
                                "; iCard : " + iCard
                );
                // false when the click had no effect, selects which help is shown
                boolean bHandled = true;

                if (bFinalizeCards[iCurDixe] && !bChooseActiveCard) {
                    Log.d("GmaeOnCard", "1");
                    // A click ends or follows up a running effect instead of starting one in four
                    // cases. First, soloist play: without dixes this needs !bSoloPlay. With dixes,
                    // while bSoloPlay is set it needs the figure 3000117, 3000009 or 3000105, and
                    // while it is clear it needs any other figure. Second, 3000002 while b3000002
                    // is set. Third, soloist play without dixes when the dixe at the same index
                    // does not show face index 5 and the figure is none of 3000001, 3000110,
                    // 3000104 or 3000120. Fourth, the card already has a usage, there are no
                    // dixes, the figure is not 3000104 and b3000120 is clear; for usage 3000006
                    // this also needs i3000006 to have reached 2.
                    if ((bSolo && ((!bSoloPlay || bWithDixes) && (!bWithDixes || bSoloPlay || (iFigure[iCurDixe] != 3000117 && (iFigure[iCurDixe] != 3000009 && iFigure[iCurDixe] != 3000105)))) &&
                            ((!bWithDixes || !bSoloPlay || iFigure[iCurDixe] == 3000117 || iFigure[iCurDixe] == 3000009 || (iFigure[iCurDixe] == 3000105)))) ||
                            iFigure[iCurDixe] == 3000002 && b3000002 ||
                            (bSolo && (iDixesFaces[iCurDixe] != 5 && !bWithDixes && iFigure[iCurDixe] != 3000001 && iFigure[iCurDixe] != 3000110 && iFigure[iCurDixe] != 3000104 && iFigure[iCurDixe] != 3000120)) ||
                            (iDixesUsage[iCurDixe] != 0 && ((!bWithDixes && iFigure[iCurDixe] != 3000104 && !b3000120) && (iDixesUsage[iCurDixe] != 3000006 || (i3000006 >= 2))))) {
                        if ((iDixesUsage[iCurDixe] == 3000006 || iDixesUsage[iCurDixe] == 3000115 || iDixesUsage[iCurDixe] == 3000116 || iDixesUsage[iCurDixe] == 3000014 || iDixesUsage[iCurDixe] == 3000011)) {
                            Log.d("GameOnCard", "doEffect : i3000006 = " + i3000006 + "; bWithDixes : " + bWithDixes);

                            iNbPowers++;

                            // end effect visually
                            if (!bWithDixes) {
                                // Resetting i3000006 to 0 lets 3000006 start again from its first
                                // step; with dixes the usage and the counter stay.
                                if (iDixesUsage[iCurDixe] == 3000006) {
                                    i3000006 = 0;
                                }
                                iDixesUsage[iCurDixe] = 0;
                            }
                            Log.d("GameOnCard", "clearAnimation 7");
                            // clearAnimation drops the rotation kept by setFillAfter, so the card,
                            // border and mini figure snap back upright, and the swap icon returns.
                            ivCards[iCurDixe].clearAnimation();
                            ivCardsBorder[iCurDixe].clearAnimation();
                            ivMiniFigure[iCurDixe].clearAnimation();
                            ivSwapCards[iCurDixe].setVisibility(View.VISIBLE);

                        } else if (b3000002 && !bSoloPlay && curSoloCard != -1) {
                            b3000002 = false;

                            Log.d("GameOnCard", "clearAnimation 8");
                            ivCards[iCurDixe].clearAnimation();
                            ivCardsBorder[iCurDixe].clearAnimation();
                            ivMiniFigure[iCurDixe].clearAnimation();
                            ivSwapCards[iCurDixe].setVisibility(View.VISIBLE);

                            // curSoloCard is read before being set to -1; reversing these two
                            // lines would index the array with -1.
                            ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre);
                            curSoloCard = -1;

                            hideCard();
                        } else if (iDixesUsage[iCurDixe] == 3000008) {
                            // -1 marks that no symbol is loaded on this card any more.
                            iSymbLoadedCards[iCurDixe] = -1;

                            iDixesUsage[iCurDixe] = 0;

                            if (!bWithDixes)
                                curDixe[iCurDixe].setAlpha(1f);
                            ivCardsSymb[iCurDixe].setVisibility(View.INVISIBLE);

                        } else if ((!bSolo || bSoloPlay) && iDixesUsage[iCurDixe] == 3000020) {
                            if (curSoloCard == -1) {
                                clickDixe(iCurDixe);
                            } else {
                                ivEffectDixe[iCurDixe].setVisibility(View.INVISIBLE);

                                ivMiniJoker[iCurDixe].setVisibility(View.INVISIBLE);
                                ivMask.setVisibility(View.INVISIBLE);

                                // add a joker to the card
                                iJokerCards[curSoloCard]++;
                                // The joker count is shown on the card and, when a reference card
                                // is open, on it too.
                                if (iJokerCards[curSoloCard] != 0) {
                                    tvJokerCards[curSoloCard].setText(String.valueOf(iJokerCards[curSoloCard]));

                                    if (iCard != -1)
                                        tvJokerCard.setText(String.valueOf(iJokerCards[curSoloCard]));
                                }
                                if (!bWithDixes) {
                                    // disable dixe
                                    curDixe[iCurDixe].setAlpha(.5f);
                                    // to mark usage of card, not dixe
                                    iDixesUsage[iCurDixe] = (curSoloCard + 1) * 100 + 1;
                                }

                                // iSelectType carries the card code only for the span of
                                // validateCombi and resetLoadedSymbs; it is reset to 0 right after
                                // so later clicks do not see it.
                                iSelectType = (curSoloCard + 1) * 100 + 1;

                                validateCombi(curSoloCard);

                                // unload symbols
                                resetLoadedSymbs();

                                iSelectType = 0;

                                // hide symbols if no more active
                                showSymbs();

                                if (!bWithDixes)
                                    flashDixe(iCurDixe);

                                resetUsable();

                                if (bSolo)
                                    switchSolo();
                            }
                        } else if (bSolo && !bSoloPlay) {
                            // Soloist without play: the card only gets the roll hint.
                            showHelp("msg_games_oncard_roll");
                        } else {
                            // bHandled false selects help 631 instead of 621 below.
                            bHandled = false;
                        }
                    } else {
                        Log.d("GmaeOnCard", "2");

                        // Figures listed here, and also 3000117, 3000012, 3000009 and 3000105 when
                        // playing with dixes, start in the branch below. 3000118 and 3000119 only
                        // go there at difficulty 3.
                        if (iFigure[iCurDixe] != 3000104 &&
                                ((iDifficulty != 3 || iFigure[iCurDixe] != 3000119) &&
                                        (iDifficulty != 3 || iFigure[iCurDixe] != 3000118) &&
                                        iFigure[iCurDixe] != 3000109 &&
                                        iFigure[iCurDixe] != 3000113 &&
                                        iFigure[iCurDixe] != 3000018 &&
                                        iFigure[iCurDixe] != 3000106 &&
                                        iFigure[iCurDixe] != 3000005 &&
                                        iFigure[iCurDixe] != 3000102 &&
                                        iFigure[iCurDixe] != 3000103 &&
                                        iFigure[iCurDixe] != 3000020 &&
                                        iFigure[iCurDixe] != 3000007 &&
                                        iFigure[iCurDixe] != 3000001 &&
                                        iFigure[iCurDixe] != 3000016 &&
                                        iFigure[iCurDixe] != 3000101 &&
                                        iFigure[iCurDixe] != 3000017 &&
                                        iFigure[iCurDixe] != 3000110 &&
                                        iFigure[iCurDixe] != 3000012 &&
                                        (!bWithDixes ||
                                                (iFigure[iCurDixe] != 3000117 && iFigure[iCurDixe] != 3000012 && iFigure[iCurDixe] != 3000009 && iFigure[iCurDixe] != 3000105)
                                        )
                                )
                        ) {

                            // First click turns the card and reserves it with usage 3000120. A
                            // later click reaching here with b3000120 set plays the effect and
                            // turns the card back.
                            if (bSolo && iFigure[iCurDixe] == 3000120) {
                                if (!b3000120) {
                                    // turn card
                                    b3000120 = true;
                                    iDixesUsage[iCurDixe] = 3000120;

                                    if (!bWithDixes)
                                        // disable dixe
                                        curDixe[iCurDixe].setAlpha(.5f);

                                    ivSwapCards[iCurDixe].setVisibility(View.INVISIBLE);

                                    // Pivot at the card's own centre in pixels. For a 190 × 280
                                    // card that is (95, 140).
                                    float pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 2f;
                                    float pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                    RotateAnimation rotate = new RotateAnimation(
                                            0, 90,
                                            Animation.ABSOLUTE, pointX,
                                            Animation.ABSOLUTE, pointY
                                    );
                                    rotate.setDuration(2000);
                                    // setFillAfter keeps the card at 90° after the 2000 ms turn;
                                    // it stays there until clearAnimation runs when the effect
                                    // ends.
                                    rotate.setFillAfter(true);

                                    // The border and mini figure turn about width / 1.9 instead of
                                    // width / 2. For a 190 px width that is 100 px, slightly right
                                    // of centre.
                                    pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 1.9f;
                                    pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                    RotateAnimation rotateBorder = new RotateAnimation(
                                            0, 90,
                                            Animation.ABSOLUTE, pointX,
                                            Animation.ABSOLUTE, pointY
                                    );
                                    rotateBorder.setDuration(2000);
                                    rotateBorder.setFillAfter(true);

                                    // The mini figure is only turned while a reference card is
                                    // shown (iCard != -1).
                                    if (iCard != -1) {
                                        pointX = (ivMiniFigure[iCurDixe].getRight() - ivMiniFigure[iCurDixe].getLeft()) / 1.9f;
                                        pointY = (ivMiniFigure[iCurDixe].getBottom() - ivMiniFigure[iCurDixe].getTop()) / 2f;

                                        RotateAnimation rotatePreviewFigure = new RotateAnimation(
                                                0, 90,
                                                Animation.ABSOLUTE, pointX,
                                                Animation.ABSOLUTE, pointY
                                        );
                                        rotatePreviewFigure.setDuration(2000);
                                        rotatePreviewFigure.setFillAfter(true);

                                        ivMiniFigure[iCurDixe].startAnimation(rotatePreviewFigure);
                                    }

                                    ivCards[iCurDixe].startAnimation(rotate);
                                    ivCardsBorder[iCurDixe].startAnimation(rotateBorder);

                                } else {
                                    iNbPowers++;
                                    b3000120 = false;

                                    if (!bWithDixes) {
                                        // Turns every unused dixe of the six; dixes used by a card
                                        // or a power keep their face.
                                        for (int i = 0; i <= 5; i++)
                                            if (iDixesUsage[i] == 0) {
                                                // turn all unused dixes
                                                turnDixe(i);
                                            }
                                    } else {
                                        // With dixes nothing is turned here; the reroll button is
                                        // offered instead.
                                        bRoll = true;
                                        tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
                                        ivAction.setImageResource(R.drawable.bouton_vert);

                                        ivAction.setVisibility(View.VISIBLE);
                                        tvAction.setVisibility(View.VISIBLE);
                                    }

                                    Log.d("GameOnCard", "clearAnimation 6");
                                    ivCards[iCurDixe].clearAnimation();
                                    ivCardsBorder[iCurDixe].clearAnimation();
                                    ivMiniFigure[iCurDixe].clearAnimation();
                                    ivSwapCards[iCurDixe].setVisibility(View.VISIBLE);
                                }

                            } else if (bSolo && iFigure[iCurDixe] == 3000002 && !b3000002) {
                                b3000002 = true;

                                if (curSoloCard != -1) {
                                    clickAvailableDixe(iCurDixe);
                                    iNbPowers++;
                                } else {
                                    clickDixe(iCurDixe);
                                }

                                ivSwapCards[iCurDixe].setVisibility(View.INVISIBLE);

                                float pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 2f;
                                float pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotate = new RotateAnimation(
                                        0, 90,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotate.setDuration(2000);
                                rotate.setFillAfter(true);

                                pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 1.9f;
                                pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotateBorder = new RotateAnimation(
                                        0, 90,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotateBorder.setDuration(2000);
                                rotateBorder.setFillAfter(true);

                                if (iCard != -1) {
                                    pointX = (ivMiniFigure[iCurDixe].getRight() - ivMiniFigure[iCurDixe].getLeft()) / 1.9f;
                                    pointY = (ivMiniFigure[iCurDixe].getBottom() - ivMiniFigure[iCurDixe].getTop()) / 2f;

                                    RotateAnimation rotatePreviewFigure = new RotateAnimation(
                                            0, 90,
                                            Animation.ABSOLUTE, pointX,
                                            Animation.ABSOLUTE, pointY
                                    );
                                    rotatePreviewFigure.setDuration(2000);
                                    rotatePreviewFigure.setFillAfter(true);

                                    ivMiniFigure[iCurDixe].startAnimation(rotatePreviewFigure);
                                }

                                ivCards[iCurDixe].startAnimation(rotate);
                                ivCardsBorder[iCurDixe].startAnimation(rotateBorder);

                            } else if (bSolo && iFigure[iCurDixe] == 3000003) {
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);

                                iNbPowers++;

                                // iSelectType takes the figure id so selectLoadedSymb knows which
                                // power is loading symbols.
                                iSelectType = iFigure[iCurDixe];
                                selectLoadedSymb(iCurDixe);

                            } else if (!bSolo && iFigure[iCurDixe] == 3000008) {
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);

                                iNbPowers++;

                                iSelectType = iFigure[iCurDixe];
                                selectLoadedSymb(iCurDixe);

                            } else if ((!bSolo && (iFigure[iCurDixe] == 3000002 ||
                                    iFigure[iCurDixe] == 3000115 ||
                                    iFigure[iCurDixe] == 3000116 ||
                                    iFigure[iCurDixe] == 3000014 ||
                                    iFigure[iCurDixe] == 3000113 || iFigure[iCurDixe] == 3000120 || iFigure[iCurDixe] == 3000011))

                            ) {
                                iDixesUsage[iCurDixe] = iFigure[iCurDixe];

                                ivSwapCards[iCurDixe].setVisibility(View.INVISIBLE);

                                float pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 2f;
                                float pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotate = new RotateAnimation(
                                        0, 90,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotate.setDuration(2000);
                                rotate.setFillAfter(true);

                                pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 1.9f;
                                pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotateBorder = new RotateAnimation(
                                        0, 90,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotateBorder.setDuration(2000);
                                rotateBorder.setFillAfter(true);

                                if (iCard != -1) {
                                    pointX = (ivMiniFigure[iCurDixe].getRight() - ivMiniFigure[iCurDixe].getLeft()) / 1.9f;
                                    pointY = (ivMiniFigure[iCurDixe].getBottom() - ivMiniFigure[iCurDixe].getTop()) / 2f;

                                    RotateAnimation rotatePreviewFigure = new RotateAnimation(
                                            0, 90,
                                            Animation.ABSOLUTE, pointX,
                                            Animation.ABSOLUTE, pointY
                                    );
                                    rotatePreviewFigure.setDuration(2000);
                                    rotatePreviewFigure.setFillAfter(true);


                                    ivMiniFigure[iCurDixe].startAnimation(rotatePreviewFigure);
                                }

                                ivCards[iCurDixe].startAnimation(rotate);

                                ivCardsBorder[iCurDixe].startAnimation(rotateBorder);

                            } else if (!bSolo && iFigure[iCurDixe] == 3000006 && i3000006 == 0) {
                                Log.d("GameOnCard", "doEffect : !bSolo && iFigure : " + iFigure[iCurDixe] + "; i3000006 : " + i3000006);

                                iDixesUsage[iCurDixe] = iFigure[iCurDixe];
                                i3000006++;
                                ivSwapCards[iCurDixe].setVisibility(View.INVISIBLE);

                                float pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 2f;
                                float pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotate = new RotateAnimation(
                                        0, 90,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotate.setDuration(2000);
                                rotate.setFillAfter(true);

                                pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 1.9f;
                                pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotateBorder = new RotateAnimation(
                                        0, 90,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotateBorder.setDuration(2000);
                                rotateBorder.setFillAfter(true);

                                if (iCard != -1) {
                                    pointX = (ivMiniFigure[iCurDixe].getRight() - ivMiniFigure[iCurDixe].getLeft()) / 1.9f;
                                    pointY = (ivMiniFigure[iCurDixe].getBottom() - ivMiniFigure[iCurDixe].getTop()) / 2f;

                                    RotateAnimation rotatePreviewFigure = new RotateAnimation(
                                            0, 90,
                                            Animation.ABSOLUTE, pointX,
                                            Animation.ABSOLUTE, pointY
                                    );
                                    rotatePreviewFigure.setDuration(2000);

                                    rotatePreviewFigure.setFillAfter(true);
                                    ivMiniFigure[iCurDixe].startAnimation(rotatePreviewFigure);
                                }

                                ivCards[iCurDixe].startAnimation(rotate);
                                ivCardsBorder[iCurDixe].startAnimation(rotateBorder);

                            } else if (!bSolo && iFigure[iCurDixe] == 3000006 && i3000006 == 1) {
                                Log.d("GameOnCard", "doEffect : !bSolo && iFigure : " + iFigure[iCurDixe] + "; i3000006 : " + i3000006);
                                i3000006++;

                                float pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 2f;
                                float pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                // Starts at 90° because the first step left the card there with
                                // setFillAfter; starting at 0 would make the card jump back before
                                // turning.
                                RotateAnimation rotate = new RotateAnimation(
                                        90, 180,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotate.setDuration(2000);
                                rotate.setFillAfter(true);

                                pointX = (ivCards[iCurDixe].getRight() - ivCards[iCurDixe].getLeft()) / 1.9f;
                                pointY = (ivCards[iCurDixe].getBottom() - ivCards[iCurDixe].getTop()) / 2f;

                                RotateAnimation rotateBorder = new RotateAnimation(
                                        90, 180,
                                        Animation.ABSOLUTE, pointX,
                                        Animation.ABSOLUTE, pointY
                                );
                                rotateBorder.setDuration(2000);
                                rotateBorder.setFillAfter(true);

                                if (iCard != -1) {
                                    pointX = (ivMiniFigure[iCurDixe].getRight() - ivMiniFigure[iCurDixe].getLeft()) / 1.9f;
                                    pointY = (ivMiniFigure[iCurDixe].getBottom() - ivMiniFigure[iCurDixe].getTop()) / 2f;

                                    RotateAnimation rotatePreviewFigure = new RotateAnimation(
                                            90, 180,
                                            Animation.ABSOLUTE, pointX,
                                            Animation.ABSOLUTE, pointY
                                    );
                                    rotatePreviewFigure.setDuration(2000);

                                    rotatePreviewFigure.setFillAfter(true);
                                    ivMiniFigure[iCurDixe].startAnimation(rotatePreviewFigure);
                                }

                                ivCards[iCurDixe].startAnimation(rotate);
                                ivCardsBorder[iCurDixe].startAnimation(rotateBorder);
                            } else if (bSolo && (iFigure[iCurDixe] == 3000107 || iFigure[iCurDixe] == 3000114 || iFigure[iCurDixe] == 3000015 || iFigure[iCurDixe] == 3000014 || iFigure[iCurDixe] == 3000006 ||
                                    (iDifficulty != 3 && iFigure[iCurDixe] == 3000118))
                            ) {
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);

                                if (curSoloCard != -1) {
                                    iNbPowers++;

                                    do3000021(iCurDixe);
                                } else {
                                    bCur3000021 = true;
                                    clickDixe(iCurDixe);
                                }
                            } else if ((bSolo && (iFigure[iCurDixe] == 3000111 || iFigure[iCurDixe] == 3000112 || iFigure[iCurDixe] == 3000010 || iFigure[iCurDixe] == 3000008 ||
                                    (iDifficulty != 3 && iFigure[iCurDixe] == 3000119))
                            )) {
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);

                                iNbPowers++;

                                do3000022(iCurDixe);

                            } else if (bSolo && (iFigure[iCurDixe] == 3000115 || iFigure[iCurDixe] == 3000116 || iFigure[iCurDixe] == 3000013 || iFigure[iCurDixe] == 3000004 || iFigure[iCurDixe] == 3000011)) {
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);

                                iNbPowers++;

                                do3000023(iCurDixe);

                            } else if (bSolo && iFigure[iCurDixe] == 3000019) {
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);

                                if (curSoloCard != -1) {
                                    iNbPowers++;

                                    do3000019(iCurDixe);
                                } else {
                                    b3000019 = true;
                                    clickDixe(iCurDixe);
                                }

                            } else if (!bSolo) {
                                Log.d("GameOnCard", "doEffect : !bSolo last animate iFigure : " + iFigure[iCurDixe] + "; i3000006 : " + i3000006);
                                if (iCard == -1)
                                    animateCard(iCurDixe);
                                else
                                    animateMiniFigure(iCurDixe);
                                iNbPowers++;
                            } else {
                                // A solo figure matching no branch has no effect here.
                                bHandled = false;
                            }
                        } else {
                            Log.d("GmaeOnCard", "3");
                            if (bSolo) {
                                Log.d("GmaeOnCard", "dans le chargement du pouvoir 1; curSoloCard : " + curSoloCard);

                                // Without an active card, b3000007 keeps the power pending while a
                                // dixe is picked. With one, the card's whole current row is marked
                                // as held and the card is validated.
                                if (iFigure[iCurDixe] == 3000007 || iFigure[iCurDixe] == 3000103) {
                                    Log.d("GmaeOnCard", "dans le chargement du pouvoir 2");

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    if (curSoloCard == -1) {
                                        b3000007 = true;
                                        clickDixe(iCurDixe);
                                    } else {
                                        iNbPowers++;

                                        int iSelectedCombi = 0;
                                        // iCardCombi 0, 1 and 2 load a row of 3, 4 and 5 symbols,
                                        // keys 11..13, 21..24 and 31..35 after the card offset.
                                        // For card 0 on combi 0 that is 111, 112 and 113.
                                        if (iCardCombi[curSoloCard] == 0) {
                                            Log.d("GameOnCard", "validation figure 1");
                                            hmbSymb.put((curSoloCard + 1) * 100 + 11, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 12, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 13, true);

                                            iSelectedCombi = 1;
                                        } else if (iCardCombi[curSoloCard] == 1) {
                                            Log.d("GameOnCard", "validation figure 2");
                                            hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 24, true);

                                            iSelectedCombi = 1;
                                        } else if (iCardCombi[curSoloCard] == 2) {
                                            Log.d("GameOnCard", "validation figure 3");
                                            hmbSymb.put((curSoloCard + 1) * 100 + 31, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 32, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 33, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 34, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 35, true);

                                            iSelectedCombi = 1;
                                        }


                                        // Only iCardCombi values 0, 1 and 2 load a row. With any
                                        // other value the dixe, the card and the solo turn are
                                        // left as they are, although iNbPowers has already been
                                        // counted.
                                        if (iSelectedCombi != 0) {
                                            iDixesUsage[iCurDixe] = iFigure[iCurDixe];

                                            if (!bWithDixes)
                                                // disable dixe
                                                curDixe[iCurDixe].setAlpha(.5f);

                                            ivEffectDixe[iCurDixe].setVisibility(View.VISIBLE);

                                            if (iCard != -1) {
                                                ivMiniJoker[iCurDixe].setAlpha(1f);
                                                ivMiniJoker[iCurDixe].setVisibility(View.VISIBLE);
                                            }

                                            // Suffix 3 here, while the other completion paths use
                                            // suffix 1 for the same card code.
                                            iSelectType = (curSoloCard + 1) * 100 + 3;

                                            validateCombi(curSoloCard);

                                            validateGoodSymb();

                                            // unload symbols
                                            resetLoadedSymbs();

                                            iSelectType = 0;

                                            // hide symbols if no more active
                                            showSymbs();

                                            flashDixe(iCurDixe);

                                            resetUsable();

                                            switchSolo();
                                        }
                                    }
                                } else if (iFigure[iCurDixe] == 3000012) {
                                    b3000012 = true;
                                    iNbPowers++;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    if (curSoloCard != -1)
                                        do3000012(iCurDixe);
                                    else
                                        clickDixe(iCurDixe);

                                } else if (!bSoloPlay && bWithDixes && (iFigure[iCurDixe] == 3000009 ||
                                        iFigure[iCurDixe] == 3000105
                                )) {
                                    ivEffectDixe[iCurDixe].setVisibility(View.VISIBLE);
                                    if (iCard != -1) {
                                        ivMiniJoker[iCurDixe].setAlpha(1f);
                                        ivMiniJoker[iCurDixe].setVisibility(View.VISIBLE);
                                    }

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                } else if (iFigure[iCurDixe] == 3000001 && !bRoll) {
                                    iNbPowers++;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    // end effect
                                    iDixesUsage[iCurDixe] = 3000001;
                                    if (!bWithDixes)
                                        curDixe[iCurDixe].setAlpha(.5f);

                                    ivEffectDixe[iCurDixe].setVisibility(View.VISIBLE);

                                    if (iCard != -1) {
                                        ivMiniJoker[iCurDixe].setAlpha(1f);
                                        ivMiniJoker[iCurDixe].setVisibility(View.VISIBLE);
                                    }

                                    bRoll = true;
                                    tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
                                    ivAction.setVisibility(View.VISIBLE);
                                    tvAction.setVisibility(View.VISIBLE);
                                    ivAction.setImageResource(R.drawable.bouton_vert);

                                    bSoloPlay = false;

                                } else if (iFigure[iCurDixe] == 3000110 && !b3000110) {
                                    Log.d("GameOnCard", "ivCards - 3000110");

                                    for (int i = 0; i <= 5; i++) {
                                        // Needs a finalized 3000110 card still unused, or any such
                                        // card when playing with dixes.
                                        if (bFinalizeCards[i] && iFigure[i] == 3000110 && (iDixesUsage[i] == 0 || bWithDixes)) {
                                            b3000110 = true;
                                        }
                                    }

                                    // b3000110 is reused as a scratch flag. It ends true only when
                                    // both tests pass: a finalized, still available 3000110 card,
                                    // and an unused dixe on face index 5 (either test is waived
                                    // with dixes).
                                    if (b3000110) {
                                        b3000110 = false;

                                        // power usable only if an unused dixe shows face 5
                                        for (int i = 0; i <= 5; i++) {
                                            if ((iDixesFaces[i] == 5 && iDixesUsage[i] == 0) || bWithDixes) {
                                                b3000110 = true;
                                            }
                                        }

                                        if (b3000110) {
                                            iNbPowers++;

                                            if (iCard == -1)
                                                animateCard(iCurDixe);
                                            else
                                                animateMiniFigure(iCurDixe);

                                            if (curSoloCard != -1) {
                                                iSelectType = (curSoloCard + 1) * 100 + 1;

                                                clickAvailableDixe(iCurDixe);
                                            } else {
                                                clickDixe(iCurDixe);
                                            }
                                        }
                                    }

                                    Log.d("GameOnCard", "after turn, b3000110 : " + b3000110);

                                } else if (iDifficulty == 3 && iFigure[iCurDixe] == 3000119) {
                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    b3000119 = true;

                                    iNbPowers++;

                                    iDixesUsage[iCurDixe] = 3000119;

                                    if (!bWithDixes)
                                        curDixe[iCurDixe].setAlpha(.5f);

                                    ivEffectDixe[iCurDixe].setVisibility(View.VISIBLE);

                                    if (iCard != -1) {
                                        ivMiniJoker[iCurDixe].setAlpha(1f);
                                        ivMiniJoker[iCurDixe].setVisibility(View.VISIBLE);
                                    }

                                } else if (iDifficulty == 3 && iFigure[iCurDixe] == 3000118) {
                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    b3000118 = true;
                                    if (curSoloCard != -1) {
                                        iNbPowers++;

                                        clickAvailableDixe(iCurDixe);

                                    } else {
                                        clickDixe(iCurDixe);
                                    }

                                } else if (iFigure[iCurDixe] == 3000020) {
                                    iNbPowers++;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    // end effect
                                    iDixesUsage[iCurDixe] = 3000020;

                                    if (!bWithDixes)
                                        curDixe[iCurDixe].setAlpha(.5f);

                                    ivEffectDixe[iCurDixe].setVisibility(View.VISIBLE);

                                    if (iCard != -1) {
                                        ivMiniJoker[iCurDixe].setAlpha(1f);
                                        ivMiniJoker[iCurDixe].setVisibility(View.VISIBLE);
                                    }

                                } else if (iFigure[iCurDixe] == 3000104) {
                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    Log.d("GameOnCard", "click on card 3000104 - curSoloCard : " + curSoloCard);

                                    if (curSoloCard != -1) {
                                        iNbPowers++;

                                        clickAvailableDixe(iCurDixe);
                                    } else {
                                        b3000104 = true;
                                        clickDixe(iCurDixe);
                                    }

                                } else if (iFigure[iCurDixe] == 3000109) {
                                    Log.d("GameOnCard", "3000109");

                                    // Counts unused dixes on face index 5; the power needs at
                                    // least 2 of them and an unused finalized 3000109 card on face
                                    // index 5.
                                    int iNB = 0;
                                    for (int i = 0; i <= 5; i++) {
                                        if (iDixesUsage[i] == 0 && iDixesFaces[i] == 5) {
                                            iNB++;
                                        }
                                        if (iDixesUsage[i] == 0 && bFinalizeCards[i] && iFigure[i] == 3000109) {
                                            if (iDixesFaces[i] == 5)
                                                b3000109 = true;
                                        }
                                    }

                                    if (bWithDixes) {
                                        // With dixes both tests are forced to pass; 6 is simply
                                        // the dixe count, enough for the >= 2 test.
                                        iNB = 6;
                                        b3000109 = true;
                                    }


                                    if (b3000109 && iNB >= 2) {
                                        if (iCard == -1)
                                            animateCard(iCurDixe);
                                        else
                                            animateMiniFigure(iCurDixe);

                                        if (curSoloCard != -1) {
                                            iNbPowers++;

                                            b3000109 = false;

                                            // Loads the full current row of the active card, then
                                            // validates and ends the solo turn.
                                            if (iCardCombi[curSoloCard] == 2) {
                                                hmbSymb.put((curSoloCard + 1) * 100 + 31, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 32, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 33, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 34, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 35, true);
                                            } else if (iCardCombi[curSoloCard] == 1) {
                                                hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 24, true);
                                            } else if (iCardCombi[curSoloCard] == 0) {
                                                hmbSymb.put((curSoloCard + 1) * 100 + 11, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 12, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 13, true);
                                            }

                                            // card combination test
                                            iSelectType = (curSoloCard + 1) * 100 + 1;

                                            validateCombi(curSoloCard);
                                            validateGoodSymb();

                                            // unload symbols
                                            resetLoadedSymbs();

                                            iSelectType = 0;

                                            // hide symbols if no more active
                                            showSymbs();

                                            if (!bWithDixes)
                                                flashDixe(iCurDixe);

                                            resetUsable();

                                            switchSolo();
                                        } else {
                                            clickDixe(iCurDixe);
                                        }
                                    } else
                                        b3000109 = false;
                                } else if (iFigure[iCurDixe] == 3000113) {
                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    if (curSoloCard != -1) {
                                        iNbPowers++;

                                        clickAvailableDixe(iCurDixe);

                                        if (!bWithDixes) {
                                            // count unused dixes per shown symbol, then turn the duplicated ones
                                            int iNB[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                            // Dixes showing face index 5 are neither counted nor
                                            // turned.
                                            for (int i = 0; i <= 5; i++)
                                                if (iDixesUsage[i] == 0 && iDixesFaces[i] != 5)
                                                    iNB[Integer.valueOf(jDixe[i].getString("symb" + (iDixesFaces[i] + 1)))]++;
                                            // Every unused dixe whose symbol is shown at least
                                            // twice is turned, including the first copy. Two
                                            // unused dixes both showing symbol 3 both turn; a lone
                                            // symbol does not.
                                            for (int i = 0; i <= 5; i++)
                                                if (iDixesUsage[i] == 0 && iDixesFaces[i] != 5) {
                                                    if (iNB[Integer.valueOf(jDixe[i].getString("symb" + (iDixesFaces[i] + 1)))] >= 2) {
                                                        turnDixe(i);
                                                    }
                                                }
                                        }
                                    } else {
                                        b3000113 = true;
                                        clickDixe(iCurDixe);
                                    }
                                } else if ((iFigure[iCurDixe] == 3000016) ||
                                        (iFigure[iCurDixe] == 3000101)) {
                                    Log.d("GameOnCard", "ivCard - set 3000016");

                                    b3000016 = true;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    if (curSoloCard != -1) {
                                        clickAvailableDixe(iCurDixe);
                                        iNbPowers++;
                                    } else {
                                        clickDixe(iCurDixe);
                                    }

                                } else if (iFigure[iCurDixe] == 3000017 && curSoloCard != -1) {
                                    iNbPowers++;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    // remove jokers of the card
                                    iJokerCards[curSoloCard] = 0;
                                    tvJokerCards[curSoloCard].setText(" ");
                                    if (iCard != -1)
                                        tvJokerCard.setText(" ");

                                    if (iCardCombi[curSoloCard] == 2) {
                                        for (int i = 1; i <= 5; i++) {
                                            // Symbol key is (card + 1) * 100 + row * 10 + column.
                                            // For curSoloCard 1 on combi 2 this gives 231 to 235.
                                            int iCurId = (curSoloCard + 1) * 100 + 30 + i;

                                            hmbSymb.put(iCurId, false);
                                            hmivCardsSymbs.get(iCurId).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                            hmivCardsSymbs.get(iCurId).setBackgroundResource(R.drawable.border_black_inside_white);
                                            if (iCard != -1) {
                                                // The reference card map is keyed without the card
                                                // offset (11..13, 21..24, 31..35), so the same row
                                                // is blacked out there while a reference card is
                                                // shown.
                                                hmivCardSymbs.get(i + 30).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                                hmivCardSymbs.get(i + 30).setBackgroundResource(R.drawable.border_black_inside_white);
                                            }
                                            // Dixes are only freed when playing without dixes;
                                            // with dixes there is no usage to free.
                                            if (!bWithDixes)
                                                freeDixe(iCurId);
                                            hmivCardsSymbs.get(iCurId).setAlpha(1f);
                                        }
                                    } else if (iCardCombi[curSoloCard] == 1) {
                                        for (int i = 1; i <= 4; i++) {
                                            int iCurId = (curSoloCard + 1) * 100 + 20 + i;

                                            hmbSymb.put(iCurId, false);
                                            hmivCardsSymbs.get(iCurId).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                            hmivCardsSymbs.get(iCurId).setBackgroundResource(R.drawable.border_black_inside_white);
                                            if (iCard != -1) {
                                                hmivCardSymbs.get(i + 20).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                                hmivCardSymbs.get(i + 20).setBackgroundResource(R.drawable.border_black_inside_white);
                                            }
                                            if (!bWithDixes)
                                                freeDixe(iCurId);
                                            hmivCardsSymbs.get(iCurId).setAlpha(1f);
                                        }
                                    } else if (iCardCombi[curSoloCard] == 0) {
                                        for (int i = 1; i <= 3; i++) {
                                            int iCurId = (curSoloCard + 1) * 100 + 10 + i;

                                            hmbSymb.put(iCurId, false);
                                            hmivCardsSymbs.get(iCurId).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                            hmivCardsSymbs.get(iCurId).setBackgroundResource(R.drawable.border_black_inside_white);
                                            if (iCard != -1) {
                                                hmivCardSymbs.get(i + 10).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                                hmivCardSymbs.get(i + 10).setBackgroundResource(R.drawable.border_black_inside_white);
                                            }
                                            if (!bWithDixes)
                                                freeDixe(iCurId);
                                            hmivCardsSymbs.get(iCurId).setAlpha(1f);
                                        }
                                    }

                                    // free dixes used by the card, as if it was a reroll
                                    if (!bWithDixes)
                                        for (int i = 0; i <= 5; i++)
                                            if (iDixesUsage[i] >= (curSoloCard + 1) * 100 + 1 && iDixesUsage[i] <= (curSoloCard + 1) * 100 + 35) {
                                                freeDixe(iDixesUsage[i]);
                                            }

                                    bRoll = true;
                                    tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));

                                    ivAction.setVisibility(View.VISIBLE);
                                    tvAction.setVisibility(View.VISIBLE);

                                    // Next stays hidden while the reroll is pending.
                                    ivNext.setVisibility(View.INVISIBLE);
                                    tvNext.setVisibility(View.INVISIBLE);

                                    // Unused dixes fade to alpha 0 over 200 ms while their figure
                                    // image is shown at full alpha.
                                    if (!bWithDixes)
                                        // all dixes not in use
                                        for (int i = 0; i <= 5; i++)
                                            if (iDixesUsage[i] == 0) {
                                                curFigureDixe[i].setImageBitmap(createFigureDixe(i));
                                                curFigureDixe[i].setVisibility(View.VISIBLE);
                                                curFigureDixe[i].setAlpha(1f);
                                                curDixe[i].animate().setDuration(200).alpha(0f).start();
                                            }

                                    flashButton(ivAction);

                                    ivAction.setImageResource(R.drawable.bouton_vert);

                                    // Clearing bSoloPlay sends the next card click down the
                                    // not-playing paths of the top test.
                                    bSoloPlay = false;
                                } else if ((iFigure[iCurDixe] == 3000005 ||
                                        iFigure[iCurDixe] == 3000102
                                )) {
                                    b3000005 = true;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    if (curSoloCard != -1) {
                                        iNbPowers++;

                                        clickAvailableDixe(iCurDixe);
                                    } else {
                                        clickDixe(iCurDixe);
                                    }


                                } else if (bWithDixes && iFigure[iCurDixe] == 3000117 && curSoloCard != -1) {
                                    Log.d("GameOnCard", "3000117 bWithDixes - iCardCombi[" + curSoloCard + "] : " + iCardCombi[curSoloCard]);

                                    if (iCardCombi[curSoloCard] == 2) {
                                        hmbSymb.put((curSoloCard + 1) * 100 + 31, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 32, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 33, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 34, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 35, true);
                                    } else if (iCardCombi[curSoloCard] == 1) {
                                        hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                        hmbSymb.put((curSoloCard + 1) * 100 + 24, true);
                                    }

                                    iSelectType = (curSoloCard + 1) * 100 + 1;

                                    validateCombi(curSoloCard);
                                    validateGoodSymb();

                                    // unload symbols
                                    resetLoadedSymbs();

                                    iSelectType = 0;

                                    // hide symbols if no more active
                                    showSymbs();


                                    resetUsable();

                                    switchSolo();

                                } else if ((iFigure[iCurDixe] == 3000106 || iFigure[iCurDixe] == 3000018) && (b3000018 || bWithDixes)) {

                                    iNbPowers++;

                                    if (iCard == -1)
                                        animateCard(iCurDixe);
                                    else
                                        animateMiniFigure(iCurDixe);

                                    // no active card : let the player choose one among the cards not finalized
                                    if (curSoloCard == -1) {
                                        // Previous mask and choose views are removed before new
                                        // ones are added, so repeated plays do not stack overlays
                                        // on rootContainer.
                                        rootContainer.removeView(ivMask3);
                                        ivMask3 = new ImageView(this);
                                        int iWidth = rootContainer.getWidth();
                                        int iHeight = rootContainer.getHeight();

                                        ConstraintLayout.LayoutParams lpDyn = new ConstraintLayout.LayoutParams(iWidth, iHeight);
                                        ivMask3.setLayoutParams(lpDyn);

                                        ivMask3.setAlpha(.8f);

                                        ivMask3.setBackgroundColor(Color.BLACK);
                                        ivMask3.setX(0);
                                        ivMask3.setY(0);

                                        rootContainer.addView(ivMask3);

                                        // All choose copies share layout params sized from card 0
                                        // and border 0, so every card is assumed to match their
                                        // size.
                                        ConstraintLayout.LayoutParams lpStatChooseCard = new ConstraintLayout.LayoutParams(ivCards[0].getWidth(), ivCards[0].getHeight());
                                        ConstraintLayout.LayoutParams lpStatChooseCardBorder = new ConstraintLayout.LayoutParams(ivCardsBorder[0].getWidth(), ivCardsBorder[0].getHeight());

                                        // Dismissing the mask cancels the choice, and setting
                                        // b3000018 keeps the power playable again. iNbPowers was
                                        // already counted.
                                        ivMask3.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    ivMask3.setVisibility(View.INVISIBLE);
                                                    b3000018 = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        // Only cards not yet finalized are offered.
                                        for (int i = 0; i <= 5; i++)
                                            if (!bFinalizeCards[i]) {
                                                rootContainer.removeView(ivChooseCards[i]);
                                                rootContainer.removeView(ivChooseCardsBorder[i]);

                                                // copy of the card above the mask
                                                ivChooseCards[i] = new ImageView(this);
                                                ivChooseCards[i].setLayoutParams(lpStatChooseCard);
                                                // A new drawable from the constant state gives the
                                                // overlay its own instance, so its alpha of .6 does
                                                // not fade the card underneath.
                                                ivChooseCards[i].setImageDrawable(ivCards[i].getDrawable().getConstantState().newDrawable());
                                                ivChooseCards[i].setX(ivCards[i].getX());
                                                ivChooseCards[i].setY(ivCards[i].getY());
                                                ivChooseCards[i].setAlpha(.6f);
                                                ivChooseCards[i].setBackgroundResource(R.drawable.border_no_inside_white);
                                                ivChooseCards[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                rootContainer.addView(ivChooseCards[i]);

                                                // copy of the card border above the mask
                                                ivChooseCardsBorder[i] = new ImageView(this);
                                                ivChooseCardsBorder[i].setLayoutParams(lpStatChooseCardBorder);
                                                ivChooseCardsBorder[i].setImageDrawable(ivCardsBorder[i].getDrawable().getConstantState().newDrawable());
                                                ivChooseCardsBorder[i].setScaleType(ImageView.ScaleType.FIT_XY);
                                                ivChooseCardsBorder[i].setX(ivCardsBorder[i].getX());
                                                ivChooseCardsBorder[i].setY(ivCardsBorder[i].getY());
                                                rootContainer.addView(ivChooseCardsBorder[i]);

                                                // The listener captures the card index through this
                                                // local; the loop variable cannot be captured.
                                                int curCard = i;
                                                ivChooseCards[i].setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            b3000018 = false;
                                                            curSoloCard = curCard;

                                                            ivCardsBorder[curCard].setImageResource(R.drawable.cadre_08_carre_violet);

                                                            if (iCard != -1)
                                                                ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);

                                                            ivMask3.setVisibility(View.INVISIBLE);

                                                            // Hides every choose copy left from this or earlier
                                                            // plays; entries never created are still null.
                                                            for (int i = 0; i <= 5; i++)
                                                                if (ivChooseCards[i] != null) {
                                                                    ivChooseCards[i].setVisibility(View.INVISIBLE);
                                                                    ivChooseCardsBorder[i].setVisibility(View.INVISIBLE);
                                                                }

                                                            if (iCardCombi[curSoloCard] == 2) {
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 31, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 32, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 33, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 34, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 35, true);
                                                            } else if (iCardCombi[curSoloCard] == 1) {
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 24, true);
                                                            } else {
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 11, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 12, true);
                                                                hmbSymb.put((curSoloCard + 1) * 100 + 13, true);
                                                            }

                                                            // card combination test
                                                            iSelectType = (curSoloCard + 1) * 100 + 1;

                                                            validateCombi(curSoloCard);
                                                            validateGoodSymb();

                                                            // unload symbols
                                                            resetLoadedSymbs();

                                                            iSelectType = 0;

                                                            // hide symbols if no more active
                                                            showSymbs();

                                                            if (!bWithDixes)
                                                                flashDixe(iCurDixe);

                                                            resetUsable();

                                                            switchSolo();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                    } else {

                                        b3000018 = false;
                                        if (iCardCombi[curSoloCard] == 2) {
                                            hmbSymb.put((curSoloCard + 1) * 100 + 31, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 32, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 33, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 34, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 35, true);
                                        } else if (iCardCombi[curSoloCard] == 1) {
                                            hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 24, true);
                                        } else {
                                            hmbSymb.put((curSoloCard + 1) * 100 + 11, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 12, true);
                                            hmbSymb.put((curSoloCard + 1) * 100 + 13, true);
                                        }

                                        Log.d("GameOnCardActivity", "0018 power - curSoloCard : " + curSoloCard + "; iSelectType : " + iSelectType);

                                        iSelectType = (curSoloCard + 1) * 100 + 1;

                                        validateCombi(curSoloCard);
                                        validateGoodSymb();

                                        // unload symbols
                                        resetLoadedSymbs();

                                        iSelectType = 0;

                                        // hide symbols if no more active
                                        showSymbs();

                                        if (!bWithDixes)
                                            flashDixe(iCurDixe);

                                        resetUsable();

                                        switchSolo();
                                    }
                                } else {
                                    bHandled = false;
                                }
                            } else {
                                // Non-solo figures sent to this branch only show the effect icon
                                // and count as a played power.
                                iNbPowers++;
                                ivEffectDixe[iCurDixe].setAlpha(1f);
                                ivEffectDixe[iCurDixe].setVisibility(View.VISIBLE);
                                if (iCard != -1) {
                                    ivMiniJoker[iCurDixe].setAlpha(1f);
                                    ivMiniJoker[iCurDixe].setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else if (iSelectType == 3000108 && !bFinalizeCards[iCurDixe] && bChooseActiveCard) {
                    Log.d("GameOnCard", "10");
                    reset108();
                    unHideSymbsAndEventAndDixes();

                    swapCard(iCurDixe);

                    iSymbLoadedCards[iCurDixe] = -1;
                    ivCardsSymb[iCurDixe].setVisibility(View.INVISIBLE);
                    iDixesUsage[iCurDixe] = 0;
                    ivSwapCards[iCurDixe].setVisibility(View.INVISIBLE);

                    bFinalizeCards[iCurDixe] = true;

                    iSelectType = 0;
                } else if (bFinalizeCards[iCurDixe] || iCard != -1) {
                    bHandled = false;
                } else {
                    Log.d("GameOnCard", "11; bZoom : " + bZoom);

                    doZoom(iCurDixe);

                    // Each help step is shown once per activity through its bHelp flag; the
                    // current step is saved so it can be resumed.
                    if (iHelp == 1 && !bHelp601) {
                        bHelp601 = true;
                        // set new help step
                        iHelpStepSave = iHelpStep;
                        iHelpStep = 601;
                        hideHelper();
                    }
                }

                // Right after a solo play click, help 621 follows a handled click and 631 one with
                // no effect, each once.
                if (bFinalizeCards[iCurDixe] && bSoloPlay && !bChooseActiveCard && bSolo && iHelp == 1) {
                    if (bHandled && !bHelp621) {
                        bHelp621 = true;
                        // set new help step
                        iHelpStepSave = iHelpStep;
                        iHelpStep = 621;
                        hideHelper();
                    } else if (!bHandled && !bHelp631) {
                        bHelp631 = true;
                        // set new help step
                        iHelpStepSave = iHelpStep;
                        iHelpStep = 631;
                        hideHelper();
                    }
                }

                // Runs after every click while the game is on, handled or not. An exception
                // anywhere above skips it.
                checkEndAction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the turn once all six dice (indices 0 to 5) hold a nonzero usage code. With fewer,
     * nothing changes. The usage, mini-figure and mini-joker arrays must have at least six
     * entries.
     */
    void checkEndAction()
    {
        try
        {
            int iCount = 0;
            for (int i = 0; i <= 5; i++)
            {
                if (iDixesUsage[i] != 0)
                {
                    iCount++;
                }
            }
            if (iCount == 6)
            {
                DataHolder.gameOnCardPause = true;

                // Shrinks the next button to 1% over 400 ms, then hides it and restores alpha and
                // scale to 1, so it starts at normal size the next time it is shown.
                Runnable rNext = new Runnable() {
                    public void run() {
                        ivNext.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                tvNext.setVisibility(View.INVISIBLE);
                                ivNext.setVisibility(View.INVISIBLE);
                                // The text shrink was started separately and may still be running,
                                // so it is cancelled before its scale is reset.
                                tvNext.animate().cancel();
                                ivNext.setAlpha(1f);
                                tvNext.setAlpha(1f);
                                ivNext.setScaleX(1f);
                                ivNext.setScaleY(1f);
                                tvNext.setScaleX(1f);
                                tvNext.setScaleY(1f);
                            }
                        }).start();
                        tvNext.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).start();
                    }
                };

                // Half-opaque pulse up to 110% over 500 ms, then rNext runs, for about 900 ms of
                // animation in all.
                ivNext.setAlpha(0.5f);
                tvNext.setAlpha(0.5f);
                ivNext.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).withEndAction(rNext).start();
                tvNext.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).start();

                iNbTurns++;
                b3000005 = false;
                b3000110 = false;
                b3000012 = false;
                // Reads curSoloCard as an index, so this must run before curSoloCard is cleared to
                // -1 further down.
                ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre);
                tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));
                bRoll = true;
                bFirstRoll = true;
                // Without dixes, each still-unused die (code 0) shows its figure image while the
                // die image fades out over 200 ms.
                if (!bWithDixes) {
                    for (int i = 0; i <= 5; i++) {
                        if (iDixesUsage[i] == 0) {
                            curFigureDixe[i].setImageBitmap(createFigureDixe(i));
                            curFigureDixe[i].setVisibility(View.VISIBLE);
                            curFigureDixe[i].setAlpha(1f);
                            curDixe[i].animate().setDuration(200).alpha(0f).start();
                        }
                    }
                }
                flashButton(ivAction);
                ivAction.setImageResource(R.drawable.bouton_vert);
                bSoloPlay = false;
                curSoloCard = -1;
                possibleSoloCard = -1;
                // Per-turn effect state is cleared together with the solo selection, so the next
                // roll starts with no card or die chosen.
                clearLoadedTurnEffect();
                b3000021 = false;
                hideCard();
                for (int i = 0; i <= 5; i++) {
                    Log.d("GameOnCard", "clearAnimation 5");
                    ivMiniFigure[i].clearAnimation();
                    ivMiniFigure[i].setVisibility(View.INVISIBLE);
                    ivMiniJoker[i].setVisibility(View.INVISIBLE);
                }
                tvCardEffect.setVisibility(View.INVISIBLE);
                // Set only after every per-turn reset above has run.
                bNext = true;
                showHelp("msg_games_oncard_full");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on a die's loaded effect. Nothing happens once the game is finished.
     */
    void doLoadedDixe(int iDixe)
    {
        try
        {
            Log.d("GameOncard", "doClickEffect");
            if (!bGameFinished)
            {
                Log.d(
                        "GameOncard",
                        "ivEffectDixe[" + iDixe + "] - bFirstRoll : " + bFirstRoll + "; bRoll : " + bRoll
                                + "; bSoloPlay : " + bSoloPlay + "; iDixesUsage[iCurDixe] : " + iDixesUsage[iDixe]
                );
                // Outside solo, any code from 3000001 to 3000120 is unloaded: the die goes back to
                // 0 and its effect icons are hidden.
                if (!bSolo && iDixesUsage[iDixe] >= 3000001 && iDixesUsage[iDixe] <= 3000120) {
                    iDixesUsage[iDixe] = 0;
                    ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                    ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                    if (iDixesUsage[iDixe] == 3000105 || iDixesUsage[iDixe] == 3000009) {
                        if ((iSelectType >= 111 && iSelectType <= 135) || (iSelectType >= 211 && iSelectType <= 235) || (iSelectType >= 311 && iSelectType <= 335) || (iSelectType >= 411 && iSelectType <= 435) || (iSelectType >= 511 && iSelectType <= 535) || (iSelectType >= 611 && iSelectType <= 635)) {
                            iNbPowers++;
                            iDixesUsage[iDixe] = iSelectType;
                            ivMask.setVisibility(View.INVISIBLE);
                            resetUsable();
                            validateSymb();
                            resetLoadedSymbs();
                            validateCombi(iDixe);
                            iSelectType = 0;
                            showSymbs();
                        }
                    } else {
                        curDixe[iDixe].setAlpha(1f);
                    }
                } else if (bSolo && !bSoloPlay && iDifficulty == 3 && iDixesUsage[iDixe] == 3000119 && iSelectType == 0 || bWithDixes && !bSoloPlay && iDifficulty == 3 && iFigure[iDixe] == 3000119 && iSelectType == 0) {
                    b3000119 = false;
                    ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                    ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                    iDixesUsage[iDixe] = 0;
                    if (!bWithDixes) {
                        curDixe[iDixe].setAlpha(1f);
                    }
                } else if (bSolo && bSoloPlay && (iDixesUsage[iDixe] == 3000020 || iDixesUsage[iDixe] == 3000009 || iDixesUsage[iDixe] == 3000105) || bWithDixes && bSoloPlay && (iFigure[iDixe] == 3000020 || iFigure[iDixe] == 3000009 || iFigure[iDixe] == 3000105)) {
                    // With no card chosen yet, the tap is handled as an ordinary die click.
                    if (curSoloCard == -1) {
                        clickDixe(iDixe);
                    } else {
                        iNbPowers++;
                        if (!bWithDixes) {
                            curDixe[iDixe].setAlpha(0.5f);
                        }
                        ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                        ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                        ivMask.setVisibility(View.INVISIBLE);
                        animateDixe(iDixe);
                        // The card's joker count goes up by one. The zoomed label is updated only
                        // while a card is zoomed (iCard != -1).
                        iJokerCards[curSoloCard]++;
                        tvJokerCards[curSoloCard].setText(String.valueOf(iJokerCards[curSoloCard]));
                        if (iCard != -1) {
                            tvJokerCard.setText(String.valueOf(iJokerCards[curSoloCard]));
                        }
                        if (!bWithDixes) {
                            // Usage code built from the card index: (curSoloCard + 1) * 100 + 1,
                            // so card 0 gives 101 and card 2 gives 301.
                            iDixesUsage[iDixe] = ((curSoloCard + 1) * 100) + 1;
                        }
                        // iSelectType holds this code only for the validateCombi and
                        // resetLoadedSymbs calls, and is reset to 0 right after them.
                        iSelectType = ((curSoloCard + 1) * 100) + 1;
                        validateCombi(curSoloCard);
                        resetLoadedSymbs();
                        iSelectType = 0;
                        showSymbs();
                        if (!bWithDixes) {
                            flashDixe(iDixe);
                        }
                        resetUsable();
                        if (bSolo) {
                            switchSolo();
                        }
                    }
                } else if (bSolo && !bSoloPlay) {
                    showHelp("msg_games_oncard_roll");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unloads a die's effect on long press. This is allowed only when no card is zoomed (iCard ==
     * -1), and in solo only on the first roll. The label comes back from jRandomSkill or jSkill at
     * the same die index. A missing "skillLabel" makes getString throw, which the catch below
     * absorbs.
     */
    void doLongClickEffect(int iDixe) {
        try
        {
            if (!bGameFinished && iCard == -1)
            {
                if (!bSolo || bFirstRoll)
                {
                    iDixesUsage[iDixe] = 0;
                    ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                    ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                    curDixe[iDixe].setAlpha(1f);
                    tvCardsEffect[iDixe].setBackgroundResource(R.drawable.border_no);
                    if (bRandom)
                    {
                        tvCardsEffect[iDixe].setText(jRandomSkill[iDixe].getString("skillLabel"));
                    }
                    else
                    {
                        tvCardsEffect[iDixe].setText(jSkill[iDixe].getString("skillLabel"));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Flies a temporary die image toward the selected card. A new ImageView, size * factor pixels
     * square (floored), is added on every call.
     */
    void animateDixe(final int iCurDixe) {
        try
        {
            Log.d("GameOnCard", "animateDixe; curSoloCard : " + curSoloCard);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                    (int) Math.floor(size * factor),
                    (int) Math.floor(size * factor)
            );
            ivAnimateDixe[iCurDixe] = new ImageView(this);
            ivAnimateDixe[iCurDixe].setLayoutParams(lp);
            // Outside solo, or with dixes, it starts centred at 4x scale. For example, a 1080 px
            // wide root and a 100 px image give x = 540 - 50 = 490. In solo it starts on the die
            // itself.
            if (bWithDixes || !bSolo) {
                float newX = rootContainer.getWidth() / 2 - ((size * factor) / 2);
                float newY = rootContainer.getHeight() / 2 - ((size * factor) / 2);
                ivAnimateDixe[iCurDixe].setX(newX);
                ivAnimateDixe[iCurDixe].setY(newY);
                ivAnimateDixe[iCurDixe].setScaleX(4f);
                ivAnimateDixe[iCurDixe].setScaleY(4f);
            } else {
                ivAnimateDixe[iCurDixe].setX(curDixe[iCurDixe].getX());
                ivAnimateDixe[iCurDixe].setY(curDixe[iCurDixe].getY());
            }
            ivAnimateDixe[iCurDixe].setAlpha(0.6f);
            ivAnimateDixe[iCurDixe].setScaleType(ImageView.ScaleType.FIT_XY);
            ivAnimateDixe[iCurDixe].setImageResource(R.drawable.dixe5);
            rootContainer.addView(ivAnimateDixe[iCurDixe]);

            // Final step of the single-stage flight: it closes the helper only at help step 200.
            final Runnable rLastStep = new Runnable() {
                public void run() {
                    try
                    {
                        if (iHelp == 1 && iHelpStep == 200)
                        {
                            hideHelper();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            // Second stage of the solo flight, from the centre of the screen to the card.
            Runnable rEndAnim = new Runnable()
            {
                Runnable rGoToCard = new Runnable() {
                    public void run() {
                        try
                        {
                            if (iHelp == 1 && iHelpStep == 200)
                            {
                                hideHelper();
                            }
                            // bHelp561 makes the move from step 500 to 561 happen only once, even
                            // if several dice reach the card.
                            if (iHelp == 1 && iHelpStep == 500 && !bHelp561)
                            {
                                bHelp561 = true;
                                iHelpStep = 561;
                                hideHelper();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                public void run() {
                    try
                    {
                        if (!bZoom) {
                            // The target is the card's centre minus half the image's own size, so
                            // the two centres line up.
                            ivAnimateDixe[iCurDixe].animate().setDuration(500).alpha(0f)
                                    .translationX(
                                            ivCards[curSoloCard].getX() + (ivCards[curSoloCard].getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                                    )
                                    .translationY(
                                            ivCards[curSoloCard].getY() + (ivCards[curSoloCard].getHeight() / 2) - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                                    )
                                    .scaleX(0.2f).scaleY(0.2f).withEndAction(rGoToCard).start();
                        } else {
                            ivAnimateDixe[iCurDixe].animate().setDuration(500).alpha(0f)
                                    .translationX(
                                            ivCard.getX() + (ivCard.getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                                    )
                                    .translationY(
                                            ivCard.getY() + ivCard.getHeight() / 2 - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                                    )
                                    .scaleX(0.2f).scaleY(0.2f).withEndAction(rGoToCard).start();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            // Solo without dixes uses two 500 ms stages. scaleXBy adds 4 to the current scale, so
            // 1 becomes 5 before the flight to the card. Every other mode uses one 1000 ms flight.
            if (!bWithDixes && bSolo) {
                ivAnimateDixe[iCurDixe].animate().setDuration(500).alpha(0.4f)
                        .translationX(rootContainer.getWidth() * .5f)
                        .translationY(rootContainer.getHeight() * .5f)
                        .scaleXBy(4f).scaleYBy(4f).withEndAction(rEndAnim).start();
            } else {
                // A zoomed view targets the single large card. Otherwise the target is the grid
                // card at curSoloCard, which must be 0 or more.
                if (bZoom) {
                    ivAnimateDixe[iCurDixe].animate().setDuration(1000).alpha(0f)
                            .translationX(
                                    ivCard.getX() + (ivCard.getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                            )
                            .translationY(
                                    ivCard.getY() + (ivCard.getHeight() / 2) - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                            )
                            .scaleX(0.2f).scaleY(0.2f).withEndAction(rLastStep).start();
                } else if (!bZoom) {
                    ivAnimateDixe[iCurDixe].animate().setDuration(1000).alpha(0f)
                            .translationX(
                                    ivCards[curSoloCard].getX() + (ivCards[curSoloCard].getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                            )
                            .translationY(
                                    ivCards[curSoloCard].getY() + (ivCards[curSoloCard].getHeight() / 2) - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                            )
                            .scaleX(0.2f).scaleY(0.2f).withEndAction(rLastStep).start();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * iCard is 1-based here: card n uses array index n - 1. It must be at least 1 when called.
     * hideCard runs in both branches.
     */
    void doUnzoom()
    {
        if (!bGameFinished)
        {
            bZoom = false;
            if (bSwap) {
                ivCardsSymb[iCard - 1].setVisibility(View.INVISIBLE);
                swapCard(iCard - 1);
            } else {
                // Puts the grid card back in its normal state: half alpha, figure image reloaded
                // from its file, per-card overlays shown again and zoom-only symbols hidden.
                bSwaps[iCard - 1] = false;
                ivCards[iCard - 1].setAlpha(0.5f);
                ivCards[iCard - 1].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivCards[iCard - 1].setImageBitmap(BitmapFactory.decodeFile((fFigure[iCard - 1].toString())));
                ivCards[iCard - 1].setBackgroundResource(R.drawable.border_no_inside_white);
                showSymbs();
                if (!bEasy)
                {
                    ivCardsEvent[iCard-1].setVisibility(View.VISIBLE);
                    tvCardsEvent[iCard-1].setVisibility(View.VISIBLE);
                    // Step markers are cumulative. A step value of 0 shows one marker, 1 shows two
                    // and 2 shows three. A negative value shows none, and a value above 2 shows
                    // two.
                    if (iCardsSteps[iCard - 1] >= 0) {
                        ivCardsStep1[iCard - 1].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iCard - 1] >= 1) {
                        ivCardsStep2[iCard - 1].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iCard - 1] == 2) {
                        ivCardsStep3[iCard - 1].setVisibility(View.VISIBLE);
                    }
                }
                tvCardsEffect[iCard - 1].setVisibility(View.INVISIBLE);
                // The reset button is shown only outside solo, but the joker count is shown in
                // every mode.
                if (!bSolo) {
                    ivResetCards[iCard - 1].setVisibility(View.VISIBLE);
                }
                ivJokerCards[iCard - 1].setVisibility(View.VISIBLE);
                tvJokerCards[iCard - 1].setVisibility(View.VISIBLE);
                ivCardsSymbs[iCard - 1][0].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][1].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][2].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][3].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][4].setVisibility(View.INVISIBLE);
                ivCardsFamily[iCard - 1].setVisibility(View.INVISIBLE);
                tvCardslvl[iCard - 1].setVisibility(View.VISIBLE);
            }
            hideCard();
        }
    }

    /**
     * Builds the zoomed view of one card from its row index (0 to 5). It does nothing once the
     * game is finished or while another card is zoomed. Every listener below is attached again on
     * each zoom and captures this iCurDixe, so it replaces the one left by the previous card.
     */
    void doZoom(final int iCurDixe) {

        try {
            if(bGameFinished ){
                return;
            }

            // iCard is 1-based while iCurDixe is 0-based. For example zooming row 2 sets iCard to
            // 3. The value -1 means no zoom, which is the only state in which a new zoom is built.
            if (iCard == -1) {

                bZoom = true;
                iCard = iCurDixe + 1;

                ivMaskCard.setVisibility(View.VISIBLE);
                ivCard.setVisibility(View.VISIBLE);
                ivCardBorder.setVisibility(View.VISIBLE);
                ivSwapCard.setVisibility(View.VISIBLE);

                // Covers all six cards, so every per-card array must hold at least 6 entries.
                for (int firstLoop=0; firstLoop <= 5; firstLoop ++){

                    if(bFinalizeCards[firstLoop]){

                        ivMiniFigure[firstLoop].setAlpha(1f);
                        ivMiniFigure[firstLoop].setImageBitmap(BitmapFactory.decodeFile(fFigure[firstLoop].toString()));
                        ivMiniFigure[firstLoop].clearColorFilter();
                        ivMiniFigure[firstLoop].setVisibility(View.VISIBLE);
                    }

                    if (ivEffectDixe[firstLoop].getVisibility() == View.VISIBLE) {
                        ivMiniJoker[iCurDixe].setAlpha(1f);
                        ivMiniJoker[firstLoop].setVisibility(View.VISIBLE);
                    }

                    // pour tourner les faces spécifiques
                    if ( (iFigure[firstLoop] == 3000120 && b3000120) || (iFigure[firstLoop] == 3000002 && b3000002)) {
                        // Pivot at width/1.9, slightly right of centre, and height/2. With a 1 ms
                        // duration and fill-after, the mini figure is turned 90 degrees almost at
                        // once and stays turned.
                        float px = (ivMiniFigure[firstLoop].getRight() - ivMiniFigure[firstLoop].getLeft()) / 1.9f;
                        float py = (ivMiniFigure[firstLoop].getBottom() - ivMiniFigure[firstLoop].getTop()) / 2f;
                        //creates animation from angle 0 to 90 (rotation)
                        RotateAnimation rotate = new RotateAnimation(0, 90, Animation.ABSOLUTE, px, Animation.ABSOLUTE, py);
                        // The near-zero duration makes the rotation a static pose rather than a
                        // visible animation.
                        rotate.setDuration(1);
                        rotate.setFillAfter(true);
                        //perform animation and display changes
                        ivMiniFigure[firstLoop].startAnimation(rotate);
                    }

                    // iSymbLoadedCards holds a 1-based index into DataHolder.symboles, hence the
                    // -1 on lookup. The value -1 means no loaded symbol.
                    if(iSymbLoadedCards[firstLoop] != -1){
                        // In solo the loaded symbol has its own mini view. Otherwise it takes the
                        // mini figure's place, but only on cards not finalized, because finalized
                        // cards show their figure there.
                        if(bSolo){
                            ivMiniSymb[firstLoop].setAlpha(1f);
                            ivMiniSymb[firstLoop].setImageDrawable(DataHolder.symboles[iSymbLoadedCards[firstLoop] -1].getConstantState().newDrawable());
                            ivMiniSymb[firstLoop].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                            ivMiniSymb[firstLoop].setVisibility(View.VISIBLE);
                        }else if(!bFinalizeCards[firstLoop]){
                            ivMiniFigure[firstLoop].setAlpha(1f);
                            ivMiniFigure[firstLoop].setImageDrawable(DataHolder.symboles[iSymbLoadedCards[firstLoop] -1].getConstantState().newDrawable());
                            ivMiniFigure[firstLoop].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                            ivMiniFigure[firstLoop].setVisibility(View.VISIBLE);
                        }

                    }
                }

                // A finalized card shows green even if it is also the solo card. Violet marks the
                // solo card, and the plain frame is used otherwise.
                if(bFinalizeCards[iCurDixe]){
                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre_vert);
                }else if(curSoloCard == iCurDixe){
                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                }else {
                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre);
                }

                //Symboles des boîtes du bas en simili pour les cartes.
                for (icurFigure=1; icurFigure<=3; icurFigure++) {
                    // Figure 1 has 3 symbols, figure 2 has 4 and figure 3 has 5. That makes 12
                    // boxes keyed figure*10 + symbol: 11 to 13, 21 to 24 and 31 to 35. The roll
                    // JSON must contain figures.f1 to f3 with the matching s keys. The values are
                    // 1-based symbol indexes.
                    for (icurSymb=1; icurSymb<=5; icurSymb++) {
                        if ((icurFigure==1 && icurSymb<=3)
                                || (icurFigure==2 && icurSymb<=4)
                                || (icurFigure==3 && icurSymb<=5)) {

                            Integer iSymbID =(icurFigure * 10) + icurSymb;
                            hmivCardSymbs
                                .get(iSymbID)
                                .setImageDrawable(
                                    DataHolder.symboles[
                                     jRollDixe[iCurDixe]
                                        .getJSONObject("figures")
                                        .getJSONObject("f" + icurFigure)
                                        .getInt("s" + icurSymb)
                                        - 1
                                    ].getConstantState().newDrawable());
                        }
                    }
                }



                // grise les symboles non sélectionnés
                for (icurFigure=1; icurFigure<=3; icurFigure++) {
                    for (icurSymb=1; icurSymb<=5; icurSymb++) {
                        if ((icurFigure==1 && icurSymb<=3)
                            || (icurFigure==2 && icurSymb<=4)
                            || (icurFigure==3 && icurSymb<=5)) {

                            // Key for the per-card selection map: card*100 + figure*10 + symbol.
                            // For example card 3, figure 2, symbol 4 gives 324. hmbSymb must hold
                            // a Boolean for every such key of this card. Unboxing a missing entry
                            // throws, and the outer catch then ends the setup with iCard already
                            // set.
                            Integer ibIDSymb=  (iCard*100)+(icurFigure * 10) + icurSymb;
                            Integer iSymbID =(icurFigure * 10) + icurSymb;

                            // Selected boxes take their figure's colour, green, purple or red,
                            // with a matching border. Unselected boxes are black.
                            if(hmbSymb.get(ibIDSymb)){
                                if(icurFigure ==1){
                                    hmivCardSymbs.get(iSymbID).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_green_inside_white);
                                }else if(icurFigure ==2){
                                    hmivCardSymbs.get(iSymbID).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_purple_inside_white);
                                }else if(icurFigure ==3){
                                    hmivCardSymbs.get(iSymbID).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_red_inside_white);
                                }
                            }else {
                                //noir
                                hmivCardSymbs.get(iSymbID).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_black_inside_white);
                            }

                        }
                    }
                }



                //Masque les couleurs et références des mains ne pouvant être prises.
                hmivCardSymbs.get(11).setAlpha(0.5f);
                // All 12 boxes are dimmed first, then only the row of this card's combination is
                // raised to full opacity. A combination outside 0 to 2 leaves every row dimmed.
                hmivCardSymbs.get(12).setAlpha(0.5f);
                hmivCardSymbs.get(13).setAlpha(0.5f);
                hmivCardSymbs.get(21).setAlpha(0.5f);
                hmivCardSymbs.get(22).setAlpha(0.5f);
                hmivCardSymbs.get(23).setAlpha(0.5f);
                hmivCardSymbs.get(24).setAlpha(0.5f);
                hmivCardSymbs.get(31).setAlpha(0.5f);
                hmivCardSymbs.get(32).setAlpha(0.5f);
                hmivCardSymbs.get(33).setAlpha(0.5f);
                hmivCardSymbs.get(34).setAlpha(0.5f);
                hmivCardSymbs.get(35).setAlpha(0.5f);

                //Met en avant la main actuelle
                if (iCardCombi[iCurDixe]==0) {
                    //Montre le carré combiné.
                    hmivCardSymbs.get(11).setAlpha(1f);
                    hmivCardSymbs.get(12).setAlpha(1f);
                    hmivCardSymbs.get(13).setAlpha(1f);
                } else if (iCardCombi[iCurDixe]==1) {
                    //Montre le full combiné.
                    hmivCardSymbs.get(21).setAlpha(1f);
                    hmivCardSymbs.get(22).setAlpha(1f);
                    hmivCardSymbs.get(23).setAlpha(1f);
                    hmivCardSymbs.get(24).setAlpha(1f);

                } else if (iCardCombi[iCurDixe]==2) {
                    //Montre l'échelle / grande suite combinée.
                    hmivCardSymbs.get(31).setAlpha(1f);
                    hmivCardSymbs.get(32).setAlpha(1f);
                    hmivCardSymbs.get(33).setAlpha(1f);
                    hmivCardSymbs.get(34).setAlpha(1f);
                    hmivCardSymbs.get(35).setAlpha(1f);
                }

                // A card that is not swapped shows its default die at the centre with the step and
                // event panel. A swapped card hands the centre over to swapCard.
                if (!bSwaps[iCurDixe]) {
                    //N'obtient pas le dé swap du dé omniprésent.

                    ivCard.setAlpha(0.8f);
                    //Indique que le swap du dé est inactif.
                    bSwap = false;

                    ivCard.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    //Dé par défaut sur la carte au centre.
                    ivCard.setImageBitmap(BitmapFactory.decodeFile(fFigure[iCurDixe].toString()));
                    ivCard.setBackgroundResource(R.drawable.border_no_inside_white);

                    //Affiche la valeur actuelle du ou des jokers pour la carte si elle est différente de 0.
                    if (iJokerCards[iCurDixe]==0) {
                        //Le joker de la carte n'a pas la valeur d'existence donc affiche un caractère vide.
                        tvJokerCard.setText(" ");
                    } else
                        //Le joker de la carte a une valeur donc affiche sa valeur.
                        tvJokerCard.setText(String.valueOf(iJokerCards[iCurDixe]));

                    // Needs the keys "level", "eventTxt" and "eventType" in the roll JSON.
                    // getString throws when one is missing, and the outer catch ends the setup.
                    tvCardlvl.setText("lvl "+jRollDixe[iCurDixe].getString("level"));
                    tvCardlvl.setTypeface(font_grunge);
                    // The colour is in #AARRGGBB form. The alpha 0x99 is 153/255, about 60 %
                    // opacity.
                    tvCardlvl.setTextColor(Color.parseColor("#99660000"));
                    tvCardlvl.setShadowLayer(10, 5,5, Color.GRAY);
                    tvCardlvl.setVisibility(View.VISIBLE);

                    if(!bSolo){
                        ivResetCard.setVisibility(View.VISIBLE);
                    }

                    ivJokerCard.setVisibility(View.VISIBLE);
                    tvJokerCard.setVisibility(View.VISIBLE);

                    if(!bEasy){
                        Log.d("GameOnCard", "!bEasy");

                        tvCardEvent.setVisibility(View.VISIBLE);

                        // The steps and event are shown only while no symbol is loaded. Once one
                        // is loaded, the gold symbol takes their place.
                        if(iSymbLoadedCards[iCurDixe] == -1){

                            // iCardsSteps counts steps from 0, so 0 shows one dot, 1 shows two and
                            // 2 shows three.
                            if( iCardsSteps[iCurDixe] == 2) {
                                ivCardStep3.setVisibility(View.VISIBLE);
                            }

                            if( iCardsSteps[iCurDixe] >= 1) {
                                ivCardStep2.setVisibility(View.VISIBLE);
                            }
                            if( iCardsSteps[iCurDixe] >= 0) {
                                ivCardStep1.setVisibility(View.VISIBLE);
                            }

                            // Dot k turns green once iCardsCurStep reaches k. For example a
                            // current step of 2 gives two green dots and one red.
                            if( iCardsCurStep [iCurDixe] >= 1) {
                                ivCardStep1.setImageResource(R.drawable.rond_vert_2);
                            }else {
                                ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                            }

                            if( iCardsCurStep [iCurDixe] >= 2) {
                                ivCardStep2.setImageResource(R.drawable.rond_vert_2);
                            }else {
                                ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                            }

                            if( iCardsCurStep [iCurDixe] == 3) {
                                ivCardStep3.setImageResource(R.drawable.rond_vert_2);
                            }else {
                                ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                            }

                            tvCardEvent.setText(jRollDixe[iCurDixe].getString("eventTxt"));
                            tvCardEvent.setBackgroundResource(R.drawable.border_no);

                            // Any event type other than "Turn" uses the throwing icon.
                            if( jRollDixe[iCurDixe].getString("eventType").equals("Turn")) {
                                ivCardEvent.setImageResource(R.drawable.dixeoncard_event_turn);
                            }else {
                                ivCardEvent.setImageResource(R.drawable.dixeoncard_event_throwing);
                            }

                            ivCardEvent.setVisibility(View.VISIBLE);

                        }else{

                            Log.d("GameOnCard", "iSymbLoadedCards[iCurDixe] != -1");
                            ivCardStep3.setVisibility(View.INVISIBLE);
                            ivCardStep2.setVisibility(View.INVISIBLE);
                            ivCardStep1.setVisibility(View.INVISIBLE);

                            ivCardSymb.setAlpha(1f);
                            tvCardEvent.setVisibility(View.INVISIBLE);
                            // imageView symbole
                            ivCardSymb.setImageDrawable(DataHolder.symboles[iSymbLoadedCards[iCurDixe]-1].getConstantState().newDrawable());
                            ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                            ivCardSymb.setBackgroundResource(R.drawable.border_no_black);
                            ivCardSymb.setVisibility(View.VISIBLE);
                        }
                    }


                    //noir si symb utilisable sinon gris.
                    showSymbs();

                    //Affiche le niveau de la carte.
                    tvCardlvl.setVisibility(View.VISIBLE);
                }else {
                    //Dé swap doit être chargé et correctement configuré.
                    Log.d("GameOnCard","bSwaps[iCurDixe]");

                    // A swapped card hides the symbol box when nothing is loaded.
                    if (iSymbLoadedCards[iCurDixe] == -1) {
                        //Ne montre pas la case de valeur de tirage.
                        ivCardSymb.setVisibility(View.INVISIBLE);
                    }else{
                        ivCardSymb.setAlpha(1f);
                        // imageview symbole
                        ivCardSymb.setImageDrawable(DataHolder.symboles[iSymbLoadedCards[iCurDixe] -1].getConstantState().newDrawable());
                        ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                        ivCardSymb.setBackgroundResource(R.drawable.border_no_black);
                        ivCardSymb.setVisibility(View.VISIBLE);
                    }

                    swapCard();
                }

                ivCardStep1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The reset runs only while a card is zoomed and at least one step was
                        // taken. It clears both the small dots on the card row and the zoomed
                        // dots, and restores the die's alpha.
                        if(iCard!=-1)
                            if( iCardsCurStep [iCurDixe] != 0) {

                                iDixesUsage[iCurDixe] = 0;
                                iCardsCurStep [iCurDixe] = 0;
                                ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep3.setImageResource(R.drawable.rond_rouge_2);

                                curDixe[iCurDixe].setAlpha(1f);

                            }

                        return true;
                    }
                });

                //l'image du dé principale
                ivCard.setOnLongClickListener(new View.OnLongClickListener() {
                    // A long press on the centre die closes the zoom.
                    @Override public boolean onLongClick(View view) {
                        doUnzoom();
                        return true;
                    }
                });

                ivCardStep1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(iCard!=-1)
                            if (iSelectType == 0 ) {
                                if( iCardsCurStep [iCurDixe] == 0 && iDixesUsage[iCurDixe] == 0) {

                                    // The first step claims this die with the code
                                    // (iCurDixe+1)*100 + 2. For example index 2 gives 302. It only
                                    // proceeds when the die is unused (usage 0) and no step was
                                    // taken.
                                    iDixesUsage[iCurDixe] = (iCurDixe+1) * 100 +2;
                                    iCardsCurStep [iCurDixe] = 1;
                                    ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_vert_2);
                                    ivCardStep1.setImageResource(R.drawable.rond_vert_2);

                                    // When the step just reached is the card's last one
                                    // (iCardsSteps 0, 1 or 2), the same code becomes the current
                                    // selection and the loaded symbol is chosen. Earlier steps
                                    // only turn a dot green.
                                    if(iCardsSteps[iCurDixe] == 0){
                                        iSelectType = (iCurDixe+1) * 100 +2;
                                        selectLoadedSymb(iCurDixe);
                                    }

                                }else if(iCardsCurStep [iCurDixe] == 1 && iCardsSteps[iCurDixe] >= 1) {

                                    iCardsCurStep [iCurDixe] = 2;
                                    ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_vert_2);
                                    ivCardStep2.setImageResource(R.drawable.rond_vert_2);

                                    if(iCardsSteps[iCurDixe] == 1){
                                        iSelectType = (iCurDixe+1) * 100 +2;
                                        selectLoadedSymb(iCurDixe);
                                    }

                                }else if(iCardsCurStep [iCurDixe] == 2 && iCardsSteps[iCurDixe] >= 2) {

                                    // The third dot starts selection directly. iCardsCurStep stays
                                    // at 2 in this branch.
                                    ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_vert_2);
                                    ivCardStep3.setImageResource(R.drawable.rond_vert_2);
                                    iSelectType = (iCurDixe+1) * 100 +2;
                                    selectLoadedSymb(iCurDixe);
                                }


                            }
                    }
                });


                //Clic long sur l'image du symbole au milieu
                ivCardSymb.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {

                            // On a card that is not finalized, a long press drops the loaded
                            // symbol and restores the event text and the step dots for both the
                            // card row and the zoom. On a finalized card it only frees the die.
                            if (iSelectType == 0 && !bFinalizeCards[iCurDixe]) {
                                //Aucune sélection en cours, donc annule le symbole chargé sur la carte.

                                iSymbLoadedCards[iCurDixe] = -1;
                                ivCardsSymb[iCurDixe].setVisibility(View.INVISIBLE);
                                ivCardSymb.setVisibility(View.INVISIBLE);
                                ivMiniFigure[iCurDixe].setVisibility(View.INVISIBLE);
                                // pour reset les event
                                iDixesUsage[iCurDixe] = 0;

                                tvCardsEvent[iCurDixe].setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                tvCardsEvent[iCurDixe].setBackgroundResource(R.drawable.border_no);

                                tvCardEvent.setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                tvCardEvent.setBackgroundResource(R.drawable.border_no);
                                tvCardEvent.setVisibility(View.VISIBLE);

                                iCardsCurStep[iCurDixe] = 0;
                                ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep3.setImageResource(R.drawable.rond_rouge_2);

                                if( iCardsSteps[iCurDixe] >= 0) {
                                    ivCardsStep1[iCurDixe].setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] >= 1) {
                                    ivCardsStep2[iCurDixe].setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] == 2) {
                                    ivCardsStep3[iCurDixe].setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] >= 0) {
                                    ivCardStep1.setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] >= 1) {
                                    ivCardStep2.setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] == 2) {
                                    ivCardStep3.setVisibility(View.VISIBLE);
                                }

                                ivCardsEvent[iCurDixe].setVisibility(View.VISIBLE);
                                ivCardEvent.setVisibility(View.VISIBLE);

                            }else if (iSelectType == 0 && bFinalizeCards[iCurDixe]) {
                                iSymbLoadedCards[iCurDixe] = -1;
                                iDixesUsage[iCurDixe] = 0;
                                curDixe[iCurDixe].setAlpha(1f);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });

                //Cliquer l'image du symbole dans le milieu
                ivCardSymb.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {

                            // The excluded values are the per-card codes, card*100 + 1 or 2 (101
                            // to 602), for example the 302 set by a step click on card index 2. A
                            // symbol is placed only when a selection other than these is active
                            // and the card is not finalized.
                            if ( iSelectType != 0
                                    && iSelectType != 101
                                    && iSelectType != 102
                                    && iSelectType != 201
                                    && iSelectType != 202
                                    && iSelectType != 301
                                    && iSelectType != 302
                                    && iSelectType != 401
                                    && iSelectType != 402
                                    && iSelectType != 501
                                    && iSelectType != 502
                                    && iSelectType != 601
                                    && iSelectType != 602
                                    && !bFinalizeCards[iCurDixe] ) {


                                //Mode sélection activé, valide un symbole du bas sélectionné ou encore un dé coloré.
                                //Si le symbole n'est pas dans utilisé d'autres cartes, c'est à dire elligible, alors place sur la carte un symbole du dé au milieu.
                                if(bSymbsUsable[iCurDixe]){


                                    // The order matters here. The usage code is stored and the
                                    // validate calls run while iSelectType still holds the
                                    // selection. It is cleared only afterwards, so showSymbs draws
                                    // without blinking selection. The loaded symbol and step
                                    // counter are reset last.
                                    iDixesUsage[iCurDixe] = iSelectType;

                                    //Eteint le cadenas indiquant la protection du dé.
                                    ivMask.setVisibility(View.INVISIBLE);
                                    ivMask2.setVisibility(View.INVISIBLE);

                                    //Réinitialise la sélection de symbole elligible.
                                    resetLoadedSymbs();
                                    //Valide le symbole choisi
                                    validateSymb();
                                    validateCombi(iCurDixe);
                                    //Réinitialise la sélection utile pour savoir quelle carte et quel symbole utiliser.
                                    resetUsable();

                                    //Réinitialise la sélection pour ne plus avoir les symboles qui clignotent.
                                    iSelectType = 0;

                                    //Affiche grisé et gras quels symboles peuvent encore être utilisé, et quels symboles sont éligibles.
                                    showSymbs();

                                    //Indique que le symbole a été utilisé.
                                    iSymbLoadedCards[iCurDixe] = -1;

                                    //retourne à la case 0 le numero d'etape
                                    iCardsCurStep[iCurDixe] = 0;

                                    flashSymb(iCurDixe,ivCardSymb);
                                }

                            }else if((!bSolo && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe])
                                    || (bSolo && bWithDixes)
                                    || (bSolo && !bWithDixes && bFirstRoll && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe])  ){

                                // Frees the die and hides the row's symbol. This applies outside a
                                // symbol selection: in solo with dice, or on a finalized card that
                                // holds a loaded symbol, which in solo without dice also needs the
                                // first roll.
                                iSymbLoadedCards[iCurDixe] = -1;
                                iDixesUsage[iCurDixe] = 0;
                                curDixe[iCurDixe].setAlpha(1f);
                                ivCardsSymb[iCurDixe].setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                //Cliquer sur une case sur l'ensemble des dés du bas
                for (icurFigure=1; icurFigure<=3; icurFigure++) {
                    // Each box gets both listeners. Long press is ignored in solo.
                    for (icurSymb=1; icurSymb<=5; icurSymb++) {
                        if ((icurFigure==1 && icurSymb<=3)
                                || (icurFigure==2 && icurSymb<=4)
                                || (icurFigure==3 && icurSymb<=5)) {

                            Integer iSymbID =(icurFigure * 10) + icurSymb;
                            // Final copies are taken because icurFigure and icurSymb are fields.
                            // When a click arrives, they would hold the loop's exit values (4 and
                            // 6), not this box's figure and symbol.
                            final Integer finalicurFigure = icurFigure;
                            final Integer finalicurSymb = icurSymb;
                            hmivCardSymbs.get(iSymbID).setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    try {

                                        if (!bSolo) {
                                            symbOnLongClick( iCurDixe, finalicurFigure, finalicurSymb);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }

                            });

                            hmivCardSymbs.get(iSymbID).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    try {

                                        symbOnClick(iCurDixe, finalicurFigure, finalicurSymb);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            });
                        }
                    }
                }

                ivResetCard.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {

                            // iCard-1 equals iCurDixe while this card stays zoomed.
                            resetCard(iCard-1);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});// end of resetCard.setOnClickListener

                ivJokerCard.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Log.d("GameOnCard", "ivJokerCard onLongClick");
                        if (!bSolo) {
                            Log.d("GameOnCard", "ivJokerCard onLongClick !bSolo; iCard : " + iCard);
                            //Remet le joker de la carte à 0.
                            tvJokerCard.setText(" ");
                            // Clearing the joker sets its value to 0 and shows a blank. This
                            // happens only outside solo.
                            iJokerCards[iCard-1] = 0;
                            tvJokerCards[iCard-1].setText(" ");
                        }
                        return true;
                    }
                });

                //Joker cliqué.
                ivJokerCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            clickJokerCard(iCurDixe);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });




            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }// end doZoom

    /**
     * Flies a copy of the selected symbol (hmivCardsSymbs keyed by iSelectType) from the screen
     * centre, or from die iCurDixe in solo without dice, down to the target card. The card is
     * ivCard when zoomed, else ivCards[curSoloCard], so curSoloCard must be a valid index unless
     * zoomed.
     */
    void animateSymb(int iCurDixe) {
        try {
            Log.d("GameOnCard", "animateSymb; iSelectType: " + iSelectType + "; curSoloCard : " + curSoloCard);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    (int) Math.floor(size * factor), (int) Math.floor(size * factor));
            ivAnimateSymb[iCurDixe] = new ImageView(this);
            ivAnimateSymb[iCurDixe].setLayoutParams(params);
            ivAnimateSymb[iCurDixe].setAlpha(0.6f);
            ivAnimateSymb[iCurDixe].setBackgroundResource(R.drawable.border_no_inside_white);
            ivAnimateSymb[iCurDixe].setScaleType(ImageView.ScaleType.FIT_XY);
            ivAnimateSymb[iCurDixe].setImageDrawable(
                    hmivCardsSymbs.get(iSelectType).getDrawable().getConstantState().newDrawable());
            if (bWithDixes || !bSolo) {
                Log.d("GameOnCard", "rootContainer.getWidth() / 2 : " + rootContainer.getWidth() / 2 +
                        "; size * factor / 2 : " + (size * factor) / 2);
                Log.d("GameOnCard", "rootContainer.getHeight() / 2 : " + rootContainer.getHeight() / 2 +
                        "; ivAnimateSymb[dixe].getHeight() / 2 : " + ivAnimateSymb[iCurDixe].getHeight() / 2);
                // Centres the square overlay. For example, a 1080-wide container with size *
                // factor = 120 gives x = 540 - 60 = 480. The view is then shown at 4x.
                float x = rootContainer.getWidth() / 2 - (size * factor) / 2;
                float y = rootContainer.getHeight() / 2 - (size * factor) / 2;
                ivAnimateSymb[iCurDixe].setX(x);
                ivAnimateSymb[iCurDixe].setY(y);
                ivAnimateSymb[iCurDixe].setScaleX(4);
                ivAnimateSymb[iCurDixe].setScaleY(4);
            } else {
                ivAnimateSymb[iCurDixe].setX(curDixe[iCurDixe].getX());
                ivAnimateSymb[iCurDixe].setY(curDixe[iCurDixe].getY());
            }
            // Tints by the combination of the current card: 0 green, 1 purple, 2 red. Any other
            // value leaves the symbol untinted.
            if (curSoloCard != -1) {
                if (iCardCombi[curSoloCard] == 0) {
                    ivAnimateSymb[iCurDixe].setColorFilter(
                            getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                } else if (iCardCombi[curSoloCard] == 1) {
                    ivAnimateSymb[iCurDixe].setColorFilter(
                            getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                } else if (iCardCombi[curSoloCard] == 2) {
                    ivAnimateSymb[iCurDixe].setColorFilter(
                            getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                }
            }
            rootContainer.addView(ivAnimateSymb[iCurDixe]);

            Runnable endAction = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (iHelp == 1) {
                            if (iHelpStep == 200) {
                                hideHelper();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Runnable endAction2 = new Runnable() {
                // This inner runnable is the one passed to withEndAction inside run() below. So
                // the second leg ends by hiding the helper at help step 200.
                Runnable endAction2 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (iHelp == 1) {
                                if (iHelpStep == 200) {
                                    hideHelper();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                @Override
                public void run() {
                    try {
                        if (!bZoom) {
                            ivAnimateSymb[iCurDixe].animate().setDuration(500).alpha(0.0f)
                                    .translationX(ivCards[curSoloCard].getX() + ivCards[curSoloCard].getWidth() / 2 -
                                            ivAnimateSymb[iCurDixe].getWidth() / 2)
                                    .translationY(ivCards[curSoloCard].getY() + ivCards[curSoloCard].getHeight() / 2 -
                                            ivAnimateSymb[iCurDixe].getHeight() / 2)
                                    .scaleX(0.20f)
                                    .scaleY(0.20f)
                                    .withEndAction(endAction2)
                                    .start();
                        } else {
                            ivAnimateSymb[iCurDixe].animate().setDuration(500).alpha(0.0f)
                                    .translationX(ivCard.getX() + ivCard.getWidth() / 2 -
                                            ivAnimateSymb[iCurDixe].getWidth() / 2)
                                    .translationY(ivCard.getY() + ivCard.getHeight() / 2 -
                                            ivAnimateSymb[iCurDixe].getHeight() / 2)
                                    .scaleX(0.20f)
                                    .scaleY(0.20f)
                                    .withEndAction(endAction2)
                                    .start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Solo without dice moves in two legs: grow to the centre over 0.5 s, then endAction2
            // shrinks it to 0.2 on the card. Otherwise there is one 1 s leg that shrinks straight
            // to the card.
            if (!bWithDixes && bSolo) {
                ivAnimateSymb[iCurDixe].animate().setDuration(500).alpha(0.4f)
                        .translationX(rootContainer.getWidth() * 0.5f)
                        .translationY(rootContainer.getHeight() * 0.5f)
                        .scaleXBy(4f)
                        .scaleYBy(4f)
                        .withEndAction(endAction2)
                        .start();
            } else {
                if (bZoom) {
                    ivAnimateSymb[iCurDixe].animate().setDuration(1000).alpha(0.0f)
                            .translationX(ivCard.getX() + ivCard.getWidth() / 2 -
                                    ivAnimateSymb[iCurDixe].getWidth() / 2)
                            .translationY(ivCard.getY() + ivCard.getHeight() / 2 -
                                    ivAnimateSymb[iCurDixe].getHeight() / 2)
                            .scaleX(0.20f)
                            .scaleY(0.20f)
                            .withEndAction(endAction)
                            .start();
                } else if (!bZoom) {
                    ivAnimateSymb[iCurDixe].animate().setDuration(1000).alpha(0.0f)
                            .translationX(ivCards[curSoloCard].getX() + ivCards[curSoloCard].getWidth() / 2 -
                                    ivAnimateSymb[iCurDixe].getWidth() / 2)
                            .translationY(ivCards[curSoloCard].getY() + ivCards[curSoloCard].getHeight() / 2 -
                                    ivAnimateSymb[iCurDixe].getHeight() / 2)
                            .scaleX(0.20f)
                            .scaleY(0.20f)
                            .withEndAction(endAction)
                            .start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays a fading copy of the card's image over card iCurCard, grows it by four times its scale
     * (1 to 5) over one second, then removes it. The copy is sized from card 0, so all cards are
     * assumed to share one size.
     */
    void animateCard(int iCurCard) {
        try {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ivCards[0].getWidth(), ivCards[0].getHeight());
            ivAnimateCard[iCurCard] = new ImageView(this);
            ivAnimateCard[iCurCard].setLayoutParams(params);
            ivAnimateCard[iCurCard].setX(ivCards[iCurCard].getX());
            ivAnimateCard[iCurCard].setY(ivCards[iCurCard].getY());
            ivAnimateCard[iCurCard].setAlpha(0.6f);
            ivAnimateCard[iCurCard].setBackgroundResource(R.drawable.border_no_inside_white);
            ivAnimateCard[iCurCard].setScaleType(ImageView.ScaleType.FIT_XY);
            ivAnimateCard[iCurCard].setImageDrawable(
                    ivCards[iCurCard].getDrawable().getConstantState().newDrawable());
            rootContainer.addView(ivAnimateCard[iCurCard]);

            Runnable endAction = new Runnable() {
                @Override
                public void run() {
                    try {
                        rootContainer.removeView(ivAnimateCard[iCurCard]);
                        ivAnimateCard[iCurCard] = null;
                        if (iHelp == 1) {
                            if (iHelpStep == 500) {
                                // bHelp581 makes the jump from help step 500 to 581 happen once,
                                // even if several card animations end while on step 500.
                                if (!bHelp581) {
                                    bHelp581 = true;
                                    iHelpStep = 581;
                                    hideHelper();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            ivAnimateCard[iCurCard].animate().setDuration(1000).alpha(0.0f)
                    .scaleXBy(4f)
                    .scaleYBy(4f)
                    .withEndAction(endAction)
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same grow-and-fade effect for the mini figure of a card. The bitmap is decoded again from
     * fFigure on each call.
     */
    void animateMiniFigure(int iCurCard) {
        try {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ivMiniFigure[iCurCard].getWidth(), ivMiniFigure[iCurCard].getHeight());
            ivAnimateMiniFigure[iCurCard] = new ImageView(this);
            ivAnimateMiniFigure[iCurCard].setLayoutParams(params);
            ivAnimateMiniFigure[iCurCard].setX(ivMiniFigure[iCurCard].getX());
            ivAnimateMiniFigure[iCurCard].setY(ivMiniFigure[iCurCard].getY());
            ivAnimateMiniFigure[iCurCard].setAlpha(0.6f);
            ivAnimateMiniFigure[iCurCard].setScaleType(ImageView.ScaleType.FIT_XY);
            ivAnimateMiniFigure[iCurCard].setImageBitmap(BitmapFactory.decodeFile(fFigure[iCurCard].toString()));
            rootContainer.addView(ivAnimateMiniFigure[iCurCard]);

            Runnable endAction = new Runnable() {
                @Override
                public void run() {
                    try {
                        rootContainer.removeView(ivAnimateMiniFigure[iCurCard]);
                        ivAnimateMiniFigure[iCurCard] = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            ivAnimateMiniFigure[iCurCard].animate().setDuration(1000).alpha(0.0f)
                    .scaleXBy(4f)
                    .scaleYBy(4f)
                    .withEndAction(endAction)
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on die iDixe. The result depends on iSelectType, the pending selection. A
     * value of (card + 1) * 100 + 1, i.e. 101 to 601, places a joker on that card. Values 111 to
     * 635 mean card * 100 + figure * 10 + symbol, with card from 1 to 6. A value of 0 adds the die
     * in solo. checkEndAction runs after every branch.
     */
    void clickAvailableDixe(int iDixe) {
        try {
            Log.d("GameOnCard", "clickAvailableDixe : " + iDixe + "; cusSoloCard : " +
                    curSoloCard + "; possibleSoloCard : " + possibleSoloCard);
            if (curSoloCard == -1) {
                curSoloCard = possibleSoloCard;
            }
            int iAvailableDixe;
            boolean b3000104 = false;
            if (bFinalizeCards[iDixe] && iFigure[iDixe] == 3000104) {
                iAvailableDixe = 0;
                // iDixesUsage 0 marks a die still unused. Six dice are counted, indices 0 to 5.
                for (int i = 0; i <= 5; i++) {
                    if (iDixesUsage[i] == 0) {
                        iAvailableDixe += 1;
                    }
                }
                // Figure 3000104 on a finalized die forces a joker selection only when three or
                // fewer dice are free, or when playing with dice.
                if (iAvailableDixe <= 3 || bWithDixes) {
                    b3000104 = true;
                }
                Log.d("GameOnCard", "iAvailableDixe : " + iAvailableDixe);
            }
            Log.d("GameOnCard", "b3000104 : " + b3000104);
            if (b3000104) {
                // Joker code for the current card, e.g. curSoloCard 2 gives 301.
                iSelectType = (curSoloCard + 1) * 100 + 1;
            }

            // A joker is accepted unless, in solo, the die is neither figure 3000110 nor on face 5
            // and 3000104 is not in play. In solo hard it is accepted only while no joker throw
            // has been used.
            if ((iSelectType == 101 || iSelectType == 201 || iSelectType == 301 || iSelectType == 401 ||
                    iSelectType == 501 || iSelectType == 601) && !(bSolo && iFigure[iDixe] != 3000110 &&
                    (iDixesFaces[iDixe] != 5) && !b3000104) && (!bSoloHard || (bSoloHard && !bJokerThrowUsed))) {
                Log.d("GameOnCard", "joker !!");
                boolean bSuite = true;
                // While b3000110 holds, a die other than the 3000110 die needs at least two unused
                // dice on face 5 to act as a joker.
                if (!b3000110 || iFigure[iDixe] == 3000110) {
                    bSuite = true;
                } else {
                    int iNbJoker = 0;
                    for (int i = 0; i <= 5; i++) {
                        if (iDixesUsage[i] == 0 && iDixesFaces[i] == 5) {
                            iNbJoker += 1;
                        }
                    }
                    if (iNbJoker <= 1) {
                        bSuite = false;
                    }
                }
                if (bSuite) {
                    // Solo hard allows one joker throw. Other unused face-5 dice are shown as
                    // unavailable, unless b3000118 or b3000119 holds.
                    if (bSoloHard && !b3000118 && !b3000119) {
                        bJokerThrowUsed = true;
                        for (int j = 0; j <= 5; j++) {
                            if (iDixesUsage[j] == 0 && iDixesFaces[j] == 5 && j != iDixe) {
                                ivSoloHardNotAvailable[j].setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!bWithDixes) {
                        if (bZoom && iCard == -1) {
                            doZoom(curSoloCard);
                        }
                        animateDixe(iDixe);
                        curDixe[iDixe].setAlpha(0.5f);
                    }
                    // Usage is recorded before validateCombi so the combination sees this die as
                    // used.
                    iDixesUsage[iDixe] = iSelectType;
                    ivMask.setVisibility(View.INVISIBLE);
                    ivMask2.setVisibility(View.INVISIBLE);
                    for (int iSelectCard = 0; iSelectCard <= 5; iSelectCard++) {
                        // Only the card whose joker code matches iSelectType gains a joker. For
                        // example, 401 adds to card index 3.
                        if (iSelectType == ((iSelectCard + 1) * 100) + 1) {
                            iJokerCards[iSelectCard] += 1;
                            if (iJokerCards[iSelectCard] != 0) {
                                tvJokerCards[iSelectCard].setText(String.valueOf(iJokerCards[iSelectCard]));
                                if (iCard != -1) {
                                    tvJokerCard.setText(String.valueOf(iJokerCards[iSelectCard]));
                                }
                            }
                            validateCombi(iSelectCard);
                        }
                    }
                    if (bSolo) {
                        if (bFinalizeCards[iDixe]) {
                            // Figure 3000118 sets b3000021 here only when iDifficulty is not 3.
                            if (iFigure[iDixe] == 3000107 || iFigure[iDixe] == 3000114 ||
                                    iFigure[iDixe] == 3000015 || iFigure[iDixe] == 3000014 ||
                                    iFigure[iDixe] == 3000006 ||
                                    (!(iDifficulty == 3) && iFigure[iDixe] == 3000118)) {
                                b3000021 = true;
                                Log.d("GameOnCard", "b3000021");
                            }
                        }
                    }
                    // resetLoadedSymbs must run, and iSelectType must drop to 0, before showSymbs
                    // redraws. That way no selection stays highlighted.
                    resetLoadedSymbs();
                    iSelectType = 0;
                    showSymbs();
                    flashDixe(iDixe);
                    resetUsable();
                    if (bSolo) {
                        switchSolo();
                    }
                } else {
                    // The die holding figure 3000110 is flashed. If several dice hold it, the last
                    // one wins.
                    int jokerDixe = -1;
                    for (int i = 0; i <= 5; i++) {
                        if (iFigure[i] == 3000110) {
                            jokerDixe = i;
                        }
                    }
                    flashDixe(jokerDixe);
                }

            } else if ((((iSelectType >= 111) && (iSelectType <= 135)) ||
                    ((iSelectType >= 211) && (iSelectType <= 235)) ||
                    ((iSelectType >= 311) && (iSelectType <= 335)) ||
                    ((iSelectType >= 411) && (iSelectType <= 435)) ||
                    ((iSelectType >= 511) && (iSelectType <= 535)) ||
                    ((iSelectType >= 611) && (iSelectType <= 635))) && bDixesUsable[iDixe]) {
                Log.d("GameOnCard", "iSelectType == " + iSelectType);
                iDixesUsage[iDixe] = iSelectType;
                curDixe[iDixe].setAlpha(0.5f);
                if (bFinalizeCards[iDixe] && iDixesFaces[iDixe] == 5 && iFigure[iDixe] == 3000012) {
                    // Splits the code into its digits. For example, 324 gives card 3, figure 2,
                    // symbol 4. Card is 1-based, hence the "- 1" when indexing arrays below.
                    int iSelectCard = (int) Math.floor(iSelectType / 100);
                    int iSelectFigure = (int) Math.floor((iSelectType - iSelectCard * 100) / 10);
                    int iSelectSymb = ((iSelectType - iSelectCard * 100) - iSelectFigure * 10);
                    // With figure 3000012 on face 5, the die is recorded by the figure id rather
                    // than by the selection.
                    iDixesUsage[iDixe] = 3000012;
                    for (int m = 1; m <= 5; m++) {
                        // Figure 1 checks symbols 1 to 3, figure 2 checks 1 to 4, and figure 3
                        // checks 1 to 5. Any symbol in that range whose value equals the selected
                        // one is marked too.
                        if ((iSelectFigure == 1 && m <= 3) || (iSelectFigure == 2 && m <= 4) || (iSelectFigure == 3 && m <= 5)) {
                            String symb = "s" + iSelectSymb;
                            String symb2 = "s" + m;
                            Log.d("GameOnCard", "symb : " + jRollDixe[iSelectCard - 1]
                                    .getJSONObject("figures").getJSONObject("f" + iSelectFigure).getInt(symb2));
                            if (jRollDixe[iSelectCard - 1]
                                    .getJSONObject("figures").getJSONObject("f" + iSelectFigure).getInt(symb)
                                    == jRollDixe[iSelectCard - 1]
                                    .getJSONObject("figures").getJSONObject("f" + iSelectFigure).getInt(symb2)) {
                                Log.d("GameOnCard", "iSelectCard : " + iSelectCard + "; iSelectFigure : " +
                                        iSelectFigure + "; m : " + m);
                                // The key uses the same encoding as iSelectType, e.g. card 3,
                                // figure 2, symbol 5 gives 325.
                                hmbSymb.put((iSelectCard * 100 + iSelectFigure * 10) + m, true);
                            }
                        }
                    }
                    ivCardsBorder[iSelectCard - 1].setImageResource(R.drawable.cadre_08_carre_violet);
                    if (iCard == iSelectCard - 1) {
                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    }
                    validateCombi(iSelectCard - 1);
                    validateGoodSymb();
                } else {
                    Log.d("GameOnCardActivity", "animateSymb 3");
                    // With no card chosen, the card comes from the hundreds digit minus one, e.g.
                    // 214 gives card 1.
                    if (curSoloCard == -1) {
                        if (((iSelectType >= 111) && (iSelectType <= 135))) {
                            curSoloCard = 0;
                        }
                        if (((iSelectType >= 211) && (iSelectType <= 235))) {
                            curSoloCard = 1;
                        }
                        if (((iSelectType >= 311) && (iSelectType <= 335))) {
                            curSoloCard = 2;
                        }
                        if (((iSelectType >= 411) && (iSelectType <= 435))) {
                            curSoloCard = 3;
                        }
                        if (((iSelectType >= 511) && (iSelectType <= 535))) {
                            curSoloCard = 4;
                        }
                        if (((iSelectType >= 611) && (iSelectType <= 635))) {
                            curSoloCard = 5;
                        }
                        ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                        if (iCard != -1) {
                            ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                        }
                    }
                    if (bZoom && iCard == -1) {
                        doZoom(curSoloCard);
                    }
                    if (!bWithDixes) {
                        animateSymb(iDixe);
                    }
                    validateSymb();
                    validateCombi(iDixe);
                }
                ivMask.setVisibility(View.INVISIBLE);
                ivMask2.setVisibility(View.INVISIBLE);
                flashDixe(iDixe);
                resetUsable();
                resetLoadedSymbs();
                iSelectType = 0;
                showSymbs();
                resetUsable();

                if (bSolo) {
                    switchSolo();
                }
            } else if (iSelectType == 0 && bSolo) {
                // With nothing selected in solo, the tap adds the die instead of using it.
                Log.d("GameOnCard", "iSelectType == 0 && bSolo; iDixesFaces : ");
                addDixe(iDixe);
            }
            checkEndAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on dixe iCurDixe by marking which of the six cards can take it. Exactly one
     * target places the dixe at once. Several targets open a chooser overlay, and no target only
     * ends in checkEndAction. Exceptions are printed and swallowed.
     */
    void clickDixe(final int iCurDixe) {
        try {
            Log.d("GameOnCard", "clickDixe - dixe : " + iCurDixe + "; curSoloCard : " + curSoloCard);
            // One flag per card, indexed 0..5, marking whether the card can receive this dixe.
            boolean bShowCard[] = {false, false, false, false, false, false};

            // With 3000110, a face-5 dixe is only playable while another unused face-5 dixe remains
            boolean bCheckBlack = true;
            if (b3000110 && iDixesFaces[iCurDixe] == 5) {
                int iBlack = 0;
                for (int k = 0; k <= 5; k++) {
                    if (iDixesUsage[k] == 0 && iDixesFaces[k] == 5) {
                        iBlack++;
                    }
                }
                // The count includes the tapped dixe itself when it is unused. For example, this
                // dixe plus one other unused face-5 dixe gives iBlack = 2, and the dixe stays
                // playable. This dixe alone gives 1, which blocks it.
                if (iBlack <= 1) {
                    bCheckBlack = false;
                }
            }

            // bWithDixes lets the dixe through even when the face-5 rule above blocked it.
            if (bCheckBlack || bWithDixes) {
                int iNbCards = 0, iCardsFound = -1;
                for (int k = 0; k <= 5; k++) {
                    // Finalized cards are skipped. The exception is that, while b3000108 is set,
                    // cards whose figure is 3000108 stay eligible.
                    if (!bFinalizeCards[k] || (iFigure[k] == 3000108 && b3000108)) {
                        // Any of these flags makes every eligible card a target without symbol
                        // matching.
                        if (b3000108 || b3000019 || b3000109 || bCur3000021) {
                            bShowCard[k] = true;
                        } else {
                            // Faces are 0-based while the JSON keys are 1-based, so face 2 reads
                            // "symb3". The value is parsed with Integer.valueOf, so it must be a
                            // numeric string.
                            int iCurSymb = iDixesFaces[iCurDixe] + 1;
                            Log.d("GameOnCard", "check bShowCard");
                            Log.d("GameOnCard", "iCardCombi[" + k + "] : " + iCardCombi[k]);
                            // A face-5 dixe skips symbol matching, so every eligible card becomes
                            // a target; the else branch below handles this.
                            if (iDixesFaces[iCurDixe] != 5 && (!(iFigure[iCurDixe] == 3000110 && b3000110))) {
                                if (bWithDixes) {
                                    bShowCard[k] = true;
                                } else {
                                    // iCardCombi[k] picks the card's active figure: 0 reads "f1"
                                    // with slots s1..s3, 1 reads "f2" with s1..s4, and 2 reads
                                    // "f3" with s1..s5. Any other value leaves the card hidden.
                                    if (iCardCombi[k] == 0) {
                                        // hmbSymb keys are (card + 1) * 100 + figure * 10 + slot.
                                        // For example, card index 2, figure f2, slot s3 gives 3 *
                                        // 100 + 23 = 323. A slot matches only if it is not yet
                                        // filled and its symbol id equals the dixe's symbol. The
                                        // else chain stops at the first matching slot. Every key
                                        // for the card's active figure must already be in hmbSymb,
                                        // because negating the null from a missing key throws.
                                        if (!hmbSymb.get((k + 1) * 100 + 11) && jRollDixe[k].getJSONObject("figures").getJSONObject("f1").getInt("s1") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                            bShowCard[k] = true;
                                        } else {
                                            if (!hmbSymb.get((k + 1) * 100 + 12) && jRollDixe[k].getJSONObject("figures").getJSONObject("f1").getInt("s2") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                bShowCard[k] = true;
                                            } else {
                                                if (!hmbSymb.get((k + 1) * 100 + 13) && jRollDixe[k].getJSONObject("figures").getJSONObject("f1").getInt("s3") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                    bShowCard[k] = true;
                                                }
                                            }
                                        }
                                        if (bShowCard[k]) {
                                            Log.d("GameOnCard", "k = " + k + "; iCardCombi[k] == 0 && bShowCard[k] = true");
                                        }
                                    } else if (iCardCombi[k] == 1) {
                                        if (!hmbSymb.get((k + 1) * 100 + 21) && jRollDixe[k].getJSONObject("figures").getJSONObject("f2").getInt("s1") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                            bShowCard[k] = true;
                                        } else {
                                            if (!hmbSymb.get((k + 1) * 100 + 22) && jRollDixe[k].getJSONObject("figures").getJSONObject("f2").getInt("s2") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                bShowCard[k] = true;
                                            } else {
                                                if (!hmbSymb.get((k + 1) * 100 + 23) && jRollDixe[k].getJSONObject("figures").getJSONObject("f2").getInt("s3") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                    bShowCard[k] = true;
                                                } else {
                                                    if (!hmbSymb.get((k + 1) * 100 + 24) && jRollDixe[k].getJSONObject("figures").getJSONObject("f2").getInt("s4") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                        bShowCard[k] = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (bShowCard[k]) {
                                            Log.d("GameOnCard", "k = " + k + "; iCardCombi[k] == 1 && bShowCard[k] = true");
                                        }
                                    } else if (iCardCombi[k] == 2) {
                                        if (!hmbSymb.get((k + 1) * 100 + 31) && jRollDixe[k].getJSONObject("figures").getJSONObject("f3").getInt("s1") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                            bShowCard[k] = true;
                                        } else {
                                            if (!hmbSymb.get((k + 1) * 100 + 32) && jRollDixe[k].getJSONObject("figures").getJSONObject("f3").getInt("s2") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                bShowCard[k] = true;
                                            } else {
                                                if (!hmbSymb.get((k + 1) * 100 + 33) && jRollDixe[k].getJSONObject("figures").getJSONObject("f3").getInt("s3") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                    bShowCard[k] = true;
                                                } else {
                                                    if (!hmbSymb.get((k + 1) * 100 + 34) && jRollDixe[k].getJSONObject("figures").getJSONObject("f3").getInt("s4") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                        bShowCard[k] = true;
                                                    } else {
                                                        if (!hmbSymb.get((k + 1) * 100 + 35) && jRollDixe[k].getJSONObject("figures").getJSONObject("f3").getInt("s5") == Integer.valueOf(jDixe[iCurDixe].getString("symb" + iCurSymb))) {
                                                            bShowCard[k] = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (bShowCard[k]) {
                                            Log.d("GameOnCard", "k = " + k + "; iCardCombi[k] == 2 && bShowCard[k] = true");
                                        }
                                    }
                                }
                            } else {
                                bShowCard[k] = true;
                                Log.d("GameOnCard", "iDixesFaces[iCurDixe] == 5 || (iFigure[iCurDixe] == 3000110 && b3000110)");
                            }
                        }
                        // iCardsFound ends as the last matching card. It is only used when exactly
                        // one card matched, or when the zoom check replaces it.
                        if (bShowCard[k]) {
                            iNbCards++;
                            iCardsFound = k;
                        }
                    }
                }

                // iCard is 1-based, and -1 means no focused card. In zoom mode only the focused
                // card may qualify, so iCard = 3 checks bShowCard[2] and yields either exactly one
                // target or none.
                if (bZoom && iCard != -1) {
                    Log.d("GameOnCard", "iCard : " + iCard);
                    if (bShowCard[iCard - 1]) {
                        iCardsFound = iCard - 1;
                        iNbCards = 1;
                    } else {
                        iNbCards = 0;
                    }
                }
                // With b3000108 set, a single match takes neither branch. That power is resolved
                // only through the chooser.
                if (iNbCards == 1 && !b3000108) {
                    curSoloCard = iCardsFound;
                    ivCardsBorder[iCardsFound].setImageResource(R.drawable.cadre_08_carre_violet);
                    if (iCard != -1) {
                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    }
                    // In bWithDixes mode the 3000020 test also accepts the dixe's figure, not only
                    // its usage.
                    if (iDixesUsage[iCurDixe] == 3000020 || (bWithDixes && iFigure[iCurDixe] == 3000020)) {
                        ivEffectDixe[iCurDixe].setVisibility(View.INVISIBLE);
                        ivMiniJoker[iCurDixe].setVisibility(View.INVISIBLE);
                    }
                    if (b3000113 && !bWithDixes) {
                        Log.d("GameOnCard", "b30000114");
                        // iNbSymb has ten counters, so every symbol id read here must lie in 0..9.
                        // The first pass counts symbols over unused, non-face-5 dixes. The second
                        // pass turns every such dixe whose symbol occurs at least twice. For
                        // example, unused dixes showing 4, 4 and 7 turn both 4s and leave the 7.
                        // The tapped dixe is still unused at this point, so it takes part in the
                        // count.
                        int[] iNbSymb = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                        for (int k = 0; k <= 5; k++) {
                            if (iDixesUsage[k] == 0) {
                                if (iDixesFaces[k] != 5) {
                                    int iCurSymb = iDixesFaces[k] + 1;
                                    iNbSymb[Integer.valueOf(jDixe[k].getString("symb" + iCurSymb))]++;
                                }
                            }
                        }
                        for (int k = 0; k <= 5; k++) {
                            if (iDixesUsage[k] == 0) {
                                if (iDixesFaces[k] != 5) {
                                    int iCurSymb = iDixesFaces[k] + 1;
                                    if (iNbSymb[Integer.valueOf(jDixe[k].getString("symb" + iCurSymb))] >= 2) {
                                        turnDixe(k);
                                    }
                                }
                            }
                        }
                    }
                    if (b3000012) {
                        do3000012(iCurDixe);
                    }
                    // The two increments are mutually exclusive through bWithDixes, so one tap
                    // adds at most one power. Without bWithDixes the test reads iDixesUsage; with
                    // it, the test reads iFigure.
                    if (!bWithDixes && (iDixesUsage[iCurDixe] == 3000009 || iDixesUsage[iCurDixe] == 3000105 || b3000104 || b3000113 || b3000007 || b3000019 || bCur3000021)) {
                        iNbPowers++;
                    }
                    if (bWithDixes && (iFigure[iCurDixe] == 3000009 || iFigure[iCurDixe] == 3000105 || b3000104 || b3000113 || b3000007 || b3000019 || bCur3000021)) {
                        iNbPowers++;
                    }
                    // These flags are cleared as soon as a single-card placement is committed, so
                    // the power applies to one placement only; b3000019 and bCur3000021 once the
                    // power they select has run on the tapped die.
                    b3000104 = false;
                    b3000109 = false;
                    b3000113 = false;
                    b3000007 = false;
                    bChooseActiveCard = false;
                    if (b3000019) {
                        do3000019(iCurDixe);
                    } else if (bCur3000021) {
                        do3000021(iCurDixe);
                    } else {
                        addDixe(iCurDixe);
                    }
                    b3000019 = false;
                    bCur3000021 = false;
                } else if (iNbCards > 1) {
                    // Any earlier mask is removed before a new one is added, so repeated taps do
                    // not stack overlays. The mask covers the whole root container at 80% opacity.
                    rootContainer.removeView(ivMask3);
                    ivMask3 = new ImageView(this);
                    ConstraintLayout.LayoutParams paramsTemp = new ConstraintLayout.LayoutParams(rootContainer.getWidth(), rootContainer.getHeight());
                    ivMask3.setLayoutParams(paramsTemp);
                    ivMask3.setAlpha((float) 0.8);
                    ivMask3.setBackgroundColor(Color.BLACK);
                    ivMask3.setX(0);
                    ivMask3.setY(0);
                    rootContainer.addView(ivMask3);

                    for (int k = 0; k <= 5; k++) {
                        final int iCurK = k;
                        final int iCurDix = iCurDixe;
                        // Sizes come from card 0 and border 0, so all cards are expected to share
                        // the same dimensions.
                        ConstraintLayout.LayoutParams paramsCard = new ConstraintLayout.LayoutParams(ivCards[0].getWidth(), ivCards[0].getHeight());
                        ConstraintLayout.LayoutParams paramsBorder = new ConstraintLayout.LayoutParams(ivCardsBorder[0].getWidth(), ivCardsBorder[0].getHeight());
                        ivMask3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Tapping the mask cancels the choice and drops the pending
                                    // powers. b3000110, b3000113, b3000016 and b3000002 are
                                    // cleared only when the tapped dixe carries that figure. With
                                    // b3000108 the mask ignores taps, so a card must be chosen.
                                    if (!b3000108) {
                                        b3000007 = false;
                                        b3000019 = false;
                                        b3000104 = false;
                                        b3000109 = false;
                                        b3000012 = false;
                                        bCur3000021 = false;

                                        if (b3000110 && iFigure[iCurDixe] == 3000110) {
                                            b3000110 = false;
                                        }
                                        ivMask3.setVisibility(View.INVISIBLE);
                                        if (iFigure[iCurDixe] == 3000113) {
                                            b3000113 = false;
                                        }
                                        if (iFigure[iCurDixe] == 3000016 && bCur3000016) {
                                            bCur3000016 = false;
                                            b3000016 = false;
                                        }
                                        if (iFigure[iCurDixe] == 3000002 && bCur3000002) {
                                            bCur3000002 = false;
                                            b3000002 = false;
                                        }
                                        for (int i = 0; i <= 5; i++) {
                                            if (ivChooseCards[i] != null) {
                                                ivChooseCards[i].setVisibility(View.INVISIBLE);
                                                ivChooseCardsBorder[i].setVisibility(View.INVISIBLE);
                                            }
                                        }
                                        bChooseActiveCard = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        bChooseActiveCard = true;

                        if (bShowCard[k]) {
                            // The previous chooser views for slot k are removed first. The border
                            // is added after the card image so it draws on top.
                            rootContainer.removeView(ivChooseCards[k]);
                            rootContainer.removeView(ivChooseCardsBorder[k]);
                            ivChooseCards[k] = new ImageView(this);
                            ivChooseCards[k].setLayoutParams(paramsCard);
                            ivChooseCards[k].setX(ivCards[k].getX());
                            ivChooseCards[k].setY(ivCards[k].getY());
                            ivChooseCards[k].setAlpha((float) 0.6);
                            ivChooseCards[k].setBackgroundResource(R.drawable.border_no_inside_white);
                            ivChooseCards[k].setScaleType(ImageView.ScaleType.FIT_CENTER);
                            rootContainer.addView(ivChooseCards[k]);

                            ivChooseCardsBorder[k] = new ImageView(this);
                            ivChooseCardsBorder[k].setLayoutParams(paramsBorder);
                            // ConstantState.newDrawable gives the copy its own drawable instance.
                            // The card border must already hold a drawable.
                            ivChooseCardsBorder[k].setImageDrawable(ivCardsBorder[k].getDrawable().getConstantState().newDrawable());
                            ivChooseCardsBorder[k].setScaleType(ImageView.ScaleType.FIT_XY);
                            ivChooseCardsBorder[k].setX(ivCardsBorder[k].getX());
                            ivChooseCardsBorder[k].setY(ivCardsBorder[k].getY());
                            rootContainer.addView(ivChooseCardsBorder[k]);

                            // For b3000108 the chooser shows a freshly built card bitmap instead
                            // of copying the current card image.
                            if (b3000108) {
                                ivChooseCards[k].setImageBitmap(createCard(k));
                                ivChooseCards[k].setBackgroundResource(R.drawable.border_no_inside_white);
                                ivChooseCards[k].setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {
                                ivChooseCards[k].setImageDrawable(ivCards[k].getDrawable().getConstantState().newDrawable());
                            }

                            // k is copied into a final local so the click listener can capture it.
                            final int iCardK = k;
                            ivChooseCards[k].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The overlay closes before the pending power is handled.
                                        // The powers are checked in this order: b3000007,
                                        // b3000109, b3000108, b3000019, bCur3000021, b3000012,
                                        // then a plain placement.
                                        bChooseActiveCard = false;
                                        if (iDixesUsage[iCurDix] == 3000009 || iDixesUsage[iCurDix] == 3000105) {
                                            iNbPowers++;
                                        }
                                        ivMask3.setVisibility(View.INVISIBLE);
                                        for (int i = 0; i <= 5; i++) {
                                            if (ivChooseCards[i] != null) {
                                                ivChooseCards[i].setVisibility(View.INVISIBLE);
                                                ivChooseCardsBorder[i].setVisibility(View.INVISIBLE);
                                            }
                                        }
                                        // b3000007 fills every slot of figure f1 or f2 at once.
                                        // When the active figure is f3, nothing is validated, and
                                        // only the flag is cleared.
                                        if (b3000007) {
                                            iNbPowers++;
                                            curSoloCard = iCardK;
                                            ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_violet);
                                            if (iCard == iCardK) {
                                                ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                            }
                                            boolean bValidation = false;
                                            if (iCardCombi[curSoloCard] == 0) {
                                                Log.d("GameOnCard", "validation figure 1");
                                                hmbSymb.put((curSoloCard + 1) * 100 + 11, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 12, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 13, true);
                                                bValidation = true;
                                            } else if (iCardCombi[curSoloCard] == 1) {
                                                Log.d("GameOnCard", "validation figure 2");
                                                hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                                hmbSymb.put((curSoloCard + 1) * 100 + 24, true);
                                                bValidation = true;
                                            }
                                            if (bValidation) {
                                                iDixesUsage[iCurDixe] = iFigure[iCurDixe];
                                                curDixe[iCurDixe].setAlpha((float) 0.5);
                                                ivEffectDixe[iCurDix].setVisibility(View.VISIBLE);
                                                if (iCard != -1) {
                                                    ivMiniJoker[iCurDix].setAlpha((float) 1.0);
                                                    ivMiniJoker[iCurDix].setVisibility(View.VISIBLE);
                                                }
                                                // iSelectType holds (card + 1) * 100 + 3 only while
                                                // the validation calls run, and is back to 0 before
                                                // showSymbs. For example, card index 1 gives 203.
                                                iSelectType = ((curSoloCard + 1) * 100 + 3);
                                                validateCombi(curSoloCard);
                                                validateGoodSymb();
                                                resetLoadedSymbs();
                                                iSelectType = 0;
                                                showSymbs();
                                                flashDixe(iCurDixe);
                                                resetUsable();
                                                switchSolo();
                                            }
                                            b3000007 = false;
                                        } else {
                                            if (b3000109) {
                                                iNbPowers++;
                                                b3000109 = false;
                                                curSoloCard = iCardK;
                                                ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_violet);
                                                if (iCard == iCardK) {
                                                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                                }
                                                // b3000109 fills every slot of whichever figure is
                                                // active, f3 included.
                                                if (iCardCombi[curSoloCard] == 2) {
                                                    if (true) {
                                                        hmbSymb.put((curSoloCard + 1) * 100 + 31, true);
                                                        hmbSymb.put((curSoloCard + 1) * 100 + 32, true);
                                                        hmbSymb.put((curSoloCard + 1) * 100 + 33, true);
                                                        hmbSymb.put((curSoloCard + 1) * 100 + 34, true);
                                                        hmbSymb.put((curSoloCard + 1) * 100 + 35, true);
                                                    }
                                                } else if (iCardCombi[curSoloCard] == 1) {
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 21, true);
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 22, true);
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 23, true);
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 24, true);
                                                } else if (iCardCombi[curSoloCard] == 0) {
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 11, true);
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 12, true);
                                                    hmbSymb.put((curSoloCard + 1) * 100 + 13, true);
                                                }
                                                Log.d("GameOnCard", "b3000109 hmSymb 21 : " + hmbSymb.get((curSoloCard + 1) * 100 + 21));
                                                // Same pattern as the b3000007 branch, but with
                                                // suffix 1. For example, card index 1 gives 201.
                                                iSelectType = ((curSoloCard + 1) * 100 + 1);
                                                validateCombi(curSoloCard);
                                                validateGoodSymb();
                                                resetLoadedSymbs();
                                                iSelectType = 0;
                                                showSymbs();
                                                flashDixe(iCurDixe);
                                                resetUsable();
                                                switchSolo();
                                            } else {
                                                // The chosen card is swapped, finalized and framed
                                                // green. Every other 3000108 card is reset and
                                                // unfinalized so it can be picked again. Each unused
                                                // dixe then shows its figure image while the plain
                                                // dixe image fades out over 200 ms.
                                                if (b3000108) {
                                                    iNbPowers++;
                                                    reset108();
                                                    unHideSymbsAndEventAndDixes();
                                                    swapCard(iCardK);
                                                    iSymbLoadedCards[iCardK] = -1;
                                                    ivCardsSymb[iCardK].setVisibility(View.INVISIBLE);
                                                    iDixesUsage[iCardK] = 0;
                                                    ivSwapCards[iCardK].setVisibility(View.INVISIBLE);
                                                    bFinalizeCards[iCardK] = true;
                                                    ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_vert);
                                                    if (iCard == iCardK) {
                                                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                                    }
                                                    resetCard(iCardK);
                                                    iSelectType = 0;
                                                    for (int j = 0; j <= 5; j++) {
                                                        if (iFigure[j] == 3000108 && j != iCardK) {
                                                            ivCardsBorder[j].setImageResource(R.drawable.cadre_08_carre);
                                                            resetCard(j);
                                                            bFinalizeCards[j] = false;
                                                        }
                                                    }
                                                    showSymbs();
                                                    for (int j = 0; j <= 5; j++) {
                                                        if (iDixesUsage[j] == 0) {
                                                            curFigureDixe[j].setImageBitmap(createFigureDixe(j));
                                                            curFigureDixe[j].setVisibility(View.VISIBLE);
                                                            curFigureDixe[j].setAlpha((float) 1.0);
                                                            curDixe[j].animate().setDuration(200).alpha((float) 0.0).start();
                                                        }
                                                    }
                                                } else if (b3000019) {
                                                    iNbPowers++;
                                                    curSoloCard = iCardK;
                                                    ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_violet);
                                                    if (iCard == iCardK) {
                                                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                                    }
                                                    do3000019(iCurDixe);
                                                } else if (bCur3000021) {
                                                    iNbPowers++;
                                                    curSoloCard = iCardK;
                                                    ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_violet);
                                                    if (iCard == iCardK) {
                                                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                                    }
                                                    do3000021(iCurDixe);
                                                } else if (b3000012) {
                                                    // do3000012 runs before the border is set to violet.
                                                    curSoloCard = iCardK;
                                                    do3000012(iCurDixe);
                                                    ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_violet);
                                                    if (iCard == iCardK) {
                                                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                                    }
                                                } else {
                                                    curSoloCard = iCardK;
                                                    ivCardsBorder[iCardK].setImageResource(R.drawable.cadre_08_carre_violet);
                                                    if (iCard == iCardK) {
                                                        ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                                                    }
                                                    // A placed dixe whose usage is 3000020 hides its
                                                    // effect and mini joker icons.
                                                    if (iDixesUsage[iCurDixe] == 3000020) {
                                                        ivEffectDixe[iCurDixe].setVisibility(View.INVISIBLE);
                                                        ivMiniJoker[iCurDixe].setVisibility(View.INVISIBLE);
                                                    }
                                                    if (b3000104) {
                                                        iNbPowers++;
                                                        b3000104 = false;
                                                    }
                                                    if (b3000113) {
                                                        iNbPowers++;
                                                        Log.d("GameOnCard", "b30000114");
                                                        int[] iNbSymb = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                                        for (int j = 0; j <= 5; j++) {
                                                            if (iDixesUsage[j] == 0) {
                                                                if (iDixesFaces[j] != 5) {
                                                                    int iCurSymb = iDixesFaces[j] + 1;
                                                                    iNbSymb[Integer.valueOf(jDixe[j].getString("symb" + iCurSymb))]++;
                                                                }
                                                            }
                                                        }
                                                        for (int j = 0; j <= 5; j++) {
                                                            if (iDixesUsage[j] == 0) {
                                                                if (iDixesFaces[j] != 5) {
                                                                    int iCurSymb = iDixesFaces[j] + 1;
                                                                    if (iNbSymb[Integer.valueOf(jDixe[j].getString("symb" + iCurSymb))] >= 2) {
                                                                        turnDixe(j);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        b3000113 = false;
                                                    }
                                                    addDixe(iCurDixe);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // In help mode 1, step 115 is shown once, on the last pass of the loop.
                        // The current step is saved in iHelpStepSave, and bHelp115 keeps the step
                        // from repeating.
                        if (iCurK == 5 && iHelp == 1 && !bHelp115) {
                            bHelp115 = true;
                            iHelpStepSave = iHelpStep;
                            iHelpStep = 115;
                            hideHelper();
                        }
                    }
                }
            }

            // This runs after every tap, whether or not a card matched. An exception above skips
            // it.
            checkEndAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ***************************************************************************
    // Code Section for managing dixes during the game                           *
    // ***************************************************************************
    
    void addDixe(int Dixe) {
        // Places die Dixe (0..5) on the current solo card: as a matching symbol, as a joker, or
        // through a finalized card's joker effect. Any exception, including an out-of-range index
        // in the log line, is printed and swallowed.
        try {
            Log.d("GameOnCard", "addDixe : iDixesFaces[" + Dixe + "] == " + iDixesFaces[Dixe] + " && bFinalizeCards[" + Dixe + "] : " + bFinalizeCards[Dixe] + "; curSoloCard : " + curSoloCard);

            boolean bAddDixe = true;
            // When b3000110 is set without bWithDixes, the last free die showing face 5 is held
            // back. A face-5 die is placed only if at least two free face-5 dice remain.
            if (b3000110 && iDixesFaces[Dixe] == 5 && !bWithDixes) {
                int iTotalJokers = 0;
                for (int iDixe = 0; iDixe <= 5; iDixe++)
                    if (iDixesUsage[iDixe] == 0 && iDixesFaces[iDixe] == 5)
                        iTotalJokers++;

                if (iTotalJokers <= 1)
                    bAddDixe = false;
            }

            if (bAddDixe) {
                // This is the symbol path: a non-joker face with no dice mode and no 3000110
                // hold-back, or solo hard after the joker throw. In the second case a face-5 die
                // fails the test below and nothing is placed.
                if ((!bWithDixes && iDixesFaces[Dixe] != 5 && !b3000110) || (bSoloHard && bJokerThrowUsed)) {
                    if (iDixesFaces[Dixe] != 5) {

                        //Placement des symbs sur les combis
                        int iDixeValue = iDixesFaces[Dixe] + 1;
                        boolean bFound = false;
                        // Slot codes are (card + 1) * 100 + figure * 10 + symbol. iCardCombi 0, 1
                        // and 2 select figures f1, f2 and f3, with 3, 4 and 5 symbols. For
                        // example, card 0, f3, symbol 4 gives 134. Every probed key must be
                        // present in hmbSymb, because unboxing a missing key throws and the catch
                        // below only prints it.
                        if (iCardCombi[curSoloCard] == 2) {
                            // bFound makes the die fill only the first free slot whose symbol
                            // matches the rolled face. Later matches are ignored.
                            for (int iSymb = 1; iSymb <= 5; iSymb++)
                                if (!hmbSymb.get((curSoloCard + 1) * 100 + 30 + iSymb))
                                    if (jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s" + iSymb) == Integer.valueOf(jDixe[Dixe].getString("symb" + iDixeValue)))
                                        if (!bFound) {
                                            hmbSymb.put((curSoloCard + 1) * 100 + 30 + iSymb, true);
                                            iSelectType = (curSoloCard + 1) * 100 + 30 + iSymb;
                                            bFound = true;
                                        }
                        } else if (iCardCombi[curSoloCard] == 1) {
                            for (int iSymb = 1; iSymb <= 4; iSymb++)
                                if (!hmbSymb.get((curSoloCard + 1) * 100 + 20 + iSymb))
                                    if (jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s" + iSymb) == Integer.valueOf(jDixe[Dixe].getString("symb" + iDixeValue)))
                                        if (!bFound) {
                                            hmbSymb.put((curSoloCard + 1) * 100 + 20 + iSymb, true);
                                            iSelectType = (curSoloCard + 1) * 100 + 20 + iSymb;
                                            bFound = true;
                                        }
                        } else if (iCardCombi[curSoloCard] == 0) {
                            for (int iSymb = 1; iSymb <= 3; iSymb++)
                                if (!hmbSymb.get((curSoloCard + 1) * 100 + 10 + iSymb))
                                    if (jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s" + iSymb) == Integer.valueOf(jDixe[Dixe].getString("symb" + iDixeValue)))
                                        if (!bFound) {
                                            hmbSymb.put((curSoloCard + 1) * 100 + 10 + iSymb, true);
                                            iSelectType = (curSoloCard + 1) * 100 + 10 + iSymb;
                                            bFound = true;
                                        }
                        }

                        if (bFound) {
                            iDixesUsage[Dixe] = iSelectType;
                            Log.d("GameOnCardActivity", "animateSymb 4");
                            Log.d("GameOnCard", "found");
                            if (bZoom && iCard == -1)
                                doZoom(curSoloCard);
                            animateSymb(Dixe);

                            // iSelectType is cleared only after these calls, so they still see the
                            // slot code just placed.
                            validateCombi(curSoloCard);
                            validateGoodSymb();
                            resetLoadedSymbs();
                            
                            iSelectType = 0;
                            showSymbs();
                            flashDixe(Dixe);
                            resetUsable();

                            if (bSolo)
                                switchSolo();
                        }
                    }
                } else {
                    boolean bFound = false;

                    // && binds tighter than ||, so the iDifficulty != 3 test applies only to
                    // figure 3000118; the other four figures use the joker path on any difficulty.
                    // The die index Dixe also indexes bFinalizeCards and iFigure here.
                    boolean bUseJoker = bFinalizeCards[Dixe] && (iFigure[Dixe] == 3000107 || iFigure[Dixe] == 3000114 || iFigure[Dixe] == 3000015 || iFigure[Dixe] == 3000014 || iFigure[Dixe] == 3000006 || iDifficulty != 3 && iFigure[Dixe] == 3000118);

                    if (bUseJoker) {
                        do3000021(Dixe);
                        bFound = true;
                    }

                    if (!bFound) {
                        Log.d("GameOnCard", "iDixesFaces[" + Dixe + "] == " + iDixesFaces[Dixe] + " && bFinalizeCards[" + Dixe + "] : " + bFinalizeCards[Dixe] + "; curSoloCard : " + curSoloCard);

                        if (bSoloHard && !b3000118 && !b3000119) {
                            bJokerThrowUsed = true;
                            for (int iDixe = 0; iDixe <= 5; iDixe++)
                                if (iDixesUsage[iDixe] == 0 && iDixesFaces[iDixe] == 5 && iDixe != Dixe)
                                    ivSoloHardNotAvailable[iDixe].setVisibility(View.VISIBLE);
                        }

                        iJokerCards[curSoloCard]++;
                        if (!bWithDixes)
                            curDixe[Dixe].setAlpha(0.50f);
                        if (iJokerCards[curSoloCard] != 0) {
                            tvJokerCards[curSoloCard].setText(String.valueOf(iJokerCards[curSoloCard]));
                            if (iCard != -1)
                                tvJokerCard.setText(String.valueOf(iJokerCards[curSoloCard]));
                        }

                        // In dice mode the die is not bound to the card. Only the selection code
                        // carries the card's joker slot, for example 301 for card 2.
                        if (!bWithDixes)
                            iDixesUsage[Dixe] = (curSoloCard + 1) * 100 + 1;
                        iSelectType = (curSoloCard + 1) * 100 + 1;
                        if (bZoom && iCard == -1)
                            doZoom(curSoloCard);
                        animateDixe(Dixe);
                        validateCombi(curSoloCard);
                        resetLoadedSymbs();
                        iSelectType = 0;

                        showSymbs();

                        if (!bWithDixes)
                            flashDixe(Dixe);
                        resetUsable();

                        if (bSolo)
                            switchSolo();
                    }
                }
            } else {
                // The last card carrying figure 3000110 is flashed. iId stays -1 if no card
                // carries it.
                int iId = -1;
                for (int iDixe = 0; iDixe <= 5; iDixe++)
                    if (iFigure[iDixe] == 3000110)
                        iId = iDixe;
                flashDixe(iId);
            }
            checkEndAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void clickJokerCard(int curCard) {
        Log.d("GameOnCard", "clickJokerCard - bSoloPlay : " + bSoloPlay + "; curSoloCard : " + curSoloCard + "; iSelectType : " + iSelectType + "; card : " + curCard);
        try {
            // A joker click is accepted only when no selection is pending. In solo hard it is also
            // accepted only on the first roll or before the joker throw is spent.
            if (iSelectType == 0 && (!bSoloHard || bFirstRoll || ((bSoloHard && !bJokerThrowUsed)))) {
                Log.d("GameonCard", "clickJokerCard 1");
                boolean bHaveJoker;
                
                // In solo the card must be the active one, or none may be active yet. The choice
                // is kept in possibleSoloCard and committed by switchSolo. Outside solo the
                // clicked card becomes current at once.
                if (!bSolo || (bSoloPlay && (curSoloCard == curCard || curSoloCard == -1))) {
                    Log.d("GameonCard", "clickJokerCard 2");
                    if (bSolo)
                        possibleSoloCard = curCard;
                    else
                        curSoloCard = curCard;
                    int iJokerCount = 0;

                    if (bSolo && bSoloPlay) {
                        bHaveJoker = false;

                        // Available jokers are free face-5 dice, dice used as 3000020, and each
                        // finalized card with figure 3000104 while 3 or fewer dice are still free.
                        for (int iDixe = 0; iDixe <= 5; iDixe++) {
                            if (iDixesFaces[iDixe] == 5 && iDixesUsage[iDixe] == 0) {
                                iJokerCount++;
                                bHaveJoker = true;
                            }

                            if (iDixesUsage[iDixe] == 3000020) {
                                iJokerCount++;
                                bHaveJoker = true;
                            }

                            if (bFinalizeCards[iDixe] && iFigure[iDixe] == 3000104) {
                                int iTotalDixes = 0;
                                for (int iDixe2 = 0; iDixe2 <= 5; iDixe2++)
                                    if (iDixesUsage[iDixe2] == 0)
                                        iTotalDixes++;

                                if (iTotalDixes <= 3) {
                                    iJokerCount++;
                                    bHaveJoker = true;
                                }
                            }
                        }

                        // In dice mode any card may take a joker, so the count is forced to the
                        // maximum of 6.
                        if (bWithDixes) {
                            bHaveJoker = true;
                            iJokerCount = 6;
                        }
                    } else
                        bHaveJoker = false;

                    Log.d("GameonCard", "bHaveJoker : " + bHaveJoker);

                    // Outside solo the joker always proceeds. In solo it needs at least one
                    // available joker, and two when b3000110 holds the last one back, matching the
                    // rule in addDixe.
                    if (!bSolo || (bHaveJoker && !(b3000110 && iJokerCount <= 1))) {
                        iSelectType = (curCard + 1) * 100 + 1;
                        boolean bFound = true;

                        if (!bWithDixes && bSolo) {
                            // Counts the symbols already validated plus this joker for the current figure
                            int iValidated = iJokerCards[curCard] + 1;

                            if (hmbSymb.get(iSelectType + 30))
                                iValidated++;

                            if (hmbSymb.get(iSelectType + 31))
                                iValidated++;

                            if (hmbSymb.get(iSelectType + 32))
                                iValidated++;

                            if (hmbSymb.get(iSelectType + 33))
                                iValidated++;

                            if (hmbSymb.get(iSelectType + 34))
                                iValidated++;

                            // bFound stays true only if this joker exactly completes the active
                            // figure. Otherwise the joker is not applied yet and the selection
                            // stays pending below.
                            if (!(iCardCombi[curCard] == 2 && iValidated == 5)) {
                                iValidated = iJokerCards[curCard] + 1;

                                if (hmbSymb.get(iSelectType + 20))
                                    iValidated++;

                                if (hmbSymb.get(iSelectType + 21))
                                    iValidated++;

                                if (hmbSymb.get(iSelectType + 22))
                                    iValidated++;

                                if (hmbSymb.get(iSelectType + 23))
                                    iValidated++;

                                if (!(iCardCombi[curCard] == 1 && iValidated == 4)) {
                                    iValidated = iJokerCards[curCard] + 1;

                                    if (hmbSymb.get(iSelectType + 10))
                                        iValidated++;

                                    if (hmbSymb.get(iSelectType + 11))
                                        iValidated++;

                                    if (hmbSymb.get(iSelectType + 12))
                                        iValidated++;

                                    if (iCardCombi[curCard] == 0 && iValidated == 3)
                                        Log.d("GameOnCard", "iValidated == 3 !!!!!!");
                                    else
                                        bFound = false;
                                }
                            }
                        }

                        // iSelectType stays set here, so the next die the player picks completes
                        // the joker choice. Only dice usable as jokers are left bright, and effect
                        // dice marked 3000020 are highlighted.
                        if (!bFound) {
                            ivMask.setVisibility(View.VISIBLE);

                            if (bSoloPlay)
                                disableSoloJoker();

                            for (int iDixe = 0; iDixe <= 5; iDixe++) {
                                if (iDixesUsage[iDixe] == 3000020) {
                                    ivEffectDixe[iDixe].setAlpha(1.00f);
                                    if (iCard != -1)
                                        ivMiniJoker[iDixe].setAlpha(1.00f);
                                } else {
                                    ivEffectDixe[iDixe].setAlpha(0.30f);
                                    if (iCard != -1)
                                        ivMiniJoker[iDixe].setAlpha(0.30f);
                                }
                            }

                            disableLoadedSymbs();
                        } else {
                            Log.d("GameOnCard", "ici que ça se passe");

                            // Binds the first free face-5 die to this card's joker code.
                            if (bSolo && !bWithDixes) {
                                bFound = false;
                                for (int iDixe = 0; iDixe <= 5; iDixe++)
                                    if (iDixesFaces[iDixe] == 5 && iDixesUsage[iDixe] == 0)
                                        if (!bFound) {
                                            iDixesUsage[iDixe] = iSelectType;
                                            if (!bWithDixes)
                                                flashDixe(iDixe);
                                            animateDixe(iDixe);
                                            bFound = true;
                                        }
                            }

                            iJokerCards[curCard]++;

                            if (bWithDixes || !bSolo) {
                                tvJokerCards[curCard].setText(String.valueOf(iJokerCards[curCard]));
                                if (iCard != -1)
                                    tvJokerCard.setText(String.valueOf(iJokerCards[curCard]));
                            }

                            if (bZoom && iCard == -1)
                                doZoom(curCard);

                            validateCombi(curCard);
                            showSymbs();

                            iSelectType = 0;

                            if (bWithDixes)
                                switchSolo();

                            if (bWithDixes || !bSolo)
                                animateDixe(curCard);

                            // In solo hard, using a joker spends the throw unless 3000118 or
                            // 3000119 is active. The remaining free face-5 dice are then marked
                            // unavailable.
                            if (bSoloHard && !b3000118 && !b3000119 && !bWithDixes) {
                                bJokerThrowUsed = true;
                                for (int iDixe = 0; iDixe <= 5; iDixe++)
                                    if (iDixesUsage[iDixe] == 0 && iDixesFaces[iDixe] == 5 && iDixe != curCard)
                                        ivSoloHardNotAvailable[iDixe].setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // On the first roll in solo, clicking a card that cannot take a joker gives
                    // back its jokers. Each die holding this card's joker code is freed, and the
                    // counter and labels are blanked.
                    if (bSolo && bFirstRoll) {
                        for (int iDixe = 0; iDixe <= 5; iDixe++) {
                            Log.d("GameOnCard", "iDixesUsage[" + iDixe + "] : " + iDixesUsage[iDixe]);
                            if (iDixesUsage[iDixe] == (curCard + 1) * 100 + 1) {
                                Log.d("GameOnCard", "iDixesUsage[" + iDixe + "] : " + iDixesUsage[iDixe]);
                                if (!bWithDixes)
                                    flashDixe(curCard);

                                // Both calls read iDixesUsage[iDixe] at call time, so freeDixe
                                // receives whatever value freeDixe2 left in that slot.
                                freeDixe2(iDixesUsage[iDixe]);

                                if (!bWithDixes)
                                    freeDixe(iDixesUsage[iDixe]);
                            }
                        }
                        iJokerCards[curCard] = 0;
                        tvJokerCards[curCard].setText(" ");
                        tvJokerCard.setText(" ");
                    } else if (bSolo && !bSoloPlay)
                        showHelp("msg_games_oncard_roll");
                }
            } else if (bSolo && !bSoloPlay)
                showHelp("msg_games_oncard_roll");

            checkEndAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void hideCard() {
        try {
            // iCard -1 means no single card is open. Other methods test it before updating the
            // single-card views.
            iCard = -1;
            ivMaskCard.setVisibility(View.INVISIBLE);
            ivCard.setVisibility(View.INVISIBLE);
            ivCardBorder.setVisibility(View.INVISIBLE);
            ivResetCard.setVisibility(View.INVISIBLE);
            tvCardlvl.setVisibility(View.INVISIBLE);
            ivCardEvent.setVisibility(View.INVISIBLE);
            tvCardEvent.setVisibility(View.INVISIBLE);
            ivCardStep1.setVisibility(View.INVISIBLE);
            ivCardStep2.setVisibility(View.INVISIBLE);
            ivCardStep3.setVisibility(View.INVISIBLE);
            ivJokerCard.setVisibility(View.INVISIBLE);
            tvJokerCard.setVisibility(View.INVISIBLE);
            ivSwapCard.setVisibility(View.INVISIBLE);
            ivCardSymb.setVisibility(View.INVISIBLE);
            // The icurFigure and icurSymb fields are reused as loop counters and are left at 4 and
            // 6. Picture ids are figure * 10 + symbol, for example 24 for figure 2, symbol 4, so
            // keys 11-13, 21-24 and 31-35 must exist in hmivCardSymbs.
            for (icurFigure = 1; icurFigure <= 3; icurFigure++)
                for (icurSymb = 1; icurSymb <= 5; icurSymb++)
                    if (icurFigure == 1 && icurSymb <= 3 || icurFigure == 2 && icurSymb <= 4 || icurFigure == 3 && icurSymb <= 5) {
                        int iPictureId = icurFigure * 10 + icurSymb;
                        ImageView ivSymb = hmivCardSymbs.get(iPictureId);
                        ivSymb.setVisibility(View.INVISIBLE);
                    }

            for (int iDixe = 0; iDixe <= 5; iDixe++) {
                Log.d("GameOnCard", "clearAnimation 1");
                ivMiniFigure[iDixe].clearAnimation();
                ivMiniFigure[iDixe].setVisibility(View.INVISIBLE);
                ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                ivMiniSymb[iDixe].setVisibility(View.INVISIBLE);

                // Symbols loaded on a card stay visible on the small card views after the large
                // card closes.
                if (iSymbLoadedCards[iDixe] != -1) {
                    Log.d("GamrOnCard", "loaded symb : " + iSymbLoadedCards[iDixe] + "; on card : " + iDixe);
                    ivCardsSymb[iDixe].setVisibility(View.VISIBLE);
                }
            }
            
            tvCardEffect.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void switchSolo() {
        // bRoll is set on every call, so a roll or reroll becomes possible after any placement.
        bRoll = true;

        Log.d("GameOncard", "switchSolo");
        tvAction.setVisibility(View.VISIBLE);
        
        if (bSoloPlay) {
            ivNext.setAlpha(1.00f);
            ivNext.setVisibility(View.VISIBLE);
            tvNext.setVisibility(View.VISIBLE);

            tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
        } else if (!bFirstRoll)
            tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
        else {
            tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));

            // Before the first solo roll, each free die shows its figure overlay while the plain
            // die fades out over 200 ms.
            for (int iDixe = 0; iDixe <= 5; iDixe++)
                if (iDixesUsage[iDixe] == 0) {
                    curFigureDixe[iDixe].setImageBitmap(createFigureDixe(iDixe));
                    curFigureDixe[iDixe].setVisibility(View.VISIBLE);
                    curFigureDixe[iDixe].setAlpha(1.00f);
                    curDixe[iDixe].animate().setDuration(200).alpha(0.00f).start();
                }
        }
        Log.d("GameOnCard", "curSoloCard : " + curSoloCard + "; possibleSoloCard : " + possibleSoloCard);

        ivAction.setImageResource(R.drawable.bouton_vert);
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setAlpha(1.00f);
        
        // Commits the card picked during the joker click as the active solo card and marks its
        // border.
        if (curSoloCard == -1 && possibleSoloCard != -1) {
            curSoloCard = possibleSoloCard;
            ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);

            if (iCard != -1)
                ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
        }
    }

    /**
     * Dims every die to 50 % except face-5 dice and indices whose finalized card has figure
     * 3000104 while 3 or fewer dice are free. One index serves as both the card and the die.
     */
    void disableSoloJoker() {
        try {
            for (int iDixe = 0; iDixe <= 5; iDixe++) {
                boolean bFound = false;
                if (bFinalizeCards[iDixe])
                    if (iFigure[iDixe] == 3000104) {
                        int iTotalDixes = 0;
                        for (int iDixe2 = 0; iDixe2 <= 5; iDixe2++)
                            if (iDixesUsage[iDixe2] == 0)
                                iTotalDixes++;

                        if (iTotalDixes <= 3)
                            bFound = true;
                    }

                if (!(iDixesFaces[iDixe] == 5 || bFound))
                    curDixe[iDixe].setAlpha(0.50f);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void do3000012(int dixeIndex) {
        try {
            // The flag is cleared at once, so a repeated call does nothing until something sets it
            // again.
            if(b3000012) {
                b3000012=false;
                iNbPowers++;
                if (!bWithDixes) {
                    curDixe[dixeIndex].setAlpha(0.5f);
                }
                // One slot per figure value 0 to 9; any other figure value throws, and the catch
                // ends the step.
                int[] figurCount = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

                //recherche la figure maxi
                if (iCardCombi[curSoloCard] == 0) {
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s1")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s2")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s3")]++;
                } else if (iCardCombi[curSoloCard] == 1) {
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s1")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s2")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s3")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s4")]++;
                } else if (iCardCombi[curSoloCard] == 2) {
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s1")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s2")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s3")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s4")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s5")]++;
                }
                int val = 0;
                int maxFigur = 0;
                // Strict greater-than keeps the lowest figure on a tie; if no figure was counted,
                // maxFigur stays 0.
                for (int i = 0; i <= 9; i++) {
                    if (figurCount[i] > val) {
                        val = figurCount[i];
                        maxFigur = i;
                    }
                }
                //valide les symb de la combinaison courante portant la figure maxi
                int line = iCardCombi[curSoloCard] + 1;
                iDixesUsage[dixeIndex] = 3000012;
                for (int s = 1; s <= 5; s++) {
                    // The line check limits f1 to s1-s3, f2 to s1-s4 and f3 to s1-s5, so a missing
                    // key beyond that size is never read.
                    if (((line == 1 && s <= 3) || (line == 2 && s <= 4) || (line == 3 && s <= 5)) && jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f" + line).getInt("s" + s) == maxFigur) {
                        int v = (((curSoloCard + 1) * 100) + (line * 10) + s);
                        hmbSymb.put(v, true);
                    }
                }
                // curSoloCard 2 gives 301.
                iSelectType = (((curSoloCard + 1) * 100) + 1);
                validateCombi(curSoloCard);
                validateGoodSymb();
                resetLoadedSymbs();
                iSelectType = 0;
                showSymbs();
                if (!bWithDixes) {
                    flashDixe(dixeIndex);
                }
                resetUsable();
                switchSolo();
            }
        } catch (Exception e) {
            // The flag, iNbPowers and any symbols already stored stay changed when this path is
            // taken.
            e.printStackTrace();
        }
    }

	/**
	 * Handles a tap on one symbol. curCard is 0-based, curFigure is 1 to 3 and curSymb runs from 1
	 * up to the figure's symbol count (3, 4 or 5). Symbols are found in figure order, and only
	 * while no selection is pending.
	 */
	void symbOnClick(int curCard, int curFigure, int curSymb){
		try{
			Log.d("GameOnCard", "symbOnClick - curCard : " + curCard + "; iSelectType : " + iSelectType + "; curFigure : " + curFigure + "; curSymb : " + curSymb + "; soloPlay : " + bSoloPlay + "; curSoloCard : " + curSoloCard);
			// In solo, only taps on the card being played, or any card if none is set yet, are
			// handled. Outside solo every tap passes this check.
			if(curSoloCard == -1 || curSoloCard == curCard || !bSolo){
				// Symbol keys: card (1-based) * 100 + figure * 10 + symbol
				int iCardKey = (curCard + 1) * 100;
				// For example, card 0, figure 2, symbol 3 gives 100 + 20 + 3 = 123 on the board
				// and 23 on the enlarged card.
				Integer iCurSymb = iCardKey + (curFigure * 10) + curSymb;
				Integer iCurRoleSymb = (curFigure * 10) + curSymb;
				// Symbol of the dixe currently marked as loaded, if any
				int iCurLoadedSymb = -1;
				// Needs at least six entries in both arrays. If several entries hold 3000003, the
				// last one wins. If none does, the value stays -1.
				for(int i = 0; i <= 5; i++){
					if(iDixesUsage[i] == 3000003){ 
						iCurLoadedSymb = iSymbLoadedCards[i];
					}
				}
				
				// A nonzero iSelectType means a symbol is waiting for a dixe choice. Symbol taps
				// are then ignored until it returns to 0.
				if(iSelectType == 0){
					Log.d("GameOnCard", "1");
					
					// Outside solo the tapped card becomes the current card. In solo it is only
					// recorded in possibleSoloCard and curSoloCard is left unchanged.
					if(!bSolo){
						curSoloCard = curCard;
					} else {
						possibleSoloCard = curCard;
					}
					
					// Figure 1 has no prerequisite. Figures 2 and 3 are only open once the
					// previous figure is complete.
					if(curFigure == 1){
						// Get unboxes the Boolean, so every key used here must be in hmbSymb. A
						// missing key throws, the catch below takes it, and checkEndAction is
						// skipped.
						if(hmbSymb.get(iCurSymb) == true){
							Log.d("GameOnCard", "2");
							// Tapping a found symbol undoes it, but only in solo, and only on the
							// first roll or when no solo play is running.
							if(bSolo && (bFirstRoll || !bSoloPlay)){
								Log.d("GameOnCard", "3");
								// The undo is refused once any figure 2 symbol is found, because
								// figure 2 depends on figure 1 being complete.
								if(!hmbSymb.get(iCardKey + 21) && !hmbSymb.get(iCardKey + 22) && !hmbSymb.get(iCardKey + 23) && !hmbSymb.get(iCardKey + 24)){
									Log.d("GameOnCard", "4");
									hmbSymb.put(iCurSymb, false);
									hmivCardsSymbs.get(iCurSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    }
								    if(bSolo && !bWithDixes){
								    	freeDixe(iCurSymb);
								    }
									
									// Figure 1 is open again and figure 2 is dimmed, because its
									// prerequisite no longer holds.
									hmivCardsSymbs.get(iCardKey + 11).setAlpha(1);
								    hmivCardsSymbs.get(iCardKey + 12).setAlpha(1);
								    hmivCardsSymbs.get(iCardKey + 13).setAlpha(1);
								    
								    hmivCardsSymbs.get(iCardKey + 21).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 22).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 23).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 24).setAlpha(.5f);
								    if(iCard != -1){
									    hmivCardSymbs.get(11).setAlpha(1);
									    hmivCardSymbs.get(12).setAlpha(1);
									    hmivCardSymbs.get(13).setAlpha(1);
									    
									    hmivCardSymbs.get(21).setAlpha(.5f);
									    hmivCardSymbs.get(22).setAlpha(.5f);
									    hmivCardSymbs.get(23).setAlpha(.5f);
									    hmivCardSymbs.get(24).setAlpha(.5f);
								    }
								}
							}
						} else if(bSolo && (!bSoloPlay || curSoloCard != curCard && curSoloCard != -1)){
							if(bSolo && !bSoloPlay){
								showHelp("msg_games_oncard_roll");
							}
						} else {
							// Without physical dixes, the tap is checked against the rolled dixes.
							// Otherwise the tap is taken as found straight away, in the else
							// branch below.
							if(bSolo && !bWithDixes){
								JSONObject jCurDixe = jRollDixe[curCard];
								JSONObject jCurDixeFigure = jCurDixe.getJSONObject("figures");
								boolean[] bFound = searchDixeForSymb(jCurDixeFigure.getJSONObject("f" + curFigure).getInt("s" + curSymb));
								// Arrays.equals also compares lengths, so bFoundFalse must be as
								// long as bFound. If no dixe shows the symbol, nothing changes for
								// this tap.
								if(!Arrays.equals(bFound, bFoundFalse)){
									checkAndPlaceFoundSymb(bFound, curCard, curFigure, curSymb);
									// bFinalFound is a field, so it must describe this tap by the
									// time checkAndPlaceFoundSymb returns.
									if(bFinalFound){
										hmbSymb.put(iCurSymb, true);
										
										// Found symbols are green in figure 1, purple in figure 2
										// and red in figure 3, both on the board and on the
										// enlarged card.
										hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
									    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_green_inside_white);
									    if(iCard != -1){
											hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_green_inside_white);
									    }
									    if(bSolo){
									    	switchSolo();
									    }
									    finishCardCombi1(curCard);
									} else {
										// iSelectType keeps this key on the setUsable path below,
										// which blocks further symbol taps. It is cleared only
										// when the figure completes on its own.
										iSelectType = iCurSymb;
										// Count jokers, a matching dixe and the symbols of the figure
										// that are already found or match the loaded symbol
										
										int iNeedJoker = iJokerCards[curCard];
										// For example, one joker plus a matching dixe plus s1
										// already found gives 1 + 1 + 1 = 3, which completes
										// figure 1 without a choice.
										if(bFound[0] || bFound[1] || bFound[2] || bFound[3] || bFound[4] || bFound[5]){
											iNeedJoker = iNeedJoker + 1;
										}
										if(hmbSymb.get(iCardKey + 11) || jCurDixeFigure.getJSONObject("f1").getInt("s1") == iCurLoadedSymb){
											iNeedJoker = iNeedJoker + 1;
										}
										if(hmbSymb.get(iCardKey + 12) || jCurDixeFigure.getJSONObject("f1").getInt("s2") == iCurLoadedSymb){
											iNeedJoker = iNeedJoker + 1;
										}
										if(hmbSymb.get(iCardKey + 13) || jCurDixeFigure.getJSONObject("f1").getInt("s3") == iCurLoadedSymb){
											iNeedJoker = iNeedJoker + 1;
										}
										// Only an exact total completes the figure. A total above
										// 3 also goes to setUsable, so the player picks the dixe.
										if(iNeedJoker != 3){
											setUsable(bFound);
											// Help step 110 is shown once per bHelp110. The
											// current step is saved in iHelpStepSave first.
											if(iHelp == 1 && !bHelp110){
												bHelp110 = true;
												iHelpStepSave = iHelpStep;
												iHelpStep = 110;
												hideHelper();
											}
										} else {
											Log.d("GameOnCardActivity", "animateSymb 11");
										    // The card is zoomed only when no card is already
										    // enlarged, meaning iCard is -1.
										    if(bZoom){
										    	if(iCard == -1){
										    		doZoom(curCard);
										    	}
										    }
								    		animateSymb(curCard);
									    	hmbSymb.put(iCurSymb, true);
											hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_green_inside_white);
									    	if(iCard != -1){
												hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_green_inside_white);
										    }
										    validateCombi(curCard);
										    
										    iSelectType = 0;
										}
									}
								}
							} else {
								// With physical dixes, or outside solo, the tap itself counts as
								// proof. The symbol is marked found without checking a roll.
								hmbSymb.put(iCurSymb, true);
								hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
							    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_green_inside_white);
						    	if(iCard != -1){
									hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
								    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_green_inside_white);
							    }
								    
						    	if(bZoom && iCard == -1){
								    doZoom(curCard);
								}
						    	
						    	if(bSolo){
						    		switchSolo();
						    	}
						    	// iSelectType holds the symbol key only while animateSymb runs. It
						    	// is reset right after, so later taps are not blocked.
						    	iSelectType = iCurSymb;
						    	animateSymb(curCard);
						    	iSelectType = 0;
							    
							    finishCardCombi1(curCard);
							}
							
							// When all three symbols are found, the card's combination is freed
							// and the symbols are shown again. The same check closes figure 2 and
							// figure 3 below.
							if(hmbSymb.get(iCardKey + 11) && hmbSymb.get(iCardKey + 12) && hmbSymb.get(iCardKey + 13)){
								freeCardCombi(curCard);
								showSymbs();
							}
						}
					} else if(curFigure == 2) {
						// Figure 2 taps do nothing until s1 to s3 of figure 1 are all found.
						if(hmbSymb.get(iCardKey + 11) && hmbSymb.get(iCardKey + 12) && hmbSymb.get(iCardKey + 13)){
							if(hmbSymb.get(iCurSymb) == true){
								// The undo also needs every figure 3 symbol to be unfound, for the
								// same reason as in figure 1.
								if(bSolo && (bFirstRoll || !bSoloPlay) && !hmbSymb.get(iCardKey + 31) && !hmbSymb.get(iCardKey + 32) && !hmbSymb.get(iCardKey + 33) && !hmbSymb.get(iCardKey + 34) && !hmbSymb.get(iCardKey + 35)){
									hmbSymb.put(iCurSymb, false);
									hmivCardsSymbs.get(iCurSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    }
								    if(bSolo && !bWithDixes){
								    	freeDixe(iCurSymb);
								    }
								    
									hmivCardsSymbs.get(iCardKey + 21).setAlpha(1);
								    hmivCardsSymbs.get(iCardKey + 22).setAlpha(1);
								    hmivCardsSymbs.get(iCardKey + 23).setAlpha(1);
								    hmivCardsSymbs.get(iCardKey + 24).setAlpha(1);
								    hmivCardsSymbs.get(iCardKey + 31).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 32).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 33).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 34).setAlpha(.5f);
								    hmivCardsSymbs.get(iCardKey + 35).setAlpha(.5f);
								    if(iCard != -1){
									    hmivCardSymbs.get(21).setAlpha(1);
									    hmivCardSymbs.get(22).setAlpha(1);
									    hmivCardSymbs.get(23).setAlpha(1);
									    hmivCardSymbs.get(24).setAlpha(1);
									    hmivCardSymbs.get(31).setAlpha(.5f);
									    hmivCardSymbs.get(32).setAlpha(.5f);
									    hmivCardSymbs.get(33).setAlpha(.5f);
									    hmivCardSymbs.get(34).setAlpha(.5f);
									    hmivCardSymbs.get(35).setAlpha(.5f);
								    }
								}
							} else if(bSolo && (!bSoloPlay || curSoloCard != curCard && curSoloCard != -1)){
								if(bSolo && !bSoloPlay){
									showHelp("msg_games_oncard_roll");
								}
							} else {
								if(bSolo && !bWithDixes){
									JSONObject jCurDixe = jRollDixe[curCard];
									JSONObject jCurDixeFigure = jCurDixe.getJSONObject("figures");
									boolean[] bFound = searchDixeForSymb(jCurDixeFigure.getJSONObject("f" + curFigure).getInt("s" + curSymb));
									if(!Arrays.equals(bFound, bFoundFalse)){
										checkAndPlaceFoundSymb(bFound, curCard, curFigure, curSymb);
										
										if(bFinalFound){
											hmbSymb.put(iCurSymb, true);
											
											hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
									    	if(iCard != -1){
												hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
										    }
										    if(bSolo){
										    	switchSolo();
										    }
										    finishCardCombi2(curCard);
										} else {
											iSelectType = iCurSymb;
											int iNeedJoker = iJokerCards[curCard];
											if(bFound[0] || bFound[1] || bFound[2] || bFound[3] || bFound[4] || bFound[5]){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 21) || jCurDixeFigure.getJSONObject("f2").getInt("s1") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 22) || jCurDixeFigure.getJSONObject("f2").getInt("s2") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 23) || jCurDixeFigure.getJSONObject("f2").getInt("s3") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 24) || jCurDixeFigure.getJSONObject("f2").getInt("s4") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											// Figure 2 has four symbols, so the count must be
											// exactly 4.
											if(iNeedJoker != 4){
												setUsable(bFound);
												if(iHelp == 1 && !bHelp110){
													bHelp110 = true;
													iHelpStepSave = iHelpStep;
													iHelpStep = 110;
													hideHelper();
												}
											} else {
												Log.d("GameOnCardActivity", "animateSymb 12");
											    if(bZoom){
											    	if(iCard == -1){
											    		doZoom(curCard);
											    	}
											    }
								    			animateSymb(curCard);
										    	hmbSymb.put(iCurSymb, true);
												hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
										    	if(iCard != -1){
													hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
												    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
											    }
											    
											    validateCombi(curCard);
											    
											    iSelectType = 0;
											}
										}
									}
								} else {
									hmbSymb.put(iCurSymb, true);
									
									hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
								    }
								    
							    	if(bZoom && iCard == -1){
									    doZoom(curCard);
									}
							    	if(bSolo){
							    		switchSolo();
							    	}
							    	iSelectType = iCurSymb;
							    	animateSymb(curCard);
							    	iSelectType = 0;
								    
								    finishCardCombi2(curCard);
								}
								
								if(hmbSymb.get(iCardKey + 21) && hmbSymb.get(iCardKey + 22) && hmbSymb.get(iCardKey + 23) && hmbSymb.get(iCardKey + 24)){
									freeCardCombi(curCard);
									showSymbs();
								}
							}
						}
					} else if(curFigure == 3) {
						// Figure 3 taps do nothing until all four figure 2 symbols are found.
						if(hmbSymb.get(iCardKey + 21) && hmbSymb.get(iCardKey + 22) && hmbSymb.get(iCardKey + 23) && hmbSymb.get(iCardKey + 24)){
							if(hmbSymb.get(iCurSymb)){
								// No later figure depends on figure 3, so the undo has no extra
								// check and changes no alpha.
								if(bSolo && (bFirstRoll || !bSoloPlay)){
									hmbSymb.put(iCurSymb, false);
									hmivCardsSymbs.get(iCurSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    }
									if(bSolo && !bWithDixes){
								    	freeDixe(iCurSymb);
								    }
								}
							} else if(bSolo && (!bSoloPlay || curSoloCard != curCard && curSoloCard != -1)){
								if(bSolo && !bSoloPlay){
									showHelp("msg_games_oncard_roll");
								}
							} else {
								if(bSolo && !bWithDixes){
									JSONObject jCurDixe = jRollDixe[curCard];
									JSONObject jCurDixeFigure = jCurDixe.getJSONObject("figures");
									boolean[] bFound = searchDixeForSymb(jCurDixeFigure.getJSONObject("f" + curFigure).getInt("s" + curSymb));
									if(!Arrays.equals(bFound, bFoundFalse)){
										checkAndPlaceFoundSymb(bFound, curCard, curFigure, curSymb);
										
										if(bFinalFound){
											hmbSymb.put(iCurSymb, true);
											
											hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_red_inside_white);
									    	if(iCard != -1){
												hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_red_inside_white);
										    }
										    
										    if(bSolo){
										    	switchSolo();
										    }
										    finishCardCombi3(curCard);
										} else {
											iSelectType = iCurSymb;
											int iNeedJoker = iJokerCards[curCard];
											if(bFound[0] || bFound[1] || bFound[2] || bFound[3] || bFound[4] || bFound[5]){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 31) || jCurDixeFigure.getJSONObject("f3").getInt("s1") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 32) || jCurDixeFigure.getJSONObject("f3").getInt("s2") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 33) || jCurDixeFigure.getJSONObject("f3").getInt("s3") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 34) || jCurDixeFigure.getJSONObject("f3").getInt("s4") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCardKey + 35) || jCurDixeFigure.getJSONObject("f3").getInt("s5") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											// Figure 3 has five symbols, so the count must be
											// exactly 5.
											if(iNeedJoker != 5){
												setUsable(bFound);
												if(iHelp == 1 && !bHelp110){
													bHelp110 = true;
													iHelpStepSave = iHelpStep;
													iHelpStep = 110;
													hideHelper();
												}
											} else {
												Log.d("GameOnCardActivity", "animateSymb 13");
											    if(bZoom){
											    	if(iCard == -1){
											    		doZoom(curCard);
											    	}
											    }
								    			
								    			animateSymb(curCard);
										    	hmbSymb.put(iCurSymb, true);
												hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_red_inside_white);
										    	if(iCard != -1){
													hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
												    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_red_inside_white);
											    }
											    
											    validateCombi(curCard);
											    
											    iSelectType = 0;
											}
										}
									}
								} else {
									hmbSymb.put(iCurSymb, true);
									
									hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_red_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_red_inside_white);
								    }
								    
							    	if(bZoom && iCard == -1){
									    doZoom(curCard);
									}
							    	if(bSolo){
							    		switchSolo();
							    	}
							    	iSelectType = iCurSymb;
							    	animateSymb(curCard);
							    	iSelectType = 0;
								    
								    finishCardCombi3(curCard);
								}
								
								// Completing figure 3 frees the combination but does not call
								// showSymbs.
								if(hmbSymb.get(iCardKey + 31) && hmbSymb.get(iCardKey + 32) && hmbSymb.get(iCardKey + 33) && hmbSymb.get(iCardKey + 34)){
									if(hmbSymb.get(iCardKey + 35)){
										freeCardCombi(curCard);
									}
								}
							}
						}
					}
				}
			} else {
				// Click on another card than the one being played solo
				if(bSolo && !bSoloPlay){
					showHelp("msg_games_oncard_roll");
				} else if(iHelp == 1){
					iHelpStepSave = iHelpStep;
					iHelpStep = 120;
					hideHelper();
				}
			}
			
			// Runs after every handled tap, including ignored ones, but not after an exception.
			checkEndAction();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    void symbOnLongClick(int iCardId, int iFigureId, int iSymbId) {
        try {
            if (iSelectType == 0) {
                // Only the figure that matches the card's current combination step can be
                // deselected: figure 1 at step 0, figure 2 at step 1, figure 3 at step 2. A long
                // click never selects anything.
                if ((iFigureId == 1 && iCardCombi[iCardId] == 0) || (iFigureId == 2 && iCardCombi[iCardId] == 1) || (iFigureId == 3 && iCardCombi[iCardId] == 2)) {
                    // Symbol codes are 100 × (card index + 1) + figure × 10 + symbol. For example,
                    // card index 2, figure 3, symbol 5 gives 335. Figure 1 has symbols 1–3, figure
                    // 2 has 1–4 and figure 3 has 1–5, so a card's codes run from x11 to x35.
                    Integer iPlace = 100 * (iCardId + 1) + iFigureId * 10 + iSymbId;
                    Integer iPlace2 = iFigureId * 10 + iSymbId;
                    if (hmbSymb.get(iPlace)) {
                        hmbSymb.put(iPlace, false);
                        hmivCardsSymbs.get(iPlace).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(iPlace).setBackgroundResource(R.drawable.border_black_inside_white);
                        if (iCard != -1) {
                            hmivCardSymbs.get(iPlace2).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(iPlace2).setBackgroundResource(R.drawable.border_black_inside_white);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void reset108() {
        try {
            b3000108 = false;
            // Every card whose figure is 3000108 is reset, not just the first one.
            for (int i = 0; i <= 5; i++) {
                if (iFigure[i] == 3000108) {
                    resetCard(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void resetCard(int iCardId) {
        try {
            //désélection des symbs
            iCardCombi[iCardId] = 0;
            // The loop counters are the Integer fields icurFigure and icurSymb, so whatever values
            // they held before this call are overwritten.
            for (icurFigure = 1; icurFigure <= 3; icurFigure++) {
                for (icurSymb = 1; icurSymb <= 5; icurSymb++) {
                    if ((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)) {
                        Integer iCodeSymb = 100 * (iCardId + 1) + icurFigure * 10 + icurSymb;
                        hmbSymb.put(iCodeSymb, false);
                        hmivCardsSymbs.get(iCodeSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(iCodeSymb).setBackgroundResource(R.drawable.border_black_inside_white);
                        if (icurFigure == 1) {
                            // After a reset only figure 1 is fully opaque. The later figures are
                            // dimmed until they are reached.
                            hmivCardsSymbs.get(iCodeSymb).setAlpha(1);
                        } else {
                            hmivCardsSymbs.get(iCodeSymb).setAlpha(0.5f);
                        }
                    }
                }
            }
            if (iCard != -1) {
                for (icurFigure = 1; icurFigure <= 3; icurFigure++) {
                    for (icurSymb = 1; icurSymb <= 5; icurSymb++) {
                        if ((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)) {
                            Integer iCardSymb = icurFigure * 10 + icurSymb;
                            hmivCardSymbs.get(iCardSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(iCardSymb).setBackgroundResource(R.drawable.border_black_inside_white);
                            if (icurFigure == 1) {
                                hmivCardSymbs.get(iCardSymb).setAlpha(1);
                            } else {
                                hmivCardSymbs.get(iCardSymb).setAlpha(0.5f);
                            }
                        }
                    }
                }
            }
            //déchargement des dixes
            for (int i = 0; i <= 5; i++) {
                // Everything this card holds lies between x01 and x35: x01 is the joker, x02 is
                // the step counter and x11–x35 are symbols. For card index 1 that is 201..235.
                if (iDixesUsage[i] >= 100 * (iCardId + 1) + 1 && iDixesUsage[i] <= 100 * (iCardId + 1) + 35) {
                    iDixesUsage[i] = 0;
                    curDixe[i].setAlpha(1.0f);
                }
            }
            // raz jokers filling en bouc emissaire
            iJokerCards[iCardId] = 0;
            tvJokerCards[iCardId].setText(" ");
            if (iCard != -1) tvJokerCard.setText(" ");
            if (!bEasy) {
                iSymbLoadedCards[iCardId] = -1;
                // evenement Text remis a l origine
                tvCardsEvent[iCardId].setText(jRollDixe[iCardId].getString("eventTxt"));
                tvCardsEvent[iCardId].setBackgroundResource(R.drawable.border_no);
                // RAZ des ronds
                iCardsCurStep[iCardId] = 0;
                ivCardsStep1[iCardId].setImageResource(R.drawable.rond_rouge_2);
                ivCardsStep2[iCardId].setImageResource(R.drawable.rond_rouge_2);
                ivCardsStep3[iCardId].setImageResource(R.drawable.rond_rouge_2);
                // iCardsSteps 0, 1 and 2 show one, two and three step circles respectively.
                if (iCardsSteps[iCardId] >= 0) {
                    ivCardsStep1[iCardId].setVisibility(View.VISIBLE);
                }
                if (iCardsSteps[iCardId] >= 1) {
                    ivCardsStep2[iCardId].setVisibility(View.VISIBLE);
                }
                if (iCardsSteps[iCardId] == 2) {
                    ivCardsStep3[iCardId].setVisibility(View.VISIBLE);
                }
                ivCardsEvent[iCardId].setVisibility(View.VISIBLE);
                ivCardsSymb[iCardId].setVisibility(View.INVISIBLE);
                if (iCard != -1) {
                    tvCardEvent.setText(jRollDixe[iCardId].getString("eventTxt"));
                    tvCardEvent.setBackgroundResource(R.drawable.border_no);
                    ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                    ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                    ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                    if (iCardsSteps[iCardId] >= 0) ivCardStep1.setVisibility(View.VISIBLE);
                    if (iCardsSteps[iCardId] >= 1) ivCardStep2.setVisibility(View.VISIBLE);
                    if (iCardsSteps[iCardId] == 2) ivCardStep3.setVisibility(View.VISIBLE);
                    ivCardEvent.setVisibility(View.VISIBLE);
                    ivCardSymb.setVisibility(View.INVISIBLE);
                }
            }
            // Called last so the symbol display reflects the state that has just been reset.
            showSymbs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void freeDixe2(int iSource) {
        int i;
        Log.d("GameOnCard","free Dixe 2 place : "+iSource);
        for (i = 0; i <= 5; i ++) {
            // iSource uses the same hundreds prefix as the symbol codes, so at most one card index
            // matches. Its last two digits choose the action: 01 takes back one joker, 02 resets
            // the step circles, 11–35 deselects a symbol.
            if (iSource == 100* (i + 1) + 1) {
                // The count is only decremented. When it reaches 0 the label shows a blank instead
                // of "0".
                iJokerCards[i] = iJokerCards[i] - 1;
                if (iJokerCards[i] == 0){
                    tvJokerCards[i].setText(" ");
                    if (iCard != -1) tvJokerCard.setText(" ");
                }
                else {
                    tvJokerCards[i].setText(String.valueOf(iJokerCards[i]));
                    if (iCard != -1) tvJokerCard.setText(String.valueOf(iJokerCards[i]));
                }
            }
            else if (iSource == 100* (i + 1) + 2) {
                iCardsCurStep[i] = 0;
                ivCardsStep1[i].setImageResource(R.drawable.rond_rouge_2);
                ivCardsStep2[i].setImageResource(R.drawable.rond_rouge_2);
                ivCardsStep3[i].setImageResource(R.drawable.rond_rouge_2);
                if (iCard != -1) {
                    ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                    ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                    ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                }
            }
            else if (iSource >= 100* (i + 1) + 11 && iSource <= 100 * (i + 1) + 35) { // symb found
                hmbSymb.put(iSource, false);
                Log.d("GameOnCard","symb found");
                hmivCardsSymbs.get(iSource).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSource).setBackgroundResource(R.drawable.border_black_inside_white);
                if (iCard != -1) {
                    // Removing the card prefix gives the single-card key. For example, 214 at card
                    // index 1 gives figure 1, symbol 4.
                    hmivCardSymbs.get(iSource - 100 * (i + 1)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(iSource - 100 * (i + 1)).setBackgroundResource(R.drawable.border_black_inside_white);
                }
            }
        }
    }

    void loadJoker(int iMal)
    {
        try {
            for (int i=0; i<= 5; i++) {
                if (bFinalizeCards[i]) {
                    if (iFigure[i] == iMal) {
                        // A dixe slot shares its index with the card. It is only claimed when free
                        // (0) and when bWithDixes is false.
                        if (iDixesUsage[i] == 0) {
                            if (!bWithDixes) {
                                iDixesUsage[i] = iMal;
                                ivEffectDixe[i].setVisibility(View.VISIBLE);
                                if (iCard != -1) {
                                    ivMiniJoker[i].setAlpha(1f);
                                    ivMiniJoker[i].setVisibility(View.VISIBLE);
                                }
                                // This dimming is undone by the clearLoaded methods, which restore
                                // alpha 1 only under the same !bWithDixes condition.
                                curDixe[i].setAlpha(0.5f);
                                flashDixe(i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void clearLoadedRollEffect()
    {
        for (int i=0; i<= 5; i++) {
            // Roll, turn and combination clears all release 3000022.
            if (iDixesUsage[i] == 3000022) {
                if (!bWithDixes) curDixe[i].setAlpha(1f);
                ivEffectDixe[i].setVisibility(View.INVISIBLE);
                ivMiniJoker[i].setVisibility(View.INVISIBLE);
                iDixesUsage[i] = 0;
            }
            // 3000120 only frees the slot. Its effect and dixe visuals are not touched.
            if (iDixesUsage[i] == 3000120) {
                iDixesUsage[i] = 0;
            }
        }
    }

    void clearLoadedTurnEffect()
    {
        for (int i=0; i<= 5; i++) {
            if (iDixesUsage[i] == 3000103 || iDixesUsage[i] == 3000007 || iDixesUsage[i] == 3000001 || iDixesUsage[i] == 3000023 || iDixesUsage[i] == 3000022) {
                if (!bWithDixes) curDixe[i].setAlpha(1f);
                ivEffectDixe[i].setVisibility(View.INVISIBLE);
                ivMiniJoker[i].setVisibility(View.INVISIBLE);
                iDixesUsage[i] = 0;
            }
        }
    }

    void clearLoadedCombiEffect()
    {
        for (int i=0; i<= 5; i++) {
            if (iDixesUsage[i] == 3000012 || iDixesUsage[i] == 3000019 || iDixesUsage[i] == 3000022) {
                if (!bWithDixes) curDixe[i].setAlpha(1f);
                ivEffectDixe[i].setVisibility(View.INVISIBLE);
                ivMiniJoker[i].setVisibility(View.INVISIBLE);
                iDixesUsage[i] = 0;
            }
        }
    }

    void upSymb(int iCardId, int iFigureId, int iSymbId) {
        int iCard2;
        float ffHeight;
        // Here iCardId is 1..6 for the card grid and 0 for the single-card view, not the 0-based
        // index used elsewhere. Cards 1–3 use height row 0, cards 4–6 row 1, and the single card
        // row 2.
        if (iCardId == 1 || iCardId == 2 || iCardId == 3) iCard2 = 0;
        else if (iCardId == 4 || iCardId == 5 || iCardId == 6) iCard2 = 1;
        else iCard2 = 2;
        ImageView ivSymb;
        if (iCardId == 0) {
            ivSymb = hmivCardSymbs.get(iFigureId * 10 + iSymbId);
        }
        else
           {
            ivSymb = hmivCardsSymbs.get(iCardId * 100 + iFigureId * 10 + iSymbId);
        }
        // once the first symbol is up, show the symbols of the other figures
        Runnable action = new Runnable() {
            public void run() {
                // Finalized cards keep the other figures hidden. Swapped views are skipped as
                // well, in both the grid and the single-card view.
                if (iCardId == 0 || !bFinalizeCards[iCardId-1]) {
                    if (bShowSymbs) {
                        for (int iFigureId2 = 1; iFigureId2 <= 3; iFigureId2++) {
                            for (int iSymbId2 = 1; iSymbId2 <= 5; iSymbId2++) {
                                if (iFigureId2 != iFigureId) {
                                    if ((iFigureId2 == 1 && iSymbId2 <= 3) || (iFigureId2 == 2 && iSymbId2 <= 4) || (iFigureId2 == 3 && iSymbId2 <= 5)) {
                                        int iPlace = iCardId * 100 + iFigureId2 * 10 + iSymbId2;
                                        if (iCardId != 0) {
                                            if (!bSwaps[iCardId-1]) hmivCardsSymbs.get(iPlace).setVisibility(View.VISIBLE);
                                        }
                                        if (iCard != -1) {
                                            int iPlace2 = iFigureId2 * 10 + iSymbId2;
                                            if (!bSwap) hmivCardSymbs.get(iPlace2).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        ffHeight = fHeightSymboles[iCard2][iFigureId - 1];
        if (iSymbId == 1) {
            // Only symbol 1 runs the reveal action, after exactly 600 ms. The other symbols get a
            // random 300–599 ms so they don't arrive in unison.
            ivSymb.animate().y(ffHeight).setDuration(600).withEndAction(action).start();
        }
        else {
            Random rand = new Random();
            int iRand = rand.nextInt(300);
            ivSymb.animate().y(ffHeight).setDuration(300 + iRand).start();
        }
    }

    void dropSymb(int iCardId, int iFigureId, int iSymbId) {
        ImageView ivSymb;
        if (iCardId == 0) ivSymb = hmivCardSymbs.get(iFigureId * 10 + iSymbId);
        else ivSymb = hmivCardsSymbs.get(iCardId * 100 + iFigureId * 10 + iSymbId);
        float ffHeight2 = 0;
        int iCard2;
        if (iFigureId == 1) {
            // Bounce height depends on the figure: 12% of the root height for figure 1, 6% for
            // figures 2 and 3.
            ffHeight2 = rootContainer.getHeight() * 0.12f;
        }
        if (iFigureId == 2) {
            ffHeight2 = rootContainer.getHeight() * 0.06f;
        }
        if (iFigureId == 3) {
            ffHeight2 = rootContainer.getHeight() * 0.06f;
        }

        if (iCardId == 1 || iCardId == 2 || iCardId == 3) iCard2 = 0;
        else if (iCardId == 4 || iCardId == 5 || iCardId == 6) iCard2 = 1;
        else iCard2 = 2;
        // ivSymb is assigned in two branches, so it is not effectively final. These copies let the
        // anonymous runnables capture it.
        final ImageView ivSymb2 = ivSymb;
        final int iCard3 = iCard2;
        final float ffHeight3 = ffHeight2;

        // chained bounces: drop, then two smaller rebounds
        Runnable endAction5UnivOptions = new Runnable() {
            public void run() {
                // Every bounce lands on the row's third height entry, whatever the figure.
                ivSymb2.animate().y(fHeightSymboles[iCard3][2]).setDuration(220).start();
            }
        };
        Runnable endAction4UnivOptions = new Runnable() {
            public void run() {
                ivSymb2.animate().y(fHeightSymboles[iCard3][2] - ffHeight3 / 6f).setDuration(260).withEndAction(endAction5UnivOptions).start();
            }
        };
        Runnable endAction3UnivOptions = new Runnable() {
            public void run() {
                ivSymb2.animate().y(fHeightSymboles[iCard3][2]).setDuration(320).withEndAction(endAction4UnivOptions).start();
            }
        };
        Runnable endAction2UnivOptions = new Runnable() {
            public void run() {
                // The first rebound rises a third of the bounce height and the second a sixth.
                // With a root height of 1000 and figure 1, that is 120 → 40 px, then 20 px.
                ivSymb2.animate().y(fHeightSymboles[iCard3][2] - ffHeight3 / 3f).setDuration(350).withEndAction(endAction3UnivOptions).start();
            }
        };
        Runnable endAction1UnivOptions = new Runnable() {
            public void run() {
                Random rand = new Random();
                int iRand = rand.nextInt(300);
                // The fall takes 500–799 ms, so symbols dropped together land at different
                // moments.
                ivSymb2.animate().y(fHeightSymboles[iCard3][2]).setDuration(500 + iRand).withEndAction(endAction2UnivOptions).start();
            }
        };
        // This animation changes no property and only serves as a 100 ms delay before the fall
        // starts.
        ivSymb.animate().setDuration(100).withEndAction(endAction1UnivOptions).start();
    }

	/**
	 * For every unfinished card, only the active row is made visible (unless its swap flag is set)
	 * and passed to upSymb or dropSymb. Card 0 in those calls means the single view. When
	 * bShowSymbs is set, the other rows are moved to their stored y positions; otherwise they are
	 * hidden.
	 */
	void showSymbs() {
		if (bShowSymbs) {
			for (icurCard = 1;icurCard <= 6;icurCard++) {
				if (!bFinalizeCards[icurCard - 1]) {
					if (iCardCombi[icurCard - 1] == 0) {
						for (int i = 1; i <= 3; i++) {
							// Use symbol if swap isn't activated
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.VISIBLE);
							}
							upSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								// A duration of 1 ms places the view at once instead of animating
								// it.
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[1][1]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[0][1]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 5; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[1][2]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[0][2]).setDuration(1).start();
							}
						}
					} else if (iCardCombi[icurCard - 1] == 1) {
						for (int i = 1; i <= 3; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[1][0]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[0][0]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 4; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.VISIBLE);
							}
							upSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[1][2]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[0][2]).setDuration(1).start();
							}
						}

					} else if (iCardCombi[icurCard - 1] == 2) {
						for (int i = 1; i <= 3; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[1][0]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[0][0]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 4; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[1][1]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[0][1]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 5; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.VISIBLE);
							}
							upSymb(icurCard, 3, i);
						}
					}
				}
			}
			// iCard is 1-based, so it is shifted to index the per-card arrays.
			if (iCard!=-1) {
				Log.d("GameOnCard", "iCard : " + iCard);
				if (!bFinalizeCards[iCard - 1]) {
					if (iCardCombi[iCard - 1] == 0) {
						for (int i = 1; i <= 3; i++) {
							if (!bSwap) {
								hmivCardSymbs.get(10 + i).setVisibility(View.VISIBLE);
							}
							upSymb(0, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardSymbs.get(20 + i).animate().y(fHeightSymboles[2][1]).setDuration(1).start();
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardSymbs.get(30 + i).animate().y(fHeightSymboles[2][2]).setDuration(1).start();
						}
					} else if (iCardCombi[iCard - 1] == 1) {
						for (int i = 1; i <= 3; i++) {
							hmivCardSymbs.get(10 + i).animate().y(fHeightSymboles[2][0]).setDuration(1).start();
						}
						for (int i = 1; i <= 4; i++) {
							if (!bSwap) {
								hmivCardSymbs.get(20 + i).setVisibility(View.VISIBLE);
							}

							upSymb(0, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardSymbs.get(30 + i).animate().y(fHeightSymboles[2][2]).setDuration(1).start();
						}

					} else if (iCardCombi[iCard - 1] == 2) {
						for (int i = 1; i <= 3; i++) {
							hmivCardSymbs.get(10 + i).animate().y(fHeightSymboles[2][0]).setDuration(1).start();
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardSymbs.get(20 + i).animate().y(fHeightSymboles[2][1]).setDuration(1).start();
						}
						for (int i = 1; i <= 5; i++) {
							if (!bSwap) {
								hmivCardSymbs.get(30 + i).setVisibility(View.VISIBLE);
							}
							upSymb(0, 3, i);
						}
					}
				}
			}
		} else {
			for (icurCard = 1;icurCard <= 6;icurCard++) {
				if (!bFinalizeCards[icurCard - 1]) {
					if (iCardCombi[icurCard - 1] == 0) {
						for (int i = 1; i <= 3; i++) {
							// Use symbol if swap isn't activated
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.VISIBLE);
							}
							dropSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 3, i);
						}
					} else if (iCardCombi[icurCard - 1] == 1) {
						for (int i = 1; i <= 3; i++) {
							hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.VISIBLE);
							}
							dropSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 3, i);
						}

					} else if (iCardCombi[icurCard - 1] == 2) {
						for (int i = 1; i <= 3; i++) {
							hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.VISIBLE);
							}
							dropSymb(icurCard, 3, i);
						}
					}
				}
			}

			if (iCard!=-1) {
			if (!bFinalizeCards[iCard - 1]) {
				if (iCardCombi[iCard - 1] == 0) {
					for (int i = 1; i <= 3; i++) {
						Log.d("GameOnCard", "bSwap : "+ bSwap);
						if (!bSwap) {
							hmivCardSymbs.get(10 + i).setVisibility(View.VISIBLE);
						}
						dropSymb(0, 1, i);
					}
					for (int i = 1; i <= 4; i++) {
						hmivCardSymbs.get(20 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 5; i++) {
						hmivCardSymbs.get(30 + i).setVisibility(View.INVISIBLE);
					}
				} else if (iCardCombi[iCard - 1] == 1) {
					for (int i = 1; i <= 3; i++) {
						hmivCardSymbs.get(10 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 4; i++) {
						if (!bSwap) {
							hmivCardSymbs.get(20 + i).setVisibility(View.VISIBLE);
						}
						dropSymb(0, 2, i);
					}
					for (int i = 1; i <= 5; i++) {
						hmivCardSymbs.get(30 + i).setVisibility(View.INVISIBLE);
					}
				} else if (iCardCombi[iCard - 1] == 2) {
					for (int i = 1; i <= 3; i++) {
						hmivCardSymbs.get(10 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 4; i++) {
						hmivCardSymbs.get(20 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 5; i++) {
						if (!bSwap) {
							hmivCardSymbs.get(30 + i).setVisibility(View.VISIBLE);
						}
						dropSymb(0, 3, i);
					}
				}
			}
			}
		}
	}

	/**
	 * Here icard is 0-based, unlike iCard. Row 1 counts as complete when the card's jokers plus
	 * the row-1 symbols already marked in hmbSymb, or equal to the symbol loaded on a dix with
	 * usage 3000003, reach 3. For example, 1 joker and 2 marked symbols gives 3.
	 */
	void finishCardCombi1(int icard) {
		try {
			int iexclude = -1;
			// If several dice have usage 3000003, the last one wins.
			for (int i = 0; i <= 5; i++) {
				if (iDixesUsage[i] == 3000003) {
					iexclude = iSymbLoadedCards[i];
				}
			}
			int loadedcopy = iJokerCards[icard];
			// Every JSON and hmbSymb read happens before any state changes. A missing key
			// therefore ends in the catch and leaves the card untouched. Because of ||, the JSON
			// is only read for symbols that are not yet marked.
			if (hmbSymb.get((icard + 1) * 100 + 11)||jRollDixe[icard].getJSONObject("figures").getJSONObject("f1").getInt("s1")==iexclude) {
				loadedcopy++;
			}
			if (hmbSymb.get((icard + 1) * 100 + 12)||jRollDixe[icard].getJSONObject("figures").getJSONObject("f1").getInt("s2")==iexclude) {
				loadedcopy++;
			}
			if (hmbSymb.get((icard + 1) * 100 + 13)||jRollDixe[icard].getJSONObject("figures").getJSONObject("f1").getInt("s3")==iexclude) {
				loadedcopy++;
			}

			// Set combi if combi row 1 != ended && enough symbols loaded
			if (iCardCombi[icard] == 0 && loadedcopy >= 3) {
				// set the combi 1 line 1 to finished (state = 1)
				iCardCombi[icard] = 1;
				// reset combi loaded
				iJokerCards[icard] = 0;
				// In solo mode, play stays locked and the action button dimmed until endAction2
				// runs at the end of the message animation.
				if (bSolo) {
					bCanPlay=false;
					Log.d("GameOnCardActivity", "finishCardCombi1 set bPlay false");
					bSoloPlay = false;
					ivAction.setAlpha(0.5f);
					tvAction.setAlpha(0.5f);
					ivNext.setVisibility(View.INVISIBLE);
					tvNext.setVisibility(View.INVISIBLE);
				}
				// All three row-1 symbols are marked, including those covered by a joker or the
				// excluded symbol.
				hmbSymb.put((icard + 1) * 100 + 11, true);
				hmbSymb.put((icard + 1) * 100 + 12, true);
				hmbSymb.put((icard + 1) * 100 + 13, true);
				loadJoker(3000105);
				loadJoker(3000009);
				// clean darkened Symb
				clearLoadedCombiEffect();
				// free card combi
				freeCardCombi(icard);

				hmivCardsSymbs.get((icard + 1) * 100 + 11).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
				hmivCardsSymbs.get((icard + 1) * 100 + 11).setBackgroundResource(R.drawable.border_green_inside_white);
				hmivCardsSymbs.get((icard + 1) * 100 + 11).setAlpha(0.5f);
				hmivCardsSymbs.get((icard + 1) * 100 + 12).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
				hmivCardsSymbs.get((icard + 1) * 100 + 12).setBackgroundResource(R.drawable.border_green_inside_white);
				hmivCardsSymbs.get((icard + 1) * 100 + 12).setAlpha(0.5f);
				hmivCardsSymbs.get((icard + 1) * 100 + 13).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
				hmivCardsSymbs.get((icard + 1) * 100 + 13).setBackgroundResource(R.drawable.border_green_inside_white);
				hmivCardsSymbs.get((icard + 1) * 100 + 13).setAlpha(0.5f);
				// Show valid symbols
				hmivCardsSymbs.get((icard + 1) * 100 + 21).setAlpha(1);
				hmivCardsSymbs.get((icard + 1) * 100 + 22).setAlpha(1);
				hmivCardsSymbs.get((icard + 1) * 100 + 23).setAlpha(1);
				hmivCardsSymbs.get((icard + 1) * 100 + 24).setAlpha(1);

				if (iCard!=-1) {
					hmivCardSymbs.get(11).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
					hmivCardSymbs.get(11).setBackgroundResource(R.drawable.border_green_inside_white);
					hmivCardSymbs.get(11).setAlpha(0.5f);
					hmivCardSymbs.get(12).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
					hmivCardSymbs.get(12).setBackgroundResource(R.drawable.border_green_inside_white);
					hmivCardSymbs.get(12).setAlpha(0.5f);
					hmivCardSymbs.get(13).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
					hmivCardSymbs.get(13).setBackgroundResource(R.drawable.border_green_inside_white);
					hmivCardSymbs.get(13).setAlpha(0.5f);
					hmivCardSymbs.get(20+1).setAlpha(1);
					hmivCardSymbs.get(20+2).setAlpha(1);
					hmivCardSymbs.get(20+3).setAlpha(1);
					hmivCardSymbs.get(20+4).setAlpha(1);
				}
				// Timing: the text shrinks to 0.3 over duration (1500 ms), then this runnable
				// holds it for 500 ms at the same scale. endAction2 then hides it, so play comes
				// back about 2000 ms after the row ends.
				Runnable messageAnim = new Runnable() { @Override public void run() {
					tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction2).start();
				}
					Runnable endAction2 = new Runnable() { @Override public void run() {
						tvMessage.setVisibility(View.INVISIBLE);
						// Snaps the scale back to 4 so the next message starts large and shrinks
						// again.
						tvMessage.animate().setDuration(0).scaleX(4f).scaleY(4f).start();
						if (bSolo) {
							bCanPlay = true;
							ivAction.setAlpha(1f);
							tvAction.setAlpha(1f);
							ivAction.setImageResource(R.drawable.bouton_vert);
							tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
							// Show the figure of every unused dix and fade the dix out
							for (int i=0;i<=5;i++) {
								if (iDixesUsage[i]==0) {
									curFigureDixe[i].setImageBitmap(createFigureDixe(i));
									curFigureDixe[i].setVisibility(View.VISIBLE);
									curFigureDixe[i].setAlpha(1f);
									curDixe[i].animate().setDuration(200).alpha(0).start();
								}
							}
							flashButton(ivAction);
							// Switch the helper to step 400 once
							if (iHelp==1&&!bHelp400) {
								bHelp400 = true;
								// The current step is kept in iHelpStepSave before the helper
								// jumps to step 400.
								iHelpStepSave = iHelpStep;
								iHelpStep = 400;
								hideHelper();
							}
						}
						if (bSolo) {
							do3000117();
						}
					}  };
				};
				tvMessage.setText(DataHolder.res.getString(R.string.msg_games_combination) + " "+1+ " " + DataHolder.res.getString(R.string.msg_games_ended) +" !");
				tvMessage.setVisibility(View.VISIBLE);
				// The animation is started before the pause flag is set. Both happen in this same
				// call, so the end actions still run later on the UI thread.
				tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(messageAnim).start();
				// Pause the game
				DataHolder.gameOnCardPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Moves the card, index 0..5, from its first to its second combination once the four f2
     * symbols are covered. It then shows the third combination and a message.
     */
    void finishCardCombi2(int card) {
        // Any exception from JSON lookups, map unboxing or views is only printed, and the steps
        // after it are skipped.
        try {
            // symbol loaded on a dixe, if any
            int iLoadedSymb = -1;
            // Only a dixe whose usage is 3000003 carries a loaded symbol; if several do, the
            // highest index wins, and -1 means none.
            for (int i = 0; i <= 5; i++) {
                if (iDixesUsage[i] == 3000003) {
                    iLoadedSymb = iSymbLoadedCards[i];
                }
            }

            // count the symbols of the second combination that are found
            int iNbSymbs = iJokerCards[card];
            // Symbol keys are (card + 1) * 100 + combination * 10 + position: card 0 gives
            // 121..124 for the second combination, card 5 gives 621..624.
            int iBase = (card + 1) * 100;
            int iSymb1 = iBase + 21;
            // hmbSymb must hold every key: a missing key unboxes null and throws, and the catch
            // ends the method with nothing changed. The JSON symbol is read only when the key is
            // not yet marked found.
            if (hmbSymb.get(iSymb1).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f2").getInt("s1") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb2 = iBase + 22;
            if (hmbSymb.get(iSymb2).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f2").getInt("s2") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb3 = iBase + 23;
            if (hmbSymb.get(iSymb3).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f2").getInt("s3") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb4 = iBase + 24;
            if (hmbSymb.get(iSymb4).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f2").getInt("s4") == iLoadedSymb) {
                iNbSymbs++;
            }

            // Only a card on its first combination can move to the second, so a repeated call
            // after completion does nothing. Jokers and the loaded symbol count toward the 4.
            if (iCardCombi[card] == 1 && iNbSymbs >= 4) {
                iCardCombi[card] = 2;
                // The jokers are used up by the completed combination and do not carry over to the
                // third.
                iJokerCards[card] = 0;
                // In solo play, input stays blocked until the message end action turns it back on.
                if (bSolo) {
                    bCanPlay = false;
                    Log.d("GameOnCardActivity", "finishCardCombi2 set bPlay false");
                    bSoloPlay = false;
                    ivAction.setAlpha(0.5F);
                    tvAction.setAlpha(0.5F);
                    ivNext.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                }
                // All four are marked found, including those covered by jokers or the loaded
                // symbol, so later checks see the combination as complete.
                hmbSymb.put(iSymb1, true);
                hmbSymb.put(iSymb2, true);
                hmbSymb.put(iSymb3, true);
                hmbSymb.put(iSymb4, true);
                loadJoker(3000105);
                loadJoker(3000009);
                clearLoadedCombiEffect();
                freeCardCombi(card);

                // second combination done: purple symbols, third combination shown
                hmivCardsSymbs.get(iSymb1)
                        .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb1).setBackgroundResource(R.drawable.border_purple_inside_white);
                hmivCardsSymbs.get(iSymb1).setAlpha(0.5F);
                hmivCardsSymbs.get(iSymb2)
                        .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb2).setBackgroundResource(R.drawable.border_purple_inside_white);
                hmivCardsSymbs.get(iSymb2).setAlpha(0.5F);
                hmivCardsSymbs.get(iSymb3)
                        .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb3).setBackgroundResource(R.drawable.border_purple_inside_white);
                hmivCardsSymbs.get(iSymb3).setAlpha(0.5F);
                hmivCardsSymbs.get(iSymb4)
                        .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb4).setBackgroundResource(R.drawable.border_purple_inside_white);
                hmivCardsSymbs.get(iSymb4).setAlpha(0.5F);
                // The five third-combination symbols go to full opacity to show they are now the
                // target.
                hmivCardsSymbs.get(iBase + 31).setAlpha(1.0F);
                hmivCardsSymbs.get(iBase + 32).setAlpha(1.0F);
                hmivCardsSymbs.get(iBase + 33).setAlpha(1.0F);
                hmivCardsSymbs.get(iBase + 34).setAlpha(1.0F);
                hmivCardsSymbs.get(iBase + 35).setAlpha(1.0F);
                // hmivCardSymbs uses keys without the card offset (21..24, 31..35) and is only
                // updated when iCard is not -1.
                if (iCard != -1) {
                    hmivCardSymbs.get(21)
                            .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(21).setBackgroundResource(R.drawable.border_purple_inside_white);
                    hmivCardSymbs.get(21).setAlpha(0.5F);
                    hmivCardSymbs.get(22)
                            .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(22).setBackgroundResource(R.drawable.border_purple_inside_white);
                    hmivCardSymbs.get(22).setAlpha(0.5F);
                    hmivCardSymbs.get(23)
                            .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(23).setBackgroundResource(R.drawable.border_purple_inside_white);
                    hmivCardSymbs.get(23).setAlpha(0.5F);
                    hmivCardSymbs.get(24)
                            .setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(24).setBackgroundResource(R.drawable.border_purple_inside_white);
                    hmivCardSymbs.get(24).setAlpha(0.5F);
                    hmivCardSymbs.get(31).setAlpha(1.0F);
                    hmivCardSymbs.get(32).setAlpha(1.0F);
                    hmivCardSymbs.get(33).setAlpha(1.0F);
                    hmivCardSymbs.get(34).setAlpha(1.0F);
                    hmivCardSymbs.get(35).setAlpha(1.0F);
                }

                // after the message: reroll possible in solo
                Runnable rMessageShown = new Runnable() {
                    Runnable endAction2 = new Runnable() {
                        @Override
                        public void run() {
                            GameOnCardActivity.this.tvMessage.setVisibility(View.INVISIBLE);
                            // Scale is reset to 4 at once, so the next message again shrinks from
                            // 4 to 0.3.
                            GameOnCardActivity.this.tvMessage.animate().setDuration(0L).scaleX(4.0F).scaleY(4.0F)
                                    .start();
                            if (GameOnCardActivity.this.bSolo) {
                                GameOnCardActivity.this.bCanPlay = true;
                                GameOnCardActivity.this.ivAction.setAlpha(1.0F);
                                GameOnCardActivity.this.tvAction.setAlpha(1.0F);
                                GameOnCardActivity.this.ivAction.setImageResource(R.drawable.bouton_vert);
                                GameOnCardActivity.this.tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
                                for (int i = 0; i <= 5; i++) {
                                    // Only free dixes (usage 0) get a figure icon and are faded
                                    // out; dixes in use stay as they are.
                                    if (GameOnCardActivity.this.iDixesUsage[i] == 0) {
                                        GameOnCardActivity.this.curFigureDixe[i]
                                                .setImageBitmap(GameOnCardActivity.this.createFigureDixe(i));
                                        GameOnCardActivity.this.curFigureDixe[i].setVisibility(View.VISIBLE);
                                        GameOnCardActivity.this.curFigureDixe[i].setAlpha(1.0F);
                                        GameOnCardActivity.this.curDixe[i].animate().setDuration(200L).alpha(0.0F)
                                                .start();
                                    }
                                }
                                GameOnCardActivity.this.flashButton(GameOnCardActivity.this.ivAction);
                                // Help step 420 is shown only while bHelp420 is false; the current
                                // step is saved in iHelpStepSave first.
                                if (GameOnCardActivity.this.iHelp == 1 && !GameOnCardActivity.this.bHelp420) {
                                    GameOnCardActivity.this.bHelp420 = true;
                                    GameOnCardActivity.this.iHelpStepSave = GameOnCardActivity.this.iHelpStep;
                                    GameOnCardActivity.this.iHelpStep = 420;
                                    GameOnCardActivity.this.hideHelper();
                                }
                            }
                            if (GameOnCardActivity.this.bSolo) {
                                GameOnCardActivity.this.do3000117();
                            }
                        }
                    };

                    @Override
                    public void run() {
                        // Scales to 0.3, which the message already has after the first animation,
                        // so this works as a 500 ms hold before endAction2 runs.
                        GameOnCardActivity.this.tvMessage.animate().setDuration(500L).scaleX(0.3F).scaleY(0.3F)
                                .withEndAction(endAction2).start();
                    }
                };
                tvMessage.setText(DataHolder.res.getString(R.string.msg_games_combination) + " 2 "
                        + DataHolder.res.getString(R.string.msg_games_ended) + " !");
                tvMessage.setVisibility(View.VISIBLE);
                // The message shrinks over duration (1500 ms by default), then rMessageShown runs.
                tvMessage.animate().setDuration(duration).scaleX(0.3F).scaleY(0.3F).withEndAction(rMessageShown).start();
                // gameOnCardPause is set here and is not cleared in this method.
                DataHolder.gameOnCardPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the card on its third combination (five f3 symbols) and marks it finalized. After
     * the message it ends the game, handles figure 3000108, or swaps in a new card.
     */
    void finishCardCombi3(int card) {
        try {
            // symbol loaded on a dixe, if any
            int iLoadedSymb = -1;
            for (int i = 0; i <= 5; i++) {
                if (iDixesUsage[i] == 3000003) {
                    iLoadedSymb = iSymbLoadedCards[i];
                }
            }

            // count the symbols of the third combination that are found
            int iNbSymbs = iJokerCards[card];
            int iBase = (card + 1) * 100;
            int iSymb1 = iBase + 31;
            if (hmbSymb.get(iSymb1).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f3").getInt("s1") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb2 = iBase + 32;
            if (hmbSymb.get(iSymb2).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f3").getInt("s2") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb3 = iBase + 33;
            if (hmbSymb.get(iSymb3).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f3").getInt("s3") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb4 = iBase + 34;
            if (hmbSymb.get(iSymb4).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f3").getInt("s4") == iLoadedSymb) {
                iNbSymbs++;
            }
            int iSymb5 = iBase + 35;
            if (hmbSymb.get(iSymb5).booleanValue()
                    || jRollDixe[card].getJSONObject("figures").getJSONObject("f3").getInt("s5") == iLoadedSymb) {
                iNbSymbs++;
            }

            // The third combination needs all five symbols, counting jokers and a loaded symbol,
            // and only follows a finished second combination.
            if (iCardCombi[card] == 2 && iNbSymbs >= 5) {
                iCardCombi[card] = 3;
                iJokerCards[card] = 0;
                if (bSolo) {
                    bCanPlay = false;
                    Log.d("GameOnCardActivity", "finishCardCombi3 set bPlay false");
                    bSoloPlay = false;
                    ivAction.setAlpha(0.5F);
                    tvAction.setAlpha(0.5F);
                    ivNext.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                }
                hmbSymb.put(iSymb1, true);
                hmbSymb.put(iSymb2, true);
                hmbSymb.put(iSymb3, true);
                hmbSymb.put(iSymb4, true);
                hmbSymb.put(iSymb5, true);
                loadJoker(3000105);
                loadJoker(3000009);
                // Unlike the second combination, finishing the card also clears the loaded turn
                // effect.
                clearLoadedTurnEffect();
                clearLoadedCombiEffect();
                freeCardCombi(card);

                // third combination done: red symbols
                hmivCardsSymbs.get(iSymb1)
                        .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb1).setBackgroundResource(R.drawable.border_red_inside_white);
                hmivCardsSymbs.get(iSymb2)
                        .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb2).setBackgroundResource(R.drawable.border_red_inside_white);
                hmivCardsSymbs.get(iSymb3)
                        .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb3).setBackgroundResource(R.drawable.border_red_inside_white);
                hmivCardsSymbs.get(iSymb4)
                        .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb4).setBackgroundResource(R.drawable.border_red_inside_white);
                hmivCardsSymbs.get(iSymb5)
                        .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                hmivCardsSymbs.get(iSymb5).setBackgroundResource(R.drawable.border_red_inside_white);
                if (iCard != -1) {
                    hmivCardSymbs.get(31)
                            .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(31).setBackgroundResource(R.drawable.border_red_inside_white);
                    hmivCardSymbs.get(32)
                            .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(32).setBackgroundResource(R.drawable.border_red_inside_white);
                    hmivCardSymbs.get(33)
                            .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(33).setBackgroundResource(R.drawable.border_red_inside_white);
                    hmivCardSymbs.get(34)
                            .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(34).setBackgroundResource(R.drawable.border_red_inside_white);
                    hmivCardSymbs.get(35)
                            .setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                    hmivCardSymbs.get(35).setBackgroundResource(R.drawable.border_red_inside_white);
                }

                // after the message: card finished, check for the end of the game
                Runnable rMessageShown = new Runnable() {
                    Runnable endAction2 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GameOnCardActivity.this.tvMessage.setVisibility(View.INVISIBLE);
                                GameOnCardActivity.this.tvMessage.animate().setDuration(0L).scaleX(4.0F).scaleY(4.0F)
                                        .start();
                                // Both branches below share this counter; only one of them runs,
                                // so it always starts at 0.
                                int iDixe = 0;
                                if (GameOnCardActivity.this.bSolo) {
                                    // In solo play, the finished card frees the solo selection,
                                    // and the next action is a fresh roll, not a reroll.
                                    GameOnCardActivity.this.curSoloCard = -1;
                                    GameOnCardActivity.this.possibleSoloCard = -1;
                                    GameOnCardActivity.this.bFirstRoll = true;
                                    GameOnCardActivity.this.bCanPlay = true;
                                    GameOnCardActivity.this.ivAction.setAlpha(1.0F);
                                    GameOnCardActivity.this.tvAction.setAlpha(1.0F);
                                    GameOnCardActivity.this.ivAction.setImageResource(R.drawable.bouton_vert);
                                    GameOnCardActivity.this.tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));
                                    for (int i = 0; i <= 5; i++) {
                                        if (GameOnCardActivity.this.iDixesUsage[i] == 0) {
                                            GameOnCardActivity.this.curFigureDixe[i]
                                                    .setImageBitmap(GameOnCardActivity.this.createFigureDixe(i));
                                            GameOnCardActivity.this.curFigureDixe[i].setVisibility(View.VISIBLE);
                                            GameOnCardActivity.this.curFigureDixe[i].setAlpha(1.0F);
                                            GameOnCardActivity.this.curDixe[i].animate().setDuration(200L).alpha(0.0F)
                                                    .start();
                                        }
                                    }
                                    GameOnCardActivity.this.flashButton(GameOnCardActivity.this.ivAction);
                                }
                                if (GameOnCardActivity.this.bSolo) {
                                    GameOnCardActivity.this.do3000117();
                                }

                                // number of cards not finalized yet
                                int iNbOpenCards = 0;
                                for (int i = 0; i <= 5; i++) {
                                    if (!GameOnCardActivity.this.bFinalizeCards[i]) {
                                        iNbOpenCards++;
                                    }
                                }
                                // The game is won when exactly iNbFinishCard cards remain open;
                                // with six cards and the default of 1, that happens when the fifth
                                // card is finalized.
                                if (iNbOpenCards == GameOnCardActivity.this.iNbFinishCard) {
                                    GameOnCardActivity.this.bGameFinished = true;
                                    Runnable rGameWonShown = new Runnable() {
                                        Runnable endAction4 = new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    GameOnCardActivity.this.tvMessage.setVisibility(View.INVISIBLE);
                                                    GameOnCardActivity.this.bGameWon = true;
                                                    GameOnCardActivity.this.endGame();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };

                                        @Override
                                        public void run() {
                                            try {
                                                GameOnCardActivity.this.tvMessage.animate().setDuration(500L)
                                                        .scaleX(0.3F).scaleY(0.3F).withEndAction(endAction4).start();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    GameOnCardActivity.this.tvMessage.setText(DataHolder.res.getString(R.string.msg_games_gameWon));
                                    GameOnCardActivity.this.tvMessage.setVisibility(View.VISIBLE);
                                    GameOnCardActivity.this.tvMessage.animate()
                                            .setDuration(GameOnCardActivity.this.duration).scaleX(0.3F).scaleY(0.3F)
                                            .withEndAction(rGameWonShown).start();
                                    // The countdown stops as soon as the game is won, before the
                                    // won message finishes and endGame runs.
                                    GameOnCardActivity.this.cT.cancel();
                                    GameOnCardActivity.this.swapCard(card);
                                } else if (iNbOpenCards != 1 && GameOnCardActivity.this.iFigure[card] == 3000108) {
                                    GameOnCardActivity.this.b3000108 = true;
                                    GameOnCardActivity.this.clickDixe(card);
                                    GameOnCardActivity.this.iNbTurns++;
                                    // At difficulty 0 or 1 in solo play, the end-of-turn hint
                                    // appears only if at least one dixe is in use.
                                    if (GameOnCardActivity.this.bSolo && (GameOnCardActivity.this.iDifficulty == 0
                                            || GameOnCardActivity.this.iDifficulty == 1)) {
                                        int iNbUsedDixes = 0;
                                        for (; iDixe <= 5; iDixe++) {
                                            if (GameOnCardActivity.this.iDixesUsage[iDixe] != 0) {
                                                iNbUsedDixes++;
                                            }
                                        }
                                        if (iNbUsedDixes != 0) {
                                            GameOnCardActivity.this.showHelp("msg_games_end_turn");
                                        }
                                    }
                                } else {
                                    GameOnCardActivity.this.iNbTurns++;
                                    GameOnCardActivity.this.swapCard(card);
                                    // The card swapped in starts with a green border and no loaded
                                    // symbol.
                                    GameOnCardActivity.this.ivCardsBorder[card]
                                            .setImageResource(R.drawable.cadre_08_carre_vert);
                                    GameOnCardActivity.this.iSymbLoadedCards[card] = -1;
                                    GameOnCardActivity.this.ivCardsSymb[card].setVisibility(View.INVISIBLE);
                                    if (GameOnCardActivity.this.bSolo && (GameOnCardActivity.this.iDifficulty == 0
                                            || GameOnCardActivity.this.iDifficulty == 1)) {
                                        int iNbUsedDixes = 0;
                                        for (; iDixe <= 5; iDixe++) {
                                            if (GameOnCardActivity.this.iDixesUsage[iDixe] != 0) {
                                                iNbUsedDixes++;
                                            }
                                        }
                                        if (iNbUsedDixes != 0) {
                                            GameOnCardActivity.this.showHelp("msg_games_end_turn");
                                        }
                                    }
                                }
                                // Help step 541 is set without saving the previous step, unlike
                                // step 420.
                                if (GameOnCardActivity.this.iHelp == 1 && !GameOnCardActivity.this.bHelp541) {
                                    GameOnCardActivity.this.bHelp541 = true;
                                    GameOnCardActivity.this.iHelpStep = 541;
                                    GameOnCardActivity.this.hideHelper();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    };

                    @Override
                    public void run() {
                        try {
                            GameOnCardActivity.this.tvMessage.animate().setDuration(500L).scaleX(0.3F).scaleY(0.3F)
                                    .withEndAction(endAction2).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                hideCard();
                for (int i = 0; i <= 5; i++) {
                    Log.d("GameOnCard", "clearAnimation 2");
                    // The animation is cleared before hiding, so a running animation does not keep
                    // the mini figure drawn.
                    ivMiniFigure[i].clearAnimation();
                    ivMiniFigure[i].setVisibility(View.INVISIBLE);
                    ivMiniJoker[i].setVisibility(View.INVISIBLE);
                }
                tvCardEffect.setVisibility(View.INVISIBLE);
                tvMessage.setText(DataHolder.res.getString(R.string.msg_games_card_ended));
                // Marked finalized before the message animation starts, so when the end action
                // counts open cards this card is already excluded; set later, the count would
                // still include it.
                bFinalizeCards[card] = true;
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.animate().setDuration(duration).scaleX(0.3F).scaleY(0.3F).withEndAction(rMessageShown).start();
                DataHolder.gameOnCardPause = true;
                // A dixe at the card's index whose usage is iBase + 2 (302 for card 2) is
                // released: usage goes back to 0, its loaded symbol is cleared, and it returns to
                // full opacity.
                if (iDixesUsage[card] == iBase + 2) {
                    iSymbLoadedCards[card] = -1;
                    iDixesUsage[card] = 0;
                    curDixe[card].setAlpha(1.0F);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void hideSymbsAndEventAndDixes() {

        icurCard=1;
        // Cards run 1 to 6 here, matching the iCard+1 used when unhiding. Only the symbol views
        // are hidden.
        while (icurCard<=6) {
            icurFigure=1;
            while (icurFigure<=3) {
                icurSymb=1;
                while (icurSymb<=5) {
                    if (( icurFigure==1 && icurSymb<=3 ) || ( icurFigure==2 && icurSymb<=4 ) || ( icurFigure==3 && icurSymb<=5 )) {
                        int iSymbolID = (icurCard)*100+(icurFigure)*10+(icurSymb);
                        // Ids are card*100+figure*10+symbol. Figure 1 has 3 symbols, figure 2 has
                        // 4 and figure 3 has 5, giving 12 per card and 72 in all; card 2, figure
                        // 3, symbol 5 is 235. Every such id must be in hmivCardsSymbs, or get
                        // returns null and this call throws.
                        hmivCardsSymbs.get(iSymbolID).setVisibility(View.INVISIBLE);
                    }
                    icurSymb++;
                }
                icurFigure++;
            }
            icurCard++;
        }

    }

    void unHideSymbsAndEventAndDixes() {


        // Cards are 0-based here and the symbol id uses iCard+1. This local iCard shadows the
        // field iCard. Finalized cards are left as they are.
        for (int iCard=0;iCard<=5;iCard++) {

            if (!bFinalizeCards[iCard]) {

                resetUsable();

                if (iSymbLoadedCards[iCard] != -1) {

                    ivCardsSymb[iCard].setVisibility(View.VISIBLE);

                }

                icurFigure=1;
                while (icurFigure<=3) {
                    icurSymb=1;
                    while (icurSymb<=5) {
                        if (( icurFigure==1 && icurSymb<=3 ) || ( icurFigure==2 && icurSymb<=4 ) || ( icurFigure==3 && icurSymb<=5 )) {
                            int iSymbId = (iCard+1)*100+icurFigure*10+icurSymb;
                            hmivCardsSymbs.get(iSymbId).setVisibility(View.VISIBLE);
                        }
                        icurSymb++;
                    }
                    icurFigure++;
                }

                ivJokerCards[iCard].setVisibility(View.VISIBLE);
                // The joker count text shows only when the count is nonzero; the joker image
                // always shows.
                if (iJokerCards[iCard]!=0) {
                    tvJokerCards[iCard].setVisibility(View.VISIBLE);
                }

                // -1 means no symbol is loaded for the card, so it shows its step markers and
                // event text instead, except in easy mode. Steps 0, 1 and 2 show one, two and
                // three markers; a negative value shows none.
                if (iSymbLoadedCards[iCard] == -1) {
                    if (!bEasy) {
                        if (iCardsSteps[iCard] >= 0) {ivCardsStep1[iCard].setVisibility(View.VISIBLE);}
                        if (iCardsSteps[iCard] >= 1) {ivCardsStep2[iCard].setVisibility(View.VISIBLE);}
                        if (iCardsSteps[iCard] == 2) {ivCardsStep3[iCard].setVisibility(View.VISIBLE);}
                        tvCardsEvent[iCard].setVisibility(View.VISIBLE);
                    }
                } else {
                    ivCardsSymb[iCard].setVisibility(View.VISIBLE);
                }
            }

        }



    }

    void turnDixe( final int iDixe ) {

        // A die that is already turning is ignored. The flag is cleared only in endFinish, so it
        // stays set until the final fade-in ends.
        if (!bTurnDixe[iDixe]) {

            bTurnDixe[iDixe] = true;
            bCur3000016 = false;
            bCur3000002 = false;

            Log.d("GameOnCard", "turnDixe");

            curTurn[iDixe] = 0;
            Random random = new Random();
            // Extra 0 to 499 ms added to the fade of the other dice and of the figure overlay, so
            // they do not finish in step.
            final int iWaitTurnDixe = random.nextInt(500);
            curDixe[iDixe].setAlpha(1f);
            // Rolled face, 0 to 5. It is read later in endStep2 to pick the final image.
            iDixesFaces[iDixe] = random.nextInt(6);
            Log.d("turnDixe", "iDixesFaces[" + iDixe + "] : " + iDixesFaces[iDixe]);

            final Runnable endFinish = new Runnable() {
                @Override
                public void run() {
                    bTurnDixe[iDixe] = false;
                    curEmptyDixe[iDixe].setVisibility(View.INVISIBLE);



                    // Only the die with the highest index whose iDixesUsage is 0 passes this test,
                    // which means every die above it is already used. Its finish shows the action
                    // button, may show the next button, and sets bCanPlay; finishing any other die
                    // does none of this. With iDixesUsage {0,0,1,0,1,1}, only die 3 qualifies.
                    if (
                            (iDixesUsage[5] == 0 && iDixe == 5) ||
                                    (iDixesUsage[5] != 0 && iDixesUsage[4] == 0 && iDixe == 4) ||
                                    (iDixesUsage[5] != 0 && iDixesUsage[4] != 0 && iDixesUsage[3] == 0 && iDixe == 3) ||
                                    (iDixesUsage[5] != 0 && iDixesUsage[4] != 0 && iDixesUsage[3] != 0 && iDixesUsage[2] == 0 && iDixe == 2) ||
                                    (iDixesUsage[5] != 0 && iDixesUsage[4] != 0 && iDixesUsage[3] != 0 && iDixesUsage[2] != 0 && iDixesUsage[1] == 0 && iDixe == 1) ||
                                    (iDixesUsage[5] != 0 && iDixesUsage[4] != 0 && iDixesUsage[3] != 0 && iDixesUsage[2] != 0 && iDixesUsage[1] != 0 && iDixesUsage[0] == 0 && iDixe == 0)
                            ) {

                        ivAction.setVisibility(View.VISIBLE);
                        tvAction.setVisibility(View.VISIBLE);

                        if (b3000021) {
                            ivNext.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.INVISIBLE);
                        }
                        Log.d("GameOncard", "turnDixe - b3000016 : "+b3000016);
                        // Checked after b3000021, so when both flags are set the next button ends
                        // up visible. b3000016 is cleared here, so it shows the button for one
                        // finish only.
                        if (b3000016) {
                            ivNext.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                            b3000016 = false;
                        }
                        // Play is enabled only from here, after the selected die's image has faded
                        // back in.
                        bCanPlay = true;
                        ivAction.setAlpha(1f);
                        ivNext.setAlpha(1f);

                    }

                }
            };

            final Runnable endStep2 = new Runnable() {
                @Override
                public void run() {

                    curTurn[iDixe]++;
                    // The blank face 0 is drawn after each cycle. Once curTurn reaches 3, the
                    // rolled face replaces it.
                    curEmptyDixe[iDixe].setImageBitmap( createEmptyDixe(0, iDixe) );

                    if (curTurn[iDixe] < 3) {
                        // spin the empty dixe again until it has turned three times
                        curEmptyDixe[iDixe].animate().setDuration(100).withEndAction(endAction6[iDixe]).start();
                    } else {

                        // pick the two symbols drawn around the rolled face
                        int iRoll = new Random().nextInt(4);
                        // iRoll is 0 to 3. Cases that assign nothing keep iCurSymb 0 and iSymb1 1,
                        // as with face 2 and iRoll 3. Face 0 with iRoll 3 gives iSymb1 5, wrapped
                        // to 0, and iCurSymb 4.
                        int iCurSymb = 0;
                        int iSymb1 = 1;
                        switch (iDixesFaces[iDixe]) {
                            case 0:
                                iSymb1 = iRoll+2;
                                iCurSymb = iRoll+1;
                                if (iSymb1==5) {
                                    iSymb1 = 0;
                                }
                                break;
                            case 1:
                                switch (iRoll) {
                                    case 0:
                                        iSymb1 = 0;
                                        iCurSymb = 2;
                                        break;
                                    case 1:
                                        iSymb1 = 2;
                                        iCurSymb = 5;
                                        break;
                                    case 2:
                                        iSymb1 = 5;
                                        iCurSymb = 4;
                                        break;
                                    case 3:
                                        iSymb1 = 4;
                                        break;
                                    default:
                                        iSymb1 = 0;
                                        break;
                                }
                                break;
                            case 2:
                                switch (iRoll) {
                                    case 0:
                                        iSymb1 = 0;
                                        iCurSymb = 3;
                                        break;
                                    case 1:
                                        iSymb1 = 3;
                                        iCurSymb = 5;
                                        break;
                                    case 2:
                                        iSymb1 = 5;
                                        iCurSymb = 1;
                                        break;
                                    case 3:
                                        break;
                                    default:
                                        iSymb1 = 0;
                                        break;
                                }
                                break;
                            case 3:
                                switch (iRoll) {
                                    case 0:
                                        iSymb1 = 0;
                                        iCurSymb = 4;
                                        break;
                                    case 1:
                                        iSymb1 = 4;
                                        iCurSymb = 5;
                                        break;
                                    case 2:
                                        iSymb1 = 5;
                                        iCurSymb = 2;
                                        break;
                                    case 3:
                                        iSymb1 = 2;
                                        break;
                                    default:
                                        iSymb1 = 0;
                                        break;
                                }
                                break;
                            case 4:
                                switch (iRoll) {
                                    case 0:
                                        iSymb1 = 0;
                                        iCurSymb = 1;
                                        break;
                                    case 1:
                                        iCurSymb = 5;
                                        break;
                                    case 2:
                                        iSymb1 = 5;
                                        iCurSymb = 3;
                                        break;
                                    case 3:
                                        iSymb1 = 3;
                                        break;
                                    default:
                                        iSymb1 = 0;
                                        break;
                                }
                                break;
                            case 5:
                                // Face 5 gives iSymb1 1 to 4. iCurSymb is iRoll+2, except for
                                // iRoll 3, where it stays 0.
                                iSymb1 = iRoll+1;
                                if (iRoll+2 != 5) {
                                    iCurSymb = iRoll+2;
                                }
                                break;
                            default:
                                iSymb1 = 0;
                                break;
                        }
                        curDixe[iDixe].setImageBitmap(createDixe(String.valueOf(iCurSymb), String.valueOf(iSymb1), String.valueOf(iDixesFaces[iDixe]), 0, iDixe));
                        curDixe[iDixe].animate().setDuration(600).alpha(1f).withEndAction(endFinish).start();
                    }
                }
            };

            final Runnable endStep3 = new Runnable() {
                @Override
                public void run() {
                    curEmptyDixe[iDixe].setImageBitmap( createEmptyDixe(3, iDixe) );
                    curEmptyDixe[iDixe].animate().setDuration(100).withEndAction(endStep2).start();
                }
            };

            final Runnable endStep4 = new Runnable() {
                @Override
                public void run() {
                    curEmptyDixe[iDixe].setImageBitmap( createEmptyDixe(2, iDixe) );
                    curEmptyDixe[iDixe].animate().setDuration(100).withEndAction(endStep3).start();
                }
            };

            // Kept in a per-die field rather than a local because endStep2, declared earlier, must
            // restart this runnable for the next cycle. Frames run 1, 2, 3, 0 at 100 ms each, so
            // three cycles take 1200 ms before the rolled face is drawn.
            endAction6[iDixe] = new Runnable() {
                @Override
                public void run() {
                    curEmptyDixe[iDixe].setImageBitmap( createEmptyDixe(1, iDixe) );
                    curEmptyDixe[iDixe].animate().setDuration(100).withEndAction(endStep4).start();
                }
            };

            curEmptyDixe[iDixe].setVisibility(View.VISIBLE);
            // Same selection as in endFinish. This die fades for a fixed 1200 ms, while the others
            // take 600 ms plus up to 499 ms, at most 1099 ms. So when dice are started together,
            // this one finishes its fade last.
            if (
                    ( iDixesUsage[5]==0 && iDixe==5 ) ||
                            (iDixesUsage[5]!=0 && iDixesUsage[4]==0 && iDixe==4) ||
                            (iDixesUsage[5]!=0 && iDixesUsage[4]!=0 && iDixesUsage[3]==0 && iDixe==3) ||
                            (iDixesUsage[5]!=0 && iDixesUsage[4]!=0 && iDixesUsage[3]!=0 && iDixesUsage[2]==0 && iDixe==2) ||
                            (iDixesUsage[5]!=0 && iDixesUsage[4]!=0 && iDixesUsage[3]!=0 && iDixesUsage[2]!=0 && iDixesUsage[1]==0 && iDixe==1) ||
                            (iDixesUsage[5]!=0 && iDixesUsage[4]!=0 && iDixesUsage[3]!=0 && iDixesUsage[2]!=0 && iDixesUsage[1]!=0 && iDixesUsage[0]==0  && iDixe==0)
                    ) {

                curDixe[iDixe].animate().setDuration(1200).alpha(0f).withEndAction(endAction6[iDixe]).start();


            } else {
                curDixe[iDixe].animate().setDuration(600 + iWaitTurnDixe).alpha(0f).withEndAction(endAction6[iDixe]).start();
            }
            curFigureDixe[iDixe].animate().setDuration(600 + iWaitTurnDixe).alpha(0f).start();

        }

    }

    void flashSymb( final int iCardId, final ImageView ivSymb ) {

        Log.d("GameOnCard", "flashSymb");

        final Runnable endFinish = new Runnable() {
            @Override
            public void run() {

                // Any exception, including a missing "eventTxt" key, is only printed. Views
                // changed before it stay changed, and the rest are skipped.
                try {

                    ivCardsSymb[iCardId].setVisibility(View.INVISIBLE);
                    tvCardsEvent[iCardId].setText(jRollDixe[iCardId].getString("eventTxt"));
                    tvCardsEvent[iCardId].setBackgroundResource(R.drawable.border_no);
                    ivCardsStep1[iCardId].setImageResource(R.drawable.rond_rouge_2);
                    ivCardsStep2[iCardId].setImageResource(R.drawable.rond_rouge_2);
                    ivCardsStep3[iCardId].setImageResource(R.drawable.rond_rouge_2);
                    // Same marker rule as when unhiding: step 0 shows one marker, step 2 shows all
                    // three.
                    if (iCardsSteps[iCardId] >= 0) {
                        ivCardsStep1[iCardId].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iCardId] >= 1) {
                        ivCardsStep2[iCardId].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iCardId] == 2) {
                        ivCardsStep3[iCardId].setVisibility(View.VISIBLE);
                    }
                    ivCardsEvent[iCardId].setVisibility(View.VISIBLE);

                    // The single-card views repeat the same update only when iCard is not -1.
                    if (iCard!=-1) {
                        ivCardSymb.setVisibility(View.INVISIBLE);
                        tvCardEvent.setText(jRollDixe[iCardId].getString("eventTxt"));
                        tvCardEvent.setBackgroundResource(R.drawable.border_no);
                        ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                        ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                        ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                        if (iCardsSteps[iCardId] >= 0) {
                            ivCardStep1.setVisibility(View.VISIBLE);
                        }
                        if (iCardsSteps[iCardId] >= 1) {
                            ivCardStep2.setVisibility(View.VISIBLE);
                        }
                        if (iCardsSteps[iCardId] == 2) {
                            ivCardStep3.setVisibility(View.VISIBLE);
                        }
                        ivCardEvent.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };

        final Runnable endStep2 = new Runnable() {
            @Override
            public void run() {
                ivSymb.animate().setDuration(400).alpha(0.5f).withEndAction(endFinish).start();
            }
        };

        final Runnable endStep3 = new Runnable() {
            @Override
            public void run() {
                ivSymb.animate().setDuration(400).alpha(1f).withEndAction(endStep2).start();
            }
        };

        final Runnable endStep4 = new Runnable() {
            @Override
            public void run() {
                ivSymb.animate().setDuration(400).alpha(0.5f).withEndAction(endStep3).start();
            }
        };

        final Runnable endStep5 = new Runnable() {
            @Override
            public void run() {
                ivSymb.animate().setDuration(400).alpha(1f).withEndAction(endStep4).start();
            }
        };

        // Alpha goes 0.5, 1, 0.5, 1, 0.5 through endStep5 down to endStep2, 400 ms each. The
        // symbol blinks for 2000 ms and is left at half alpha when endFinish replaces it with the
        // event.
        ivSymb.animate().setDuration(400).alpha(0.5f).withEndAction(endStep5).start();

    }

    void flashFreeDixe( final int iDixeId ) {

        Log.d("GameOnCard", "flashFreeDixe");
        // The rolled image is hidden and the blank die is shown at full alpha, so the figure
        // overlay is what blinks.
        curDixe[iDixeId].setAlpha(0f);
        curFigureDixe[iDixeId].setImageBitmap(createFigureDixe(iDixeId));
        curFigureDixe[iDixeId].setVisibility(View.VISIBLE);
        curFigureDixe[iDixeId].setAlpha(0f);

        curEmptyDixe[iDixeId].setImageBitmap(createEmptyDixe(0, iDixeId));
        curEmptyDixe[iDixeId].setVisibility(View.VISIBLE);
        curEmptyDixe[iDixeId].setAlpha(1f);


        final Runnable endFinish = new Runnable() {
            @Override
            public void run() {
                // Passing this makes the runnable its own end action, so the figure keeps
                // re-animating to full alpha every 400 ms with no stop of its own. After the first
                // pass the alpha is already 1, so nothing visibly changes.
                curFigureDixe[iDixeId].animate().setDuration(400).alpha(1f).withEndAction(this).start();
            }

        };

        final Runnable endStep2 = new Runnable() {
            @Override
            public void run() {
                curFigureDixe[iDixeId].animate().setDuration(400).alpha(0f).withEndAction(endFinish).start();
            }
        };

        final Runnable endStep3 = new Runnable() {
            @Override
            public void run() {
                curFigureDixe[iDixeId].animate().setDuration(400).alpha(1f).withEndAction(endStep2).start();
            }
        };

        final Runnable endStep4 = new Runnable() {
            @Override
            public void run() {
                curFigureDixe[iDixeId].animate().setDuration(400).alpha(0f).withEndAction(endStep3).start();
            }
        };

        final Runnable endStep5 = new Runnable() {
            @Override
            public void run() {
                curFigureDixe[iDixeId].animate().setDuration(400).alpha(1f).withEndAction(endStep4).start();
            }
        };

        // The figure starts at alpha 0, so this first step shows nothing. The blinking then goes
        // 1, 0, 1, 0 before endFinish.
        curFigureDixe[iDixeId].animate().setDuration(400).alpha(0f).withEndAction(endStep5).start();

    }

    /**
     * Fades the dixe five times, 400 ms each, between 0.5 and 1 alpha, with its figure image
     * hidden. The final state is half-faded if the dixe is used, the figure if it is free in
     * normal play, and the full dixe if it is free in solo play.
     */
    void flashDixe(final int iDixeId) {
        curFigureDixe[iDixeId].setAlpha(0);
        curDixe[iDixeId].animate().setDuration(400).alpha(0.5f).withEndAction(new Runnable() {
            @Override
            public void run() {
                curDixe[iDixeId].animate().setDuration(400).alpha(1f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        curDixe[iDixeId].animate().setDuration(400).alpha(0.5f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                curDixe[iDixeId].animate().setDuration(400).alpha(1f).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        curDixe[iDixeId].animate().setDuration(400).alpha(0.5f).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // iDixesUsage is read when the last fade ends, about
                                                // 2 s after the call, not when flashDixe is called.
                                                // Changes made in that window decide the final look.
                                                if (iDixesUsage[iDixeId] != 0) {
                                                    curDixe[iDixeId].setAlpha(0.5f);
                                                } else {
                                                    if (!bSoloPlay) {
                                                        curDixe[iDixeId].setAlpha(0f);
                                                        curFigureDixe[iDixeId].setAlpha(1f);
                                                    } else {
                                                        curDixe[iDixeId].setAlpha(1f);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Blinks the gauge overlay in the given color between 0.3 and 0.1 alpha, five steps of 400 ms,
     * then hides it.
     */
    void flashJauge(int color) {
        ivErrorJauge.setBackgroundColor(color);
        ivErrorJauge.setAlpha((float) 0.3);
        ivErrorJauge.setVisibility(View.VISIBLE);
        ivErrorJauge.animate().setDuration(400).alpha((float) 0.1).withEndAction(new Runnable() {
            @Override
            public void run() {
                ivErrorJauge.animate().setDuration(400).alpha((float) 0.3).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ivErrorJauge.animate().setDuration(400).alpha((float) 0.1).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                ivErrorJauge.animate().setDuration(400).alpha((float) 0.3).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivErrorJauge.animate().setDuration(400).alpha((float) 0.1).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                ivErrorJauge.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Spends one free dixe showing face 5 with figure 3000117 on the current solo card. It needs a
     * current card, so curSoloCard must not be -1.
     */
    void do3000117() {
        try {
            if (curSoloCard != -1) {
                int whichDixe = -1;
                for (int i = 0; i <= 5; i++) {
                    // There is no break, so when several dixes qualify the highest index wins. Six
                    // dixes are assumed, so every per-dixe array needs at least six entries.
                    if (bFinalizeCards[i] && iDixesUsage[i] == 0 && iDixesFaces[i] == 5 && iFigure[i] == 3000117) {
                        whichDixe = i;
                    }
                }
                if (whichDixe != -1) {
                    iNbPowers++;
                    // Symbol keys are (card + 1) * 100 + figure * 10 + slot, so card 0, figure 2,
                    // slot 1 is 121. Only slot 1 is tested, so figure 2 is filled whole unless its
                    // first slot is already set; then figure 3 is filled whole. If both are set,
                    // no symbol changes but the power is still counted and the dixe spent. A
                    // missing key throws on unboxing and the catch below ends the method partway.
                    if (!hmbSymb.get((curSoloCard + 1) * 100 + 21)) { // f2s1
                        hmbSymb.put((curSoloCard + 1) * 100 + 21, true); // f2s1
                        hmbSymb.put((curSoloCard + 1) * 100 + 22, true); // f2s2
                        hmbSymb.put((curSoloCard + 1) * 100 + 23, true); // f2s3
                        hmbSymb.put((curSoloCard + 1) * 100 + 24, true); // f2s4
                    } else if (!hmbSymb.get((curSoloCard + 1) * 100 + 31)) { // f3s1
                        hmbSymb.put((curSoloCard + 1) * 100 + 31, true); // f3s1
                        hmbSymb.put((curSoloCard + 1) * 100 + 32, true); // f3s2
                        hmbSymb.put((curSoloCard + 1) * 100 + 33, true); // f3s3
                        hmbSymb.put((curSoloCard + 1) * 100 + 34, true); // f3s4
                        hmbSymb.put((curSoloCard + 1) * 100 + 35, true); // f3s5
                    }
                    iSelectType = (curSoloCard + 1) * 100 + 1;
                    if (iCard == -1) {
                        animateCard(whichDixe);
                    } else {
                        animateMiniFigure(whichDixe);
                    }
                    // This usage value holds only while the validate and reset calls below run. It
                    // goes back to 0 before flashDixe, so the dixe ends up shown as free.
                    iDixesUsage[whichDixe] = 3000117;
                    iDixesFaces[whichDixe] = 0;
                    validateCombi(curSoloCard);
                    validateGoodSymb();
                    resetLoadedSymbs();
                    iSelectType = 0;
                    iDixesUsage[whichDixe] = 0;
                    showSymbs();
                    flashDixe(whichDixe);
                    resetUsable();
                    if (bSolo) {
                        switchSolo();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the dixe into a joker for the current solo card: it adds one to the card's joker count
     * and updates the label of the open card too.
     */
    void do3000021(int whichDixe) {
        bCur3000021 = false;
        b3000021 = true;
        Log.d("GameOnCard", "do3000021; card : " + whichDixe);
        iJokerCards[curSoloCard] += 1;
        if (iJokerCards[curSoloCard] != 0) {
            tvJokerCards[curSoloCard].setText(String.valueOf(iJokerCards[curSoloCard]));
            if (iCard != -1) {
                tvJokerCard.setText(String.valueOf(iJokerCards[curSoloCard]));
            }
        }
        iDixesUsage[whichDixe] = (100 * (curSoloCard + 1)) + 1;
        iSelectType = (100 * (curSoloCard + 1)) + 1;
        if (bZoom && iCard == -1) {
            doZoom(curSoloCard);
        }
        animateDixe(whichDixe);
        validateCombi(curSoloCard);
        resetLoadedSymbs();
        iSelectType = 0;
        showSymbs();
        flashDixe(whichDixe);
        resetUsable();
        if (bSolo) {
            switchSolo();
        }
    }

    /**
     * Adds 15000 to the pause, raises the liquid gauge and marks the dixe spent.
     */
    void do3000022(int whichDixe) {
        Log.d("GameOnCard", "do3000022; card : " + whichDixe + "; tjJauge.getY() : " + tjJauge.getY());
        lPause += 15000;
        // The float cast keeps this from being integer division, which would be 0. With the
        // default total of 600000 the gauge moves by 15000 / 600000 = 0.025.
        DataHolder.oncard_liquid_modif -= (15000 / (float) lTotalTime);
        flashJauge(Color.GREEN);
        iDixesUsage[whichDixe] = 3000022;
        ivEffectDixe[whichDixe].setVisibility(View.VISIBLE);
        if (iCard != -1) {
            ivMiniJoker[whichDixe].setAlpha(1);
            ivMiniJoker[whichDixe].setVisibility(View.VISIBLE);
        }
        flashDixe(whichDixe);
    }

    /**
     * Allows one more next. The default 3 becomes 4 after one use.
     */
    void do3000023(int whichDixe) {
        Log.d("GameOnCard", "do3000023; card : " + whichDixe);
        iNbNext++;
        tvNext.setText("");
        tvNext.setText(DataHolder.res.getString(R.string.msg_games_next2) + " " + iNbNext);
        iDixesUsage[whichDixe] = 3000023;
        ivEffectDixe[whichDixe].setVisibility(View.VISIBLE);
        if (iCard != -1) {
            ivMiniJoker[whichDixe].setAlpha(1);
            ivMiniJoker[whichDixe].setVisibility(View.VISIBLE);
        }
        flashDixe(whichDixe);
    }

    /**
     * Marks the slots of the current figure whose symbol is unique. iCardCombi 0, 1 and 2 select
     * f1, f2 and f3, with 3, 4 and 5 slots.
     */
    void do3000019(int whichDixe) {
        try {
            // Counts are indexed by symbol value, so symbols must be 0 to 9. A larger value
            // throws, and the catch ends the method with nothing applied.
            int[] temp_iFigDispHowMuch = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            b3000019 = false;
            boolean bResult = false;
            if (iCardCombi[curSoloCard] == 0) {
                for (int i = 1; i <= 3; i++) {
                    temp_iFigDispHowMuch[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s" + i)] += 1;
                }
                for (int i = 1; i <= 3; i++) {
                    // A slot is marked only when its symbol appears exactly once in the figure and
                    // it is not already marked. For symbols 2, 2, 5 the counts are [2]=2 and
                    // [5]=1, so only slot 3 can be marked.
                    if (!hmbSymb.get((curSoloCard + 1) * 100 + 10 + i) && temp_iFigDispHowMuch[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s" + i)] == 1) {
                        hmbSymb.put((curSoloCard + 1) * 100 + 10 + i, true);
                        bResult = true;
                    }
                }
            } else if (iCardCombi[curSoloCard] == 1) {
                for (int i = 1; i <= 4; i++) {
                    temp_iFigDispHowMuch[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s" + i)] += 1;
                }
                for (int i = 1; i <= 4; i++) {
                    if (!hmbSymb.get((curSoloCard + 1) * 100 + 20 + i) && temp_iFigDispHowMuch[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s" + i)] == 1) {
                        hmbSymb.put((curSoloCard + 1) * 100 + 20 + i, true);
                        bResult = true;
                    }
                }
            } else if (iCardCombi[curSoloCard] == 2) {
                for (int i = 1; i <= 5; i++) {
                    temp_iFigDispHowMuch[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s" + i)] += 1;
                }
                for (int i = 1; i <= 5; i++) {
                    if (!hmbSymb.get((curSoloCard + 1) * 100 + 30 + i) && temp_iFigDispHowMuch[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s" + i)] == 1) {
                        hmbSymb.put((curSoloCard + 1) * 100 + 30 + i, true);
                        bResult = true;
                    }
                }
            }
            if (bResult) {
                iDixesUsage[whichDixe] = 3000019;
                curDixe[whichDixe].setAlpha((float) 0.5);
                ivEffectDixe[whichDixe].setVisibility(View.VISIBLE);
                if (iCard != -1) {
                    ivMiniJoker[whichDixe].setAlpha(1);
                    ivMiniJoker[whichDixe].setVisibility(View.VISIBLE);
                }
                iSelectType = (100 * (curSoloCard + 1)) + 3;
                validateCombi(curSoloCard);
                validateGoodSymb();
                iSelectType = 0;
                showSymbs();
                flashDixe(whichDixe);
                if (bSolo) {
                    switchSolo();
                }
            } else {
                // When no slot could be marked, the dixe becomes a joker as in do3000021, without
                // zoom or animateDixe.
                iJokerCards[curSoloCard] += 1;
                if (iJokerCards[curSoloCard] != 0) {
                    tvJokerCards[curSoloCard].setText(String.valueOf(iJokerCards[curSoloCard]));
                    if (iCard != -1) {
                        tvJokerCard.setText(String.valueOf(iJokerCards[curSoloCard]));
                    }
                }
                iDixesUsage[whichDixe] = (100 * (curSoloCard + 1)) + 1;
                iSelectType = (100 * (curSoloCard + 1)) + 1;
                validateCombi(curSoloCard);
                resetLoadedSymbs();
                iSelectType = 0;
                showSymbs();
                flashDixe(whichDixe);
                resetUsable();
                // Unlike the success branch, switchSolo is called here whatever bSolo is.
                switchSolo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tells whether the symbol loaded by a 3000003 dixe, together with the given face,
    // completes every slot of the given figure of the card.
    boolean check3000003(int whichDixe, int iCombi, int iFace) {
        boolean bResult = false, bJaune = false;
        int iColorVal = -1;
        try {
            for (int i = 0; i <= 5; i++) {
                if (iDixesUsage[i] == 3000003) {
                    // With more than one 3000003 dixe, the symbol of the highest index is used.
                    iColorVal = iSymbLoadedCards[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (iColorVal != -1) {
            try {
                if (iCombi == 1) {
                    // A slot counts as covered if it is already marked, if its symbol equals the
                    // loaded value, or if iFace equals its slot number. whichDixe is used here as
                    // the card index.
                    if ((hmbSymb.get((whichDixe + 1) * 100 + 11) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f1").getInt("s1") == iColorVal || iFace == 1) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 12) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f1").getInt("s2") == iColorVal || iFace == 2) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 13) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f1").getInt("s3") == iColorVal || iFace == 3)) {
                        bJaune = true;
                    }
                } else if (iCombi == 2) {
                    if ((hmbSymb.get((whichDixe + 1) * 100 + 21) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f2").getInt("s1") == iColorVal || iFace == 1) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 22) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f2").getInt("s2") == iColorVal || iFace == 2) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 23) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f2").getInt("s3") == iColorVal || iFace == 3) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 24) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f2").getInt("s4") == iColorVal || iFace == 4)) {
                        bJaune = true;
                    }
                } else if (iCombi == 3) {
                    if ((hmbSymb.get((whichDixe + 1) * 100 + 31) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f3").getInt("s1") == iColorVal || iFace == 1) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 32) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f3").getInt("s2") == iColorVal || iFace == 2) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 33) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f3").getInt("s3") == iColorVal || iFace == 3) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 34) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f3").getInt("s4") == iColorVal || iFace == 4) &&
                            (hmbSymb.get((whichDixe + 1) * 100 + 35) || jRollDixe[whichDixe].getJSONObject("figures").getJSONObject("f3").getInt("s5") == iColorVal || iFace == 5)) {
                        bJaune = true;
                    }
                } else {
                    // Any iCombi other than 1, 2 or 3 counts as a full match.
                    bJaune = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A lookup failure in the figure data counts as a match, while a failure in the
                // loop above returns false.
                bJaune = true;
            }
        }
        if (bJaune) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Matches bFound by content against twelve reference patterns. The first six bind die slot
     * 0..5 to the combination on card iDix1, which is 0-based here. The last six clear the symbol
     * loaded in slot 0..5. The ifs are not chained, so every matching pattern is applied.
     */
    void checkAndPlaceFoundSymb(boolean[] bFound, final int iDix1, int iFig, int iSymb){

        // combination code : (card + 1) * 100 + figure * 10 + symb
        int icarteFigure = (iDix1 + 1) * 100 + iFig * 10 + iSymb;

        try{
            // Reset first: if check3000003 throws, the assignment below never happens and the flag
            // must not keep the previous call's result.
            bFinalFound = false;

            bFinalFound = check3000003(iDix1, iFig, iSymb);

            // The pattern matching only runs when no die holds usage 3000105 or 3000009. On
            // difficulty 3, no die may hold 3000119 either.
            if(!bFinalFound && iDixesUsage[0] != 3000105 && iDixesUsage[1] != 3000105 && iDixesUsage[2] != 3000105 && iDixesUsage[3] != 3000105 && iDixesUsage[4] != 3000105 && iDixesUsage[5] != 3000105 && iDixesUsage[0] != 3000009 && iDixesUsage[1] != 3000009 && iDixesUsage[2] != 3000009 && iDixesUsage[3] != 3000009 && iDixesUsage[4] != 3000009 && iDixesUsage[5] != 3000009 && (iDifficulty != 3 || (iDixesUsage[0] != 3000119 && iDixesUsage[1] != 3000119 && iDixesUsage[2] != 3000119 && iDixesUsage[3] != 3000119 && iDixesUsage[4] != 3000119 && iDixesUsage[5] != 3000119))){
                if (Arrays.equals(bFound, bFound1)) {
                    bFinalFound = true;
                    iDixesUsage[0] = icarteFigure;
                    flashDixe(0);

                    Log.d("GameOnCardActivity", "animateSymb 21");
                    // iSelectType holds the combination code only while animateSymb runs.
                    // validateSymb compares against it, and every code it builds is at least 111,
                    // so resetting to 0 afterwards matches nothing.
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    // Zoom applies only in the all-cards view (iCard == -1). With a single card
                    // shown, its own border view is updated instead.
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(0);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound2)) {
                    bFinalFound = true;
                    iDixesUsage[1] = icarteFigure;
                    flashDixe(1);
                    Log.d("GameOnCardActivity", "animateSymb 22");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(1);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound3)) {
                    bFinalFound = true;
                    iDixesUsage[2] = icarteFigure;
                    flashDixe(2);
                    Log.d("GameOnCardActivity", "animateSymb 23");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(2);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound4)) {
                    bFinalFound = true;
                    iDixesUsage[3] = icarteFigure;
                    flashDixe(3);
                    Log.d("GameOnCardActivity", "animateSymb 24");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(3);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound5)) {
                    bFinalFound = true;
                    iDixesUsage[4] = icarteFigure;
                    flashDixe(4);
                    Log.d("GameOnCardActivity", "animateSymb 25");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(4);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound6)) {
                    bFinalFound = true;
                    iDixesUsage[5] = icarteFigure;
                    flashDixe(5);
                    Log.d("GameOnCardActivity", "animateSymb 26");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(5);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound7)) {
                    // -1 marks the slot as holding no loaded symbol. The step and die usage are
                    // zeroed so the slot can be used again.
                    iSymbLoadedCards[0] = -1;
                    iCardsCurStep[0] = 0;
                    iDixesUsage[0] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(0,ivCardsSymb[0]);
                    else flashSymb(0,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                    ivMask2.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound8)) {
                    iSymbLoadedCards[1] = -1;
                    iCardsCurStep[1] = 0;
                    iDixesUsage[1] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(1,ivCardsSymb[1]);
                    else flashSymb(1,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound9)) {
                    iSymbLoadedCards[2] = -1;
                    iCardsCurStep[2] = 0;
                    iDixesUsage[2] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(2,ivCardsSymb[2]);
                    else flashSymb(2,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound10)) {
                    iSymbLoadedCards[3] = -1;
                    iCardsCurStep[3] = 0;
                    iDixesUsage[3] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(3,ivCardsSymb[3]);
                    else flashSymb(3,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound11)) {
                    iSymbLoadedCards[4] = -1;
                    iCardsCurStep[4] = 0;
                    iDixesUsage[4] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(4,ivCardsSymb[4]);
                    else flashSymb(4,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound12)) {
                    iSymbLoadedCards[5] = -1;
                    iCardsCurStep[5] = 0;
                    iDixesUsage[5] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(5,ivCardsSymb[5]);
                    else flashSymb(5,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // method to free the used Dixe
    void freeDixe(int iDix){
        // Every slot holding this exact usage code is released, not just the first one found.
        for(int i = 0; i <=5; i ++){
            if(iDixesUsage[i] == iDix ){
                iDixesUsage[i] = 0;
                curDixe[i].setAlpha(1f);
                flashDixe(i);
            }
        }
    }

    // method for loading a new symbole from the symbHolder
    void selectLoadedSymb(final int iSymb){
        try {
            // ivMask covers the all-cards view and ivMask2 covers the single-card view. The same
            // split appears in setUsable.
            if(iCard == -1) ivMask.setVisibility(View.VISIBLE);
            else ivMask2.setVisibility(View.VISIBLE);
            for(int i = 0; i <= 5; i++){
                ivEffectDixe[i].setAlpha(0.3f);
                if(iCard != -1)ivMiniJoker[i].setAlpha(0.3f);
            }
            ivSymbs[0].setVisibility(View.VISIBLE);
            // Symbol ids in the die JSON are 1-based, so they are shifted to index
            // DataHolder.symboles. A missing key throws JSONException, and the symbols after it
            // are not drawn.
            ivSymbs[0].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb1") -1].getConstantState().newDrawable());
            ivSymbs[0].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            // A symbol repeated on the die is drawn only once. The ivSymbs slot for the repeat is
            // left untouched, so its visibility is whatever it was before this call.
            if(jDixe[iSymb].getInt("symb2") != jDixe[iSymb].getInt("symb1")) {
                ivSymbs[1].setVisibility(View.VISIBLE);
                ivSymbs[1].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb2") -1].getConstantState().newDrawable());
                ivSymbs[1].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
            if(jDixe[iSymb].getInt("symb3") != jDixe[iSymb].getInt("symb1") && jDixe[iSymb].getInt("symb3") != jDixe[iSymb].getInt("symb2")) {
                ivSymbs[2].setVisibility(View.VISIBLE);
                ivSymbs[2].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb3") -1].getConstantState().newDrawable());
                ivSymbs[2].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
            if(jDixe[iSymb].getInt("symb4") != jDixe[iSymb].getInt("symb1") && jDixe[iSymb].getInt("symb4") != jDixe[iSymb].getInt("symb2")  && jDixe[iSymb].getInt("symb4") != jDixe[iSymb].getInt("symb3")) {
                ivSymbs[3].setVisibility(View.VISIBLE);
                ivSymbs[3].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb4") - 1].getConstantState().newDrawable());
                ivSymbs[3].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
            if(jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb1") && jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb2")  && jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb3")  && jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb4")) {
                ivSymbs[4].setVisibility(View.VISIBLE);
                ivSymbs[4].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb5") -1].getConstantState().newDrawable());
                ivSymbs[4].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // method for setting the usable dices
    void setUsable(boolean[] bStates){
        try{
            Log.d("gameOnCard", "setUsable");
            if(iCard == -1) ivMask.setVisibility(View.VISIBLE);
            else ivMask2.setVisibility(View.VISIBLE);
            for(int i = 0; i <= 5; i++){
                ivEffectDixe[i].setAlpha(0.3f);
                if(iCard != -1)ivMiniJoker[i].setAlpha(0.3f);
            }
            for (int i= 0; i <= 5; i++) {
                // Both flags start true on every call, so nothing carries over from a previous
                // call.
                bDixesUsable[i] = true;
                bSymbsUsable[i] = true;
                // A die in the finalize state (finalize flag set, face 5, figure 3000012) stays
                // usable even when bStates rejects it.
                if (!bStates[i] && !(bFinalizeCards[i] && iDixesFaces[i] == 5 && iFigure[i] == 3000012)) {
                    bDixesUsable[i] = false;
                    curDixe[i].setAlpha(0.5f);
                }
                if(!bStates[i + 6]) {
                    bSymbsUsable[i] = false;
                    ivCardsSymb[i].setColorFilter(getResources().getColor(R.color.goldGrey), PorterDuff.Mode.SRC_ATOP);
                }
            }

            Log.d("GameOnCard", "setUsable - iCard : " + iCard);

            // iCard counts from 1 here, so card 1 reads bStates[6].
            if(!bStates[iCard + 6 - 1]){
                Log.d("gameOnCard", "setUsable : goldGrey for ivCardSymb");
                ivCardSymb.setColorFilter(getResources().getColor(R.color.goldGrey), PorterDuff.Mode.SRC_ATOP);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // method for reseting the usable dices
    void resetUsable(){
        for (int i= 0; i <= 5; i++){
            // Only free dice (usage 0) get full opacity back. Assigned dice stay dimmed.
            if(iDixesUsage[i] == 0) curDixe[i].setAlpha(1f);
        }
        for(int i = 0; i <= 5; i++){
            ivEffectDixe[i].setAlpha(1f);
            // Unlike setUsable, this touches ivMiniJoker whatever iCard is, so all six entries
            // must exist.
            ivMiniJoker[i].setAlpha(1f);
        }
    }

    // method for freeing the combi of a card
    void freeCardCombi(int iCardId){
        for(int n = 0; n <= 5; n ++){
            // iCardId is 0-based. For iCardId = 2 the range is 301..335, which covers every figure
            // and symbol code on that card. The 3000xxx special usages fall outside and are kept.
            if(iDixesUsage[n] >= ((iCardId + 1) * 100 + 1) && iDixesUsage[n] <= ((iCardId + 1) * 100 + 35)){
                iDixesUsage[n] = 0;
                // -1 leaves the die with no face selected.
                iDixesFaces[n] = -1;
                curDixe[n].setAlpha(1f);
            }
        }
        iJokerCards[iCardId] = 0;
        tvJokerCards[iCardId].setText(" ");
        if(iCard != -1)tvJokerCard.setText(" ");
    }

    // method for searching corresponding dixes for a symb
    boolean[] searchDixeForSymb(int iSymb){

        // declaring the array to be sent
        boolean[] bTabDixeSymb= {false, false, false, false, false, false, false, false, false, false, false, false, false};

        try {
            // for the six dixes
            for(int i = 0; i <= 5; i++){
                // if solo we check only the actual symb
                if(bSolo){
                    // Faces are 0-based and keys are 1-based: face index 2 reads "symb3". Face
                    // index 5 gives 6, which has no key and is skipped.
                    int iCurDe = iDixesFaces[i] + 1;
                    // searching in the symb of the current face
                    if(iDixesUsage[i] == 0 && iCurDe != 6 && Integer.valueOf(jDixe[i].getString("symb" + iCurDe)) == iSymb) bTabDixeSymb[i] = true;
                // else any of the five symbs may match the selected symb
                } else if(iDixesUsage[i] == 0 && (Integer.valueOf(jDixe[i].getString("symb1")) == iSymb || Integer.valueOf(jDixe[i].getString("symb2")) == iSymb || Integer.valueOf(jDixe[i].getString("symb3")) == iSymb || Integer.valueOf(jDixe[i].getString("symb4")) == iSymb|| Integer.valueOf(jDixe[i].getString("symb5")) == iSymb)) bTabDixeSymb[i] = true;
                // search if it's already loaded on a card
                Log.d("GameOnCard", "searchDixeForSymb - symbId : " + iSymb + "; iSymbLoadedCards[" + i + "] : " + iSymbLoadedCards[i]);
                // A symbol loaded in a slot whose die holds usage 3000003 is not reported.
                if( iSymbLoadedCards[i] == iSymb && (iDixesUsage[i] != 3000003)){
                    Log.d("GameOnCard", "searchDixeForSymb - found");
                    bTabDixeSymb[i + 6] = true;
                }
            }

            // search if a dixe is in a finalizeCard state
            if(bFinalizeCards[0] && iDixesFaces[0] == 5 && iFigure[0] == 3000012 || bFinalizeCards[1] && iDixesFaces[1] == 5 && iFigure[1] == 3000012 || bFinalizeCards[2] && iDixesFaces[2] == 5 && iFigure[2] == 3000012 || bFinalizeCards[3] && iDixesFaces[3] == 5 && iFigure[3] == 3000012 || bFinalizeCards[4] && iDixesFaces[4] == 5 && iFigure[4] == 3000012 || bFinalizeCards[5] && iDixesFaces[5] == 5 && iFigure[5] == 3000012) bTabDixeSymb[12] = true;

            // search if a dixe has the special usage 3000105 or 3000009
            if(iDixesUsage[0] == 3000105 || iDixesUsage[1] == 3000105 || iDixesUsage[2] == 3000105 || iDixesUsage[3] == 3000105 || iDixesUsage[4] == 3000105 || iDixesUsage[5] == 3000105 ) bTabDixeSymb[12] = true;
            if(iDixesUsage[0] == 3000009 || iDixesUsage[1] == 3000009 || iDixesUsage[2] == 3000009 || iDixesUsage[3] == 3000009 || iDixesUsage[4] == 3000009 || iDixesUsage[5] == 3000009 ) bTabDixeSymb[12] = true;

        } catch (Exception ex){
            // On error the flags set so far are still returned.
            ex.printStackTrace();
        }
        // Always 13 entries. Callers comparing it with Arrays.equals need patterns of the same
        // length.
        return bTabDixeSymb;
    }

    void validateSymb(){

        // The loop counters are the boxed fields, so after this method they are left at 7, 4 and
        // 6. Card numbers run 1..6 here, matching (iDix1 + 1) in checkAndPlaceFoundSymb.
        for(icurCard = 1; icurCard <= 6; icurCard ++){
            for(icurFigure = 1; icurFigure <= 3; icurFigure ++){
                for(icurSymb = 1 ; icurSymb <= 5; icurSymb ++){
                    // Figures 1, 2 and 3 have 3, 4 and 5 symbols, so there are 12 codes per card.
                    if((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)){
                        // iFigSymb is the key without the card part. For 334 it is 34, used for
                        // the single displayed card.
                        Integer icurSymbI = icurCard * 100 + icurFigure * 10 + icurSymb;
                        Integer iFigSymb = icurFigure * 10 + icurSymb;
                        if(iSelectType == icurSymbI ) {
                            hmbSymb.put(icurSymbI, true);
                            if(icurFigure == 1){
                                // Both maps must hold a view for every code this loop can produce.
                                // A missing one returns null, and nothing here catches the throw.
                                hmivCardsSymbs.get(icurSymbI).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(icurSymbI).setBackgroundResource(R.drawable.border_green_inside_white);
                                // iCard counts from 1 here. When it is -1, no single card view is
                                // updated.
                                if(iCard == icurCard){
                                    hmivCardSymbs.get(iFigSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iFigSymb).setBackgroundResource(R.drawable.border_green_inside_white);
                                }
                            }
                            else if( icurFigure == 2){
                                hmivCardsSymbs.get(icurSymbI).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(icurSymbI).setBackgroundResource(R.drawable.border_purple_inside_white);
                                if(iCard == icurCard){
                                    hmivCardSymbs.get(iFigSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iFigSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
                                }
                            }
                            else if( icurFigure == 3){
                                hmivCardsSymbs.get(icurSymbI).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(icurSymbI).setBackgroundResource(R.drawable.border_red_inside_white);
                                if(iCard == icurCard){
                                    hmivCardSymbs.get(iFigSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iFigSymb).setBackgroundResource(R.drawable.border_red_inside_white);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    void validateGoodSymb() {
    	// Card c, figure f, symbol s gives key c*100 + f*10 + s; for example card 2, figure 3,
    	// symbol 5 is 235. Only symbols marked true in hmbSymb are coloured, and nothing is reset
    	// to the default look here.
    	for (icurCard=1; icurCard <= 6; icurCard++) {
    		for (icurFigure=1; icurFigure <= 3; icurFigure++) {
    			for (icurSymb=1; icurSymb <= 5; icurSymb++) {
    				// Figure 1 has 3 symbols, figure 2 has 4 and figure 3 has 5, so each card has
    				// 12 valid keys.
    				if ((icurFigure ==1 && icurSymb <=3) || (icurFigure ==2 && icurSymb <=4) || (icurFigure ==3 && icurSymb <=5)) {
    					int key = icurCard*100 + icurFigure*10 + icurSymb;
    					int symbKey = icurFigure*10 + icurSymb;
		    			// Every valid key needs an entry in hmbSymb; a missing one unboxes null
		    			// and throws a NullPointerException, since this method does not catch.
		    			if (hmbSymb.get(key)) {
		    				if (icurFigure == 1) { 
		    					hmivCardsSymbs.get(key).setColorFilter(getResources().getColor(R.color.greenSymbs),PorterDuff.Mode.SRC_ATOP);
		    					hmivCardsSymbs.get(key).setBackgroundResource(R.drawable.border_green_inside_white);
		    					// The selected card's enlarged view uses keys without the card
		    					// part, so it is only updated when it shows this card.
		    					if (iCard == icurCard) {
			    					hmivCardSymbs.get(symbKey).setColorFilter(getResources().getColor(R.color.greenSymbs),PorterDuff.Mode.SRC_ATOP);
			    					hmivCardSymbs.get(symbKey).setBackgroundResource(R.drawable.border_green_inside_white);
		    					}
		    				}
		    				else if (icurFigure == 2) { 
		    					hmivCardsSymbs.get(key).setColorFilter(getResources().getColor(R.color.purpleSymbs),PorterDuff.Mode.SRC_ATOP);
		    					hmivCardsSymbs.get(key).setBackgroundResource(R.drawable.border_purple_inside_white);
		    					if (iCard == icurCard) {
			    					hmivCardSymbs.get(symbKey).setColorFilter(getResources().getColor(R.color.purpleSymbs),PorterDuff.Mode.SRC_ATOP);
			    					hmivCardSymbs.get(symbKey).setBackgroundResource(R.drawable.border_purple_inside_white);
		    					}
		    				}
		    				else if (icurFigure == 3) { 
		    					hmivCardsSymbs.get(key).setColorFilter(getResources().getColor(R.color.redSymbs),PorterDuff.Mode.SRC_ATOP);
		    					hmivCardsSymbs.get(key).setBackgroundResource(R.drawable.border_red_inside_white);
		    					if (iCard == icurCard) {
		    						hmivCardSymbs.get(symbKey).setColorFilter(getResources().getColor(R.color.redSymbs),PorterDuff.Mode.SRC_ATOP);
			    					hmivCardSymbs.get(symbKey).setBackgroundResource(R.drawable.border_red_inside_white);
		    					}
		    				}
		    			}
    				}
    			}
    		}
    	}
    }

    /**
     * Turns the selected card to its bitmap face and hides all overlays drawn on it. For an iCard
     * outside 1..6 no bitmap is built or set. An exception stops the remaining steps, so some
     * overlays can stay visible.
     */
    void swapCard() {
        try {
        	
	    	if (iCard == 1 && bCards[0] == null)
	    		bCards[0] = createCard(0);
	    	if (iCard == 2 && bCards[1] == null)
	    		bCards[1] = createCard(1);
	    	if (iCard == 3 && bCards[2] == null)
	    		bCards[2] = createCard(2);
	    	if (iCard == 4 && bCards[3] == null)
	    		bCards[3] = createCard(3);
	    	if (iCard == 5 && bCards[4] == null)
	    		bCards[4] = createCard(4);
	    	if (iCard == 6 && bCards[5] == null)
	    		bCards[5] = createCard(5);
    		
            ivCard.setAlpha(1);
            if (iCard == 1)
            	ivCard.setImageBitmap(bCards[0]);
            if (iCard == 2)
            	ivCard.setImageBitmap(bCards[1]);
            if (iCard == 3)
            	ivCard.setImageBitmap(bCards[2]);
            if (iCard == 4)
            	ivCard.setImageBitmap(bCards[3]);
            if (iCard == 5)
            	ivCard.setImageBitmap(bCards[4]);
            if (iCard == 6)
            	ivCard.setImageBitmap(bCards[5]);
            ivCard.setBackgroundResource(R.drawable.border_no_inside_white);
            bSwap = true;
            ivCard.setScaleType(ImageView.ScaleType.FIT_XY);

            
            for (icurFigure=1; icurFigure <= 3; icurFigure++) {
    			for (icurSymb=1; icurSymb <= 5; icurSymb++) {
    				if ((icurFigure ==1 && icurSymb <=3) || (icurFigure ==2 && icurSymb <=4) || (icurFigure ==3 && icurSymb <=5)) {
	    				int key = icurFigure*10 + icurSymb;
	    				hmivCardSymbs.get(key).setVisibility(View.INVISIBLE);
    				}
    			}
            }

            ivCardEvent.setVisibility(View.INVISIBLE);
            tvCardEvent.setVisibility(View.INVISIBLE);
            ivCardStep1.setVisibility(View.INVISIBLE);
            ivCardStep2.setVisibility(View.INVISIBLE);
            ivCardStep3.setVisibility(View.INVISIBLE);
            ivResetCard.setVisibility(View.INVISIBLE);
            ivJokerCard.setVisibility(View.INVISIBLE);
            tvJokerCard.setVisibility(View.INVISIBLE);
            tvCardlvl.setVisibility(View.INVISIBLE);
            


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Card index i is 0-based, so the symbol keys use i + 1; for i = 0, figure 2, symbol 4 the key
     * is 124.
     */
    void swapCard(int i) {
        try {
        	
	    	if (bCards[i] == null)
	    		bCards[i] = createCard(i);
    		
            ivCards[i].setAlpha(1);
            ivCards[i].setImageBitmap(bCards[i]);
            ivCards[i].setBackgroundResource(R.drawable.border_no_back_no);
            bSwaps[i] = true;
            ivCards[i].setScaleType(ImageView.ScaleType.FIT_XY);

            
            for (icurFigure=1; icurFigure <= 3; icurFigure++) {
    			for (icurSymb=1; icurSymb <= 5; icurSymb++) {
    				if ((icurFigure ==1 && icurSymb <=3) || (icurFigure ==2 && icurSymb <=4) || (icurFigure ==3 && icurSymb <=5)) {
	    				int key = (i+1)*100 + icurFigure*10 + icurSymb;
	    				hmivCardsSymbs.get(key).setVisibility(View.INVISIBLE);
    				}
    			}
            }

            ivCardsEvent[i].setVisibility(View.INVISIBLE);
            tvCardsEvent[i].setVisibility(View.INVISIBLE);
            ivCardsStep1[i].setVisibility(View.INVISIBLE);
            ivCardsStep2[i].setVisibility(View.INVISIBLE);
            ivCardsStep3[i].setVisibility(View.INVISIBLE);
            ivResetCards[i].setVisibility(View.INVISIBLE);
            ivJokerCards[i].setVisibility(View.INVISIBLE);
            tvJokerCards[i].setVisibility(View.INVISIBLE);
            tvCardslvl[i].setVisibility(View.INVISIBLE);
            


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void resetLoadedSymbs() {
        for (int i = 0; i <= 5; i++) {
            ivCardsSymb[i].setColorFilter(getResources().getColor(R.color.gold), android.graphics.PorterDuff.Mode.SRC_ATOP);
            // When no card is selected, only the small card symbols are recoloured.
            if (iCard != -1)
                ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    void disableLoadedSymbs() {
        for (int i = 0; i <= 5; i++) {
            ivCardsSymb[i].setColorFilter(getResources().getColor(R.color.goldGrey), android.graphics.PorterDuff.Mode.SRC_ATOP);
            if (iCard != -1)
                ivCardSymb.setColorFilter(getResources().getColor(R.color.goldGrey), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    /// START Initializing and flashing buttons

    // Blinks the button three times, waits, then starts over
    void flashButton(final ImageView ivButton) {

        buttonFlash1 = new Runnable() {
            Runnable endAction2 = new Runnable() {
                Runnable endAction3 = new Runnable() {
                    Runnable endAction4 = new Runnable() {
                        Runnable endAction5 = new Runnable() {
                            Runnable endAction6 = new Runnable() {
                                Runnable endAction7 = new Runnable() {
                                    public void run() {
                                        // The restart reads the buttonFlash1 field when it runs,
                                        // so after another call the loop continues with the newest
                                        // button.
                                        ivButton.animate().setDuration(4000)
                                                .withEndAction(buttonFlash1).start();
                                    }
                                };

                                public void run() {
                                    ivButton.animate().setDuration(400).alpha(1.0f)
                                            .withEndAction(endAction7).start();
                                }
                            };

                            public void run() {
                                ivButton.animate().setDuration(400).alpha(0.3f)
                                        .withEndAction(endAction6).start();
                            }
                        };

                        public void run() {
                            ivButton.animate().setDuration(400).alpha(1.0f)
                                    .withEndAction(endAction5).start();
                        }
                    };

                    public void run() {
                        ivButton.animate().setDuration(400).alpha(0.3f)
                                .withEndAction(endAction4).start();
                    }
                };

                public void run() {
                    ivButton.animate().setDuration(400) .alpha(1.0f)
                            .withEndAction(endAction3).start();
                }
            };

            public void run() {
                ivButton.animate().setDuration(400).alpha(0.3f)
                        .withEndAction(endAction2).start();
            }
        };
        // An animation with no property change works only as a 4000 ms delay before the first
        // blink.
        ivButton.animate().setDuration(4000).withEndAction(buttonFlash1)
                .start();
    }

    /**
     * idMessage is the name of a string resource; a name that does not resolve gives id 0, and
     * getString then throws.
     */
    void showHelp(String idMessage) {
        tvMessage.setVisibility(View.INVISIBLE);
        tvMessage.setText("");
        // Stops a message still running, so its end actions do not hide or rescale the new one.
        tvMessage.animate().cancel();
        tvMessage.clearAnimation();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // The view is already at 0.8, so this step only holds the message for 2000 ms.
                    tvMessage.animate().setDuration(2000).scaleX(0.8f).scaleY(0.8f).withEndAction(new Runnable() {
                        public void run() {
                            try {
                                tvMessage.setVisibility(View.INVISIBLE);
                                // Hides the message and snaps the scale to 4, so every later
                                // message shrinks from 4 to 0.8. Total visible time is duration +
                                // 2000 ms, 3500 ms with the default 1500.
                                tvMessage.animate().setDuration(0).scaleX(4f).scaleY(4f)
                                        .start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        int idmsg = getResources().getIdentifier(idMessage, "string",
                getPackageName());

        tvMessage.setText(DataHolder.res.getString(idmsg));
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.animate().setDuration(duration).scaleX(0.8f).scaleY(0.8f).withEndAction(r).start();
    }

    // STOP Initializing and flashing buttons

    /**
     * Checks whether the selected combination on card fCard is now complete. If it is, advances
     * the card, updates the views and plays the message sequence; -1 does nothing.
     */
    void validateCombi(int fCard) { // To check if card is completed

        try {
            if (fCard != -1) {
                Log.d("GameOnCard", "validateCombi - card : " + fCard + "; from selectType : " + this.iSelectType + "; iCardCombi : " + iCardCombi[fCard]);
                int iValidated = 0;
                int iSymbToCompare = -1;
                // Takes the loaded symbol of the last dixe whose usage is 3000003. If no dixe has
                // that usage, iSymbToCompare stays -1 and only marked slots and jokers add to the
                // count.
                for (int i = 0; i <= 5; i++) {
                    if (iDixesUsage[i] == 3000003) {
                        iSymbToCompare = iSymbLoadedCards[i];
                    }
                }
                // The five-slot third combination is checked only when iSelectType falls inside
                // this card's band, e.g. 301 to 335 for card 2. Outside the band the four-slot and
                // three-slot checks run instead. Inside it, a failed third check ends the method
                // without trying the others.
                if (this.iSelectType >= 101 + (fCard * 100) && this.iSelectType <= 135 + (fCard * 100)) {
                    Log.d("GameOnCard", "1");
                    // The count starts at this card's joker total, so jokers fill missing slots: 2
                    // jokers plus 3 marked or matching slots reach the 5 needed here.
                    iValidated = iJokerCards[fCard];
                    // A slot counts once, either because it is already marked or because the
                    // roll's symbol for that slot equals the loaded symbol. hmbSymb must hold
                    // every key of the card: a missing key unboxes null, throws, and the outer
                    // catch ends the check.
                    if (this.hmbSymb.get(131 + (fCard * 100))) {
                        iValidated++;
                    } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f3").getInt("s1") == iSymbToCompare) {
                        iValidated++;
                    }
                    if (this.hmbSymb.get(132 + (fCard * 100))) {
                        iValidated++;
                    } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f3").getInt("s2") == iSymbToCompare) {
                        iValidated++;
                    }
                    if (this.hmbSymb.get(133 + (fCard * 100))) {
                        iValidated++;
                    } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f3").getInt("s3") == iSymbToCompare) {
                        iValidated++;
                    }
                    if (this.hmbSymb.get(134 + (fCard * 100))) {
                        iValidated++;
                    } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f3").getInt("s4") == iSymbToCompare) {
                        iValidated++;
                    }
                    if (this.hmbSymb.get(135 + (fCard * 100))) {
                        iValidated++;
                    } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f3").getInt("s5") == iSymbToCompare) {
                        iValidated++;
                    }
                    Log.d("GameOnCard", "iValidated1 : " + iValidated);
                    // Combinations complete in order. The third needs the card at stage 2 with 5
                    // counted slots, the second needs stage 1 with 4, and the first needs stage 0
                    // with 3.
                    if (iCardCombi[fCard] == 2 && iValidated >= 5) {
                        iCardCombi[fCard] = 3;
                        // Jokers are spent on the completed combination so they do not carry into
                        // the next one.
                        iJokerCards[fCard] = 0; // Reset joker
                        // In solo, input is blocked and the action button dimmed while the message
                        // animates. The end action turns them back on.
                        if (this.bSolo) {
                            bCanPlay = false;
                            Log.d("GameOnCardActivity", "validateCombi set bPlay false");
                            bSoloPlay = false;
                            ivAction.setAlpha(0.5f);
                            tvAction.setAlpha(0.5f);
                            ivNext.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.INVISIBLE);
                        }
                        // Every slot is marked, including those covered by jokers, so all of them
                        // count as met from now on.
                        this.hmbSymb.put(131 + (fCard * 100), true);
                        this.hmbSymb.put(132 + (fCard * 100), true);
                        this.hmbSymb.put(133 + (fCard * 100), true);
                        this.hmbSymb.put(134 + (fCard * 100), true);
                        this.hmbSymb.put(135 + (fCard * 100), true);
                        loadJoker(3000105);
                        loadJoker(3000009);

                        // Only the third combination also clears the loaded turn effect; the first
                        // two clear just the combination effect.
                        clearLoadedTurnEffect();
                        clearLoadedCombiEffect();
                        freeCardCombi(fCard);
                        hmivCardsSymbs.get(131 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(131 + (fCard * 100)).setBackgroundResource(R.drawable.border_red_inside_white);
                        hmivCardsSymbs.get(132 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(132 + (fCard * 100)).setBackgroundResource(R.drawable.border_red_inside_white);
                        hmivCardsSymbs.get(133 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(133 + (fCard * 100)).setBackgroundResource(R.drawable.border_red_inside_white);
                        hmivCardsSymbs.get(134 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(134 + (fCard * 100)).setBackgroundResource(R.drawable.border_red_inside_white);
                        hmivCardsSymbs.get(135 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                        hmivCardsSymbs.get(135 + (fCard * 100)).setBackgroundResource(R.drawable.border_red_inside_white);

                        // hmivCardSymbs uses keys without the card offset (31 to 35 here) and is
                        // updated only while iCard is not -1.
                        if (iCard != -1) {
                            hmivCardSymbs.get(31).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(31).setBackgroundResource(R.drawable.border_red_inside_white);
                            hmivCardSymbs.get(32).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(32).setBackgroundResource(R.drawable.border_red_inside_white);
                            hmivCardSymbs.get(33).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(33).setBackgroundResource(R.drawable.border_red_inside_white);
                            hmivCardSymbs.get(34).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(34).setBackgroundResource(R.drawable.border_red_inside_white);
                            hmivCardSymbs.get(35).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardSymbs.get(35).setBackgroundResource(R.drawable.border_red_inside_white);
                        }

                        // Runs after both message animations: 1500 ms shrinking to 0.3, then 500
                        // ms at the same scale. About 2 s pass before the turn resumes.
                        Runnable turnEndAction = new Runnable() {
                            @Override
                            public void run() {
                                // The runnables carry their own try/catch because they run later,
                                // from an animation end action, outside this method's try.
                                try {
                                    tvMessage.setVisibility(View.INVISIBLE);
                                    // Hides the message and snaps it back to scale 4 with no
                                    // duration, so the next message starts large again.
                                    tvMessage.animate().setDuration(0).scaleX(4.0f).scaleY(4.0f).start();
                                    int iCardsValid;
                                    // Finishing a card gives the player a fresh roll: the solo
                                    // card choice is cleared, bFirstRoll is set, and the button is
                                    // labelled for rolling.
                                    if (bSolo) { // Set that it will be the turn of the player
                                        curSoloCard = -1;
                                        possibleSoloCard = -1;
                                        bFirstRoll = true;
                                        bCanPlay = true;
                                        ivAction.setAlpha(1.0f);
                                        tvAction.setAlpha(1.0f);
                                        ivAction.setImageResource(R.drawable.bouton_vert);
                                        tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));
                                        // Only free dixes, those with usage 0, get their figure
                                        // redrawn and shown while the dice image fades out over
                                        // 200 ms.
                                        for (int i = 0; i <= 5; i++) {
                                            // Reset free dixes
                                            if (iDixesUsage[i] == 0) {
                                                curFigureDixe[i].setImageBitmap(createFigureDixe(i)); // Load the figure
                                                curFigureDixe[i].setVisibility(View.VISIBLE);
                                                curFigureDixe[i].setAlpha(1.0f);
                                                curDixe[i].animate().setDuration(200).alpha(0.0f).start();
                                            }
                                        }
                                        flashButton(ivAction);
                                    }
                                    // Runs after the action button has been re-enabled above.
                                    if (bSolo) {
                                        do3000117();
                                    }
                                    // Counts unfinished cards. This card was flagged finished
                                    // before the animation began, so it is already excluded. With
                                    // six cards and iNbFinishCard at 1, the game is won once five
                                    // cards are finished.
                                    iCardsValid = 0;
                                    for (int i = 0; i <= 5; i++) { // Count unfinished cards
                                        if (!bFinalizeCards[i]) {
                                            iCardsValid++;
                                        }
                                    }
                                    if (iCardsValid == iNbFinishCard) {
                                        bGameFinished = true;
                                        Runnable winAction = new Runnable() {
                                            Runnable winEndAction = new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        tvMessage.setVisibility(View.INVISIBLE);
                                                        bGameWon = true;
                                                        endGame();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };

                                            @Override
                                            public void run() {
                                                try {
                                                    tvMessage.animate().setDuration(500).scaleX(.3f).scaleY(.3f).withEndAction(winEndAction).start();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        tvMessage.setText(DataHolder.res.getString(R.string.msg_games_gameWon));
                                        tvMessage.setVisibility(View.VISIBLE);
                                        tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(winAction).start();
                                        // Stop timer
                                        cT.cancel();
                                        swapCard(fCard);
                                    } else {
                                        // Cards with figure 3000108 are not swapped out; b3000108
                                        // is set and clickDixe runs on the card instead.
                                        if (iCardsValid != 1 && iFigure[fCard] == 3000108) {
                                            b3000108 = true;
                                            clickDixe(fCard);
                                            iNbTurns++; // Add turn count

                                            // iCardsValid is reused here to count dixes in use.
                                            // The end-turn hint appears only at difficulty 0 or 1,
                                            // and only if at least one dixe is in use.
                                            if (bSolo && (iDifficulty == 0 || iDifficulty == 1)) {
                                                iCardsValid = 0;
                                                for (int i = 0; i <= 5; i++) { // Count used dixes
                                                    if (iDixesUsage[i] != 0) {
                                                        iCardsValid++;
                                                    }
                                                }
                                                if (iCardsValid != 0) {
                                                    showHelp("msg_games_end_turn");
                                                }
                                            }
                                        } else {
                                            iNbTurns++; // Add turn count
                                            // Regular path: the card is swapped, its border reset
                                            // and its loaded symbol cleared.
                                            swapCard(fCard);
                                            ivCardsBorder[fCard].setImageResource(R.drawable.cadre_08_carre_vert); // Reset border for this card
                                            // Remove loaded symbol
                                            iSymbLoadedCards[fCard] = -1;
                                            ivCardsSymb[fCard].setVisibility(View.INVISIBLE);
                                            if (bSolo && (iDifficulty == 0 || iDifficulty == 1)) {
                                                iCardsValid = 0;
                                                for (int i = 0; i <= 5; i++) { // Count used dixes
                                                    if (iDixesUsage[i] != 0) {
                                                        iCardsValid++;
                                                    }
                                                }
                                                if (iCardsValid != 0) {
                                                    showHelp("msg_games_end_turn");
                                                }
                                            }
                                        }
                                    }
                                    // Each tutorial step fires once; the flag stops it repeating
                                    // on later completions.
                                    if (iHelp == 1 && !bHelp541) {
                                        bHelp541 = true;
                                        iHelpStep = 541;
                                        hideHelper();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        };
                        // This 500 ms animation keeps the scale at 0.3, so it acts as a hold
                        // before turnEndAction.
                        Runnable cardEndAction = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(turnEndAction).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        hideCard();
                        // clearAnimation stops any running animation first, since a view that is
                        // still animating can keep being drawn after it is set invisible.
                        for (int k = 0; k <= 5; k++) {
                            Log.d("GameOnCard", "clearAnimation 3");
                            ivMiniFigure[k].clearAnimation();
                            ivMiniFigure[k].setVisibility(View.INVISIBLE);
                            ivMiniJoker[k].setVisibility(View.INVISIBLE);
                        }
                        tvCardEffect.setVisibility(View.INVISIBLE);
                        tvMessage.setText(DataHolder.res.getString(R.string.msg_games_card_ended));
                        tvMessage.setVisibility(View.VISIBLE);
                        // Must be set before the end action runs, because turnEndAction counts
                        // unfinished cards from this array.
                        bFinalizeCards[fCard] = true; // Finish this card
                        // Finish card
                        tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(cardEndAction).start();
                        // Set on every completion path while the message plays.
                        DataHolder.gameOnCardPause = true;
                        // Frees dixe fCard when its usage equals 102 plus 100 times the card, e.g.
                        // 402 for card 3. It clears that dixe's loaded symbol and restores full
                        // opacity.
                        if (iDixesUsage[fCard] == 102 + (fCard * 100)) {
                            iSymbLoadedCards[fCard] = -1;
                            iDixesUsage[fCard] = 0;
                            curDixe[fCard].setAlpha(1.0f);
                        }

                    } else {
                        Log.d("GameOnCard", "2");
                        Log.d("GameOnCard", "iJoker : " + iJokerCards[fCard]);
                        Log.d("GameOnCard", "hmbSymb 21 : " + this.hmbSymb.get(121 + (fCard * 100)));
                        Log.d("GameOnCard", "hmbSymb 22 : " + this.hmbSymb.get(122 + (fCard * 100)));
                        Log.d("GameOnCard", "hmbSymb 23 : " + this.hmbSymb.get(123 + (fCard * 100)));
                        Log.d("GameOnCard", "hmbSymb 24 : " + this.hmbSymb.get(124 + (fCard * 100)));

                        Log.d("GameOnCard", "iSymbToCompare : " + iSymbToCompare);
                        Log.d("GameOnCard", "symb1 : " + jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s1"));
                        Log.d("GameOnCard", "symb2 : " + jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s2"));
                        Log.d("GameOnCard", "symb3 : " + jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s3"));
                        Log.d("GameOnCard", "symb4 : " + jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s4"));

                        iValidated = iJokerCards[fCard];
                        if (this.hmbSymb.get(121 + (fCard * 100))) {
                            iValidated++;
                        } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s1") == iSymbToCompare) {
                            iValidated++;
                        }
                        if (this.hmbSymb.get(122 + (fCard * 100))) {
                            iValidated++;
                        } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s2") == iSymbToCompare) {
                            iValidated++;
                        }
                        if (this.hmbSymb.get(123 + (fCard * 100))) {
                            iValidated++;
                        } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s3") == iSymbToCompare) {
                            iValidated++;
                        }
                        if (this.hmbSymb.get(124 + (fCard * 100))) {
                            iValidated++;
                        } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f2").getInt("s4") == iSymbToCompare) {
                            iValidated++;
                        }

                        Log.d("GameOnCard", "iValidated2 : " + iValidated);
                        if (iCardCombi[fCard] == 1 && iValidated >= 4) {
                            iCardCombi[fCard] = 2;
                            iJokerCards[fCard] = 0; // Reset joker
                            if (this.bSolo) {
                                bCanPlay = false;
                                Log.d("GameOnCardActivity", "validateCombi set bPlay false");
                                bSoloPlay = false;
                                ivAction.setAlpha(0.5f);
                                tvAction.setAlpha(0.5f);
                                ivNext.setVisibility(View.INVISIBLE);
                                tvNext.setVisibility(View.INVISIBLE);
                            }
                            this.hmbSymb.put(121 + (fCard * 100), true);
                            this.hmbSymb.put(122 + (fCard * 100), true);
                            this.hmbSymb.put(123 + (fCard * 100), true);
                            this.hmbSymb.put(124 + (fCard * 100), true);
                            loadJoker(3000105);
                            loadJoker(3000009);
                            clearLoadedCombiEffect();
                            freeCardCombi(fCard);
                            // The completed combination is tinted and dimmed to half opacity, and
                            // the next combination's slots are raised to full opacity.
                            hmivCardsSymbs.get(121 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardsSymbs.get(121 + (fCard * 100)).setBackgroundResource(R.drawable.border_purple_inside_white);
                            hmivCardsSymbs.get(121 + (fCard * 100)).setAlpha(0.5f);
                            hmivCardsSymbs.get(122 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardsSymbs.get(122 + (fCard * 100)).setBackgroundResource(R.drawable.border_purple_inside_white);
                            hmivCardsSymbs.get(122 + (fCard * 100)).setAlpha(0.5f);
                            hmivCardsSymbs.get(123 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardsSymbs.get(123 + (fCard * 100)).setBackgroundResource(R.drawable.border_purple_inside_white);
                            hmivCardsSymbs.get(123 + (fCard * 100)).setAlpha(0.5f);
                            hmivCardsSymbs.get(124 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                            hmivCardsSymbs.get(124 + (fCard * 100)).setBackgroundResource(R.drawable.border_purple_inside_white);
                            hmivCardsSymbs.get(124 + (fCard * 100)).setAlpha(0.5f);
                            hmivCardsSymbs.get(131 + (fCard * 100)).setAlpha(1.0f);
                            hmivCardsSymbs.get(132 + (fCard * 100)).setAlpha(1.0f);
                            hmivCardsSymbs.get(133 + (fCard * 100)).setAlpha(1.0f);
                            hmivCardsSymbs.get(134 + (fCard * 100)).setAlpha(1.0f);
                            hmivCardsSymbs.get(135 + (fCard * 100)).setAlpha(1.0f);
                            if (iCard != -1) {
                                hmivCardSymbs.get(21).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardSymbs.get(21).setBackgroundResource(R.drawable.border_purple_inside_white);
                                hmivCardSymbs.get(21).setAlpha(0.5f);
                                hmivCardSymbs.get(22).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardSymbs.get(22).setBackgroundResource(R.drawable.border_purple_inside_white);
                                hmivCardSymbs.get(22).setAlpha(0.5f);
                                hmivCardSymbs.get(23).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardSymbs.get(23).setBackgroundResource(R.drawable.border_purple_inside_white);
                                hmivCardSymbs.get(23).setAlpha(0.5f);
                                hmivCardSymbs.get(24).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardSymbs.get(24).setBackgroundResource(R.drawable.border_purple_inside_white);
                                hmivCardSymbs.get(24).setAlpha(0.5f);
                                hmivCardSymbs.get(31).setAlpha(1.0f);
                                hmivCardSymbs.get(32).setAlpha(1.0f);
                                hmivCardSymbs.get(33).setAlpha(1.0f);
                                hmivCardSymbs.get(34).setAlpha(1.0f);
                                hmivCardSymbs.get(35).setAlpha(1.0f);
                            }
                            // Unlike the card-end path, this returns to the reroll button, and
                            // curSoloCard and bFirstRoll are left as they are.
                            Runnable rerollAction = new Runnable() {
                                @Override
                                public void run() {
                                    tvMessage.setVisibility(View.INVISIBLE);
                                    tvMessage.animate().setDuration(0).scaleX(4.0f).scaleY(4.0f).start();
                                    if (bSolo) {
                                        // In Solo
                                        bCanPlay = true;
                                        ivAction.setAlpha(1.0f);
                                        tvAction.setAlpha(1.0f);
                                        ivAction.setImageResource(R.drawable.bouton_vert);
                                        tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll)); // re-roll
                                        for (int i = 0; i <= 5; i++) {
                                            // Reset free dixes
                                            if (iDixesUsage[i] == 0) {
                                                curFigureDixe[i].setImageBitmap(createFigureDixe(i)); // Load the figure
                                                curFigureDixe[i].setVisibility(View.VISIBLE);
                                                curFigureDixe[i].setAlpha(1.0f);
                                                curDixe[i].animate().setDuration(200).alpha(0.0f).start();
                                            }
                                        }
                                        flashButton(ivAction);
                                        if (iHelp == 1 && !bHelp420) {
                                            bHelp420 = true;
                                            // The current help step is kept in iHelpStepSave
                                            // before switching to step 420.
                                            iHelpStepSave = iHelpStep;
                                            iHelpStep = 420;
                                            hideHelper();
                                        }
                                    }
                                    if (bSolo) {
                                        do3000117();
                                    }
                                }
                            };

                            Runnable comboAction = new Runnable() {
                                @Override
                                public void run() {
                                    tvMessage.animate().setDuration(500).scaleX(.3f).scaleY(.3f).withEndAction(rerollAction).start();
                                }
                            };
                            tvMessage.setText(DataHolder.res.getString(R.string.msg_games_combination) + " 2 " + DataHolder.res.getString(R.string.msg_games_ended) + " !");
                            tvMessage.setVisibility(View.VISIBLE);
                            tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(comboAction).start();
                            DataHolder.gameOnCardPause = true;
                        } else {
                            Log.d("GameOnCard", "3");
                            iValidated = iJokerCards[fCard];
                            if (this.hmbSymb.get(111 + (fCard * 100))) {
                                iValidated++;
                            } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f1").getInt("s1") == iSymbToCompare) {
                                iValidated++;
                            }
                            if (this.hmbSymb.get(112 + (fCard * 100))) {
                                iValidated++;
                            } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f1").getInt("s2") == iSymbToCompare) {
                                iValidated++;
                            }
                            if (this.hmbSymb.get(113 + (fCard * 100))) {
                                iValidated++;
                            } else if (jRollDixe[fCard].getJSONObject("figures").getJSONObject("f1").getInt("s3") == iSymbToCompare) {
                                iValidated++;
                            }
                            Log.d("GameOnCard", "iValidated3 : " + iValidated);
                            if (iCardCombi[fCard] == 0 && iValidated >= 3) {
                                Log.d("GameOnCard", "set iCardCombi = 1");
                                iCardCombi[fCard] = 1;
                                iJokerCards[fCard] = 0; // Reset joker
                                if (this.bSolo) {
                                    bCanPlay = false;
                                    Log.d("GameOnCardActivity", "validateCombi set bPlay false");
                                    bSoloPlay = false;
                                    ivAction.setAlpha(0.5f);
                                    tvAction.setAlpha(0.5f);
                                    ivNext.setVisibility(View.INVISIBLE);
                                    tvNext.setVisibility(View.INVISIBLE);
                                }
                                this.hmbSymb.put(111 + (fCard * 100), true);
                                this.hmbSymb.put(112 + (fCard * 100), true);
                                this.hmbSymb.put(113 + (fCard * 100), true);

                                loadJoker(3000105);
                                loadJoker(3000009);
                                clearLoadedCombiEffect();
                                freeCardCombi(fCard);
                                hmivCardsSymbs.get(111 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(111 + (fCard * 100)).setBackgroundResource(R.drawable.border_green_inside_white);
                                hmivCardsSymbs.get(111 + (fCard * 100)).setAlpha(0.5f);
                                hmivCardsSymbs.get(112 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(112 + (fCard * 100)).setBackgroundResource(R.drawable.border_green_inside_white);
                                hmivCardsSymbs.get(112 + (fCard * 100)).setAlpha(0.5f);
                                hmivCardsSymbs.get(113 + (fCard * 100)).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(113 + (fCard * 100)).setBackgroundResource(R.drawable.border_green_inside_white);
                                hmivCardsSymbs.get(113 + (fCard * 100)).setAlpha(0.5f);
                                hmivCardsSymbs.get(121 + (fCard * 100)).setAlpha(1.0f);
                                hmivCardsSymbs.get(122 + (fCard * 100)).setAlpha(1.0f);
                                hmivCardsSymbs.get(123 + (fCard * 100)).setAlpha(1.0f);
                                hmivCardsSymbs.get(124 + (fCard * 100)).setAlpha(1.0f);
                                if (iCard != -1) {
                                    hmivCardSymbs.get(11).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(11).setBackgroundResource(R.drawable.border_green_inside_white);
                                    hmivCardSymbs.get(11).setAlpha(0.5f);
                                    hmivCardSymbs.get(12).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(12).setBackgroundResource(R.drawable.border_green_inside_white);
                                    hmivCardSymbs.get(12).setAlpha(0.5f);
                                    hmivCardSymbs.get(13).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(13).setBackgroundResource(R.drawable.border_green_inside_white);
                                    hmivCardSymbs.get(13).setAlpha(0.5f);
                                    hmivCardSymbs.get(21).setAlpha(1.0f);
                                    hmivCardSymbs.get(22).setAlpha(1.0f);
                                    hmivCardSymbs.get(23).setAlpha(1.0f);
                                    hmivCardSymbs.get(24).setAlpha(1.0f);
                                }
                                Runnable rerollAction1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        tvMessage.setVisibility(View.INVISIBLE);
                                        tvMessage.animate().setDuration(0).scaleX(4.0f).scaleY(4.0f).start();
                                        if (bSolo) {
                                            // In Solo
                                            bCanPlay = true;
                                            ivAction.setAlpha(1.0f);
                                            tvAction.setAlpha(1.0f);
                                            ivAction.setImageResource(R.drawable.bouton_vert);
                                            tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll)); // re-roll
                                            for (int i = 0; i <= 5; i++) {
                                                // Reset free dixes
                                                if (iDixesUsage[i] == 0) {
                                                    curFigureDixe[i].setImageBitmap(createFigureDixe(i)); // Load the figure
                                                    curFigureDixe[i].setVisibility(View.VISIBLE);
                                                    curFigureDixe[i].setAlpha(1.0f);
                                                    curDixe[i].animate().setDuration(200).alpha(0.0f).start();
                                                }
                                            }
                                            flashButton(ivAction);
                                            // TUTORIAL
                                            if (iHelp == 1 && !bHelp400) {
                                                bHelp400 = true;
                                                iHelpStepSave = iHelpStep;
                                                iHelpStep = 400;
                                                hideHelper();
                                            }
                                        }
                                        if (bSolo) {
                                            do3000117();
                                        }
                                    }
                                };
                                Runnable comboAction1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        tvMessage.animate().setDuration(500).scaleX(.3f).scaleY(.3f).withEndAction(rerollAction1).start();
                                    }
                                };
                                tvMessage.setText(DataHolder.res.getString(R.string.msg_games_combination) + " 1 " + DataHolder.res.getString(R.string.msg_games_ended) + " !");
                                tvMessage.setVisibility(View.VISIBLE);
                                tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(comboAction1).start();
                                DataHolder.gameOnCardPause = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing key in the roll JSON, stops the method here. State
            // changed before the failure, such as slots already marked, stays as it is.
            e.printStackTrace();
        }
    }

	// Warps the bitmap so that its four corners (src) land on the given points (dst).
	private static Bitmap cornerPin(Bitmap source, final float[] src, final float[] dst) {
		Bitmap res;
		final Matrix matrix = new Matrix();
		// All four corner pairs are mapped. Callers list them as top left, bottom left, bottom
		// right, top right in both arrays.
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
		// createBitmap sizes the result to the bounding box of the mapped corners, so a corner
		// with a negative y still lands inside the bitmap.
		res = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// The source is recycled, so callers pass only a bitmap made for this call and do not use
		// it afterwards.
		source.recycle();
		return res;
	}

	/**
	 * Draws three symbols on a copy of cube image row, one per visible face, and sizes and places
	 * curDixe[col]. Each sign is "0" to "4" for symb1 to symb5 of jDixe[col], or "5" for
	 * iFigure[col]. Any other value leaves symb null, so parseInt throws and the bitmap comes back
	 * with only the faces drawn so far. Returns null when the cube copy itself fails.
	 */
	private Bitmap createDixe(String sign1, String sign2, String sign3, int row, int col) {
		Bitmap resizedbitmap5 = null;
		String symb = null;
		try {
			resizedbitmap5 = mbCubes[row].copy(Bitmap.Config.ARGB_8888, true);
			// The view side is size * factor scaled per row. Rows 1 to 3 also shift by a fraction
			// of size, and the x shift is not multiplied by factor. With size 100 and factor 1.5,
			// row 0 gives floor(156.75) = 156 px at iPlace. Row 1 gives 150 px, shifted by 1.4
			// across and 2.1 down. A row outside 0 to 3 is still drawn but leaves the view as it
			// was.
			if (row == 0) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.045f * factor),
								(int) Math.floor(size * 1.045f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0]);
				curDixe[col].setY(iPlace[col][1]);
			} else if (row == 1) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			} else if (row == 2) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.007f * factor),
								(int) Math.floor(size * 1.007f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0] + size * 0.016f);
				curDixe[col].setY(iPlace[col][1] + size * 0.016f * factor);
			} else if (row == 3) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			}
			Bitmap icon2, icon;
			Canvas canvas5 = new Canvas(resizedbitmap5);
			Matrix tMatrix;
			if (sign1.equals("0")) symb = jDixe[col].getString("symb1");
			if (sign1.equals("1")) symb = jDixe[col].getString("symb2");
			if (sign1.equals("2")) symb = jDixe[col].getString("symb3");
			if (sign1.equals("3")) symb = jDixe[col].getString("symb4");
			if (sign1.equals("4")) symb = jDixe[col].getString("symb5");
			if (sign1.equals("5")) symb = String.valueOf(iFigure[col]);
			// Codes under 100 read iSymboles at code minus one, so a code of 0 or below throws.
			// Larger codes use the figure bitmap for iFigure[col], whatever the code itself is.
			if (Integer.parseInt(symb) < 100) {
				icon = BitmapFactory.decodeResource(getResources(),
						iSymboles[Integer.parseInt(symb) - 1]);
			} else {
				icon = hmFigures.get(String.valueOf(iFigure[col]));
			}
			// Codes under 10 use pre-drawn art for this face instead of warping the generic icon.
			if (Integer.parseInt(symb) < 10) {
				tMatrix = new Matrix();
				tMatrix.reset();
				Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
						iSymbolesFirst[Integer.parseInt(symb) - 1]);
				if (row == 0) {
					// createBitmap drops the translation, so icon2 keeps icon1's size. The
					// translation matters only when tMatrix draws icon2 below, and there the later
					// postScale scales the offset too. With a 200 px cube and a 100 px icon, row 0
					// scales by 0.84 and the icon lands at x = 270 * 0.84 = 226.8.
					tMatrix.postTranslate(resizedbitmap5.getWidth() * 1.35f,
							resizedbitmap5.getHeight() * 1);
					icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
							tMatrix, true);
					tMatrix.postScale((resizedbitmap5.getWidth() * 0.42f) / icon2.getWidth(),
							(resizedbitmap5.getHeight() * 0.42f) / icon2.getHeight());
				} else if (row == 1) {
					tMatrix.postTranslate(resizedbitmap5.getWidth() * 1.55f,
							resizedbitmap5.getHeight() * 1);
					icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
							tMatrix, true);
					tMatrix.postScale((resizedbitmap5.getWidth() * 1.62f) / icon2.getWidth(),
							(resizedbitmap5.getHeight() * 1.62f) / icon2.getHeight());
				} else {
					tMatrix.postTranslate(resizedbitmap5.getWidth() * 1.75f,
							resizedbitmap5.getHeight() * 1);
					icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
							tMatrix, true);
					tMatrix.postScale((resizedbitmap5.getWidth() * 0.42f) / icon2.getWidth(),
							(resizedbitmap5.getHeight() * 0.42f) / icon2.getHeight());
				}
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			} else {
				tMatrix = new Matrix();
				tMatrix.reset();
				// Generic icons are first shrunk to 40% of the cube, then warped so their right
				// edge rises to follow the slanted face.
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.4f) / icon.getWidth(),
						(resizedbitmap5.getHeight() * 0.4f) / icon.getHeight());
				Bitmap resizedIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(),
						icon.getHeight(), tMatrix, true);
				final float[] src =
						new float[]{0, 0, 0, resizedIcon.getHeight(), resizedIcon.getWidth(),
								resizedIcon.getHeight(), resizedIcon.getWidth(), 0};
				final float[] dst =
						new float[]{0, 0,                       // destination top left
								0, resizedIcon.getHeight(),                 // destination bottom left
								resizedIcon.getWidth(), resizedIcon.getHeight() * 0.45f,    // destination bottom right
								resizedIcon.getWidth(), resizedIcon.getHeight() * -0.65f};
				// cornerPin recycles resizedIcon, so only the returned bitmap is used after this
				// point.
				icon2 = GameOnCardActivity.cornerPin(resizedIcon, src, dst);
				tMatrix = new Matrix();
				tMatrix.reset();

				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.58f, resizedbitmap5.getHeight() * 0.28f);
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			}
			symb = null;
			if (sign2.equals("0")) symb = jDixe[col].getString("symb1");
			if (sign2.equals("1")) symb = jDixe[col].getString("symb2");
			if (sign2.equals("2")) symb = jDixe[col].getString("symb3");
			if (sign2.equals("3")) symb = jDixe[col].getString("symb4");
			if (sign2.equals("4")) symb = jDixe[col].getString("symb5");
			if (sign2.equals("5")) symb = String.valueOf(iFigure[col]);
			if (Integer.parseInt(symb) < 100) {
				icon = BitmapFactory.decodeResource(getResources(),
						iSymboles[Integer.parseInt(symb) - 1]);
			} else {
				icon = hmFigures.get(String.valueOf(iFigure[col]));
			}
			if (Integer.parseInt(symb) < 10) {
				tMatrix = new Matrix();
				tMatrix.reset();
				Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
						iSymbolesFront[Integer.parseInt(symb) - 1]);
				// The order is translate then scale, as on the first face, so the offset ends up
				// multiplied by the scale.
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.1f,
						resizedbitmap5.getHeight() * 0.9f);
				icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
						tMatrix, true);
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.44f) / icon2.getWidth(),
						(resizedbitmap5.getHeight() * 0.44f) / icon2.getHeight());
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			} else {
				tMatrix = new Matrix();
				tMatrix.reset();
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.4f) / icon.getWidth(),
						(resizedbitmap5.getHeight() * 0.4f) / icon.getHeight());
				Bitmap resizedIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(),
						icon.getHeight(), tMatrix, true);
				final float[] src =
						new float[]{0, 0, 0, resizedIcon.getHeight(), resizedIcon.getWidth(),
								resizedIcon.getHeight(), resizedIcon.getWidth(), 0};
				// On this face the right edge is pushed down instead, so the icon slopes the other
				// way.
				final float[] dst =
						new float[]{0, 0,                       // destination top left
								0, resizedIcon.getHeight() * 1.2f,                 // destination bottom left
								resizedIcon.getWidth(), resizedIcon.getHeight() * 1.8f,    // destination bottom right
								resizedIcon.getWidth(), resizedIcon.getHeight() * 0.6f};
				icon2 = GameOnCardActivity.cornerPin(resizedIcon, src, dst);
				tMatrix = new Matrix();
				tMatrix.reset();
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.05f,
						resizedbitmap5.getHeight() * 0.25f);
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			}
			symb = null;
			if (sign3.equals("0")) symb = jDixe[col].getString("symb1");
			if (sign3.equals("1")) symb = jDixe[col].getString("symb2");
			if (sign3.equals("2")) symb = jDixe[col].getString("symb3");
			if (sign3.equals("3")) symb = jDixe[col].getString("symb4");
			if (sign3.equals("4")) symb = jDixe[col].getString("symb5");
			if (sign3.equals("5")) symb = String.valueOf(iFigure[col]);
			if (Integer.parseInt(symb) < 100) {
				icon = BitmapFactory.decodeResource(getResources(),
						iSymboles[Integer.parseInt(symb) - 1]);
			} else {
				icon = hmFigures.get(String.valueOf(iFigure[col]));
			}
			if (Integer.parseInt(symb) < 10) {
				tMatrix = new Matrix();
				tMatrix.reset();
				Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
						iSymbolesUp[Integer.parseInt(symb) - 1]);
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.6f,
						resizedbitmap5.getHeight() * -0.13f);
				icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
						tMatrix, true);
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.48f) / icon2.getWidth(),
						(resizedbitmap5.getHeight() * 0.48f) / icon2.getHeight());
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			} else {
				tMatrix = new Matrix();
				tMatrix.reset();
				// This face draws the icon unwarped, squashed to 61% by 28% of the cube. Scale
				// comes before translate here, so the offset is not scaled.
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.61f) / icon.getWidth(),
						(resizedbitmap5.getHeight() * 0.28f) / icon.getHeight());
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.21f,
						resizedbitmap5.getHeight() * 0.05f);
				canvas5.drawBitmap(icon, tMatrix, alphaPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap5;
	}

	/**
	 * Figure-only die. It always uses cube row 0 and puts the figure on the first face with the
	 * same warp as createDixe. It sets the view's size but not its position. If hmFigures has no
	 * entry for iFigure[col], the plain cube copy is returned.
	 */
	private Bitmap createFigureDixe(int col) {
		Bitmap resizedbitmap5 = null;
		try {
			resizedbitmap5 = mbCubes[0].copy(Bitmap.Config.ARGB_8888, true);
			ConstraintLayout.LayoutParams p =
					new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.045f * factor),
							(int) Math.floor(size * 1.045f * factor));
			curFigureDixe[col].setLayoutParams(p);
			Canvas canvas5 = new Canvas(resizedbitmap5);
			Bitmap icon = hmFigures.get(String.valueOf(iFigure[col]));
			Matrix tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap5.getWidth() * 0.4f) / icon.getWidth(),
					(resizedbitmap5.getHeight() * 0.4f) / icon.getHeight());
			Bitmap resizedIcon =
					Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), tMatrix,
							true);
			final float[] src =
					new float[]{0, 0, 0, resizedIcon.getHeight(), resizedIcon.getWidth(),
							resizedIcon.getHeight(), resizedIcon.getWidth(), 0};
			final float[] dst =
					new float[]{0, 0,                       // destination top left
							0, resizedIcon.getHeight(),                 // destination bottom left
							resizedIcon.getWidth(), resizedIcon.getHeight() * 0.45f,    // destination bottom right
							resizedIcon.getWidth(), resizedIcon.getHeight() * -0.65f};
			Bitmap icon2 = GameOnCardActivity.cornerPin(resizedIcon, src, dst);
			tMatrix = new Matrix();
			tMatrix.reset();

			tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.58f,
					resizedbitmap5.getHeight() * 0.28f);
			canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap5;
	}

	/**
	 * Blank die: a copy of mbCubes[row] with no symbols, sized and placed exactly as createDixe
	 * places curDixe.
	 */
	private Bitmap createEmptyDixe(int row, int col) {
		Bitmap resizedbitmap5 = null;
		try {
			resizedbitmap5 = mbCubes[row].copy(Bitmap.Config.ARGB_8888, true);
			if (row == 0) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.045f * factor),
								(int) Math.floor(size * 1.045f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0]);
				curEmptyDixe[col].setY(iPlace[col][1]);
			} else if (row == 1) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curEmptyDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			} else if (row == 2) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.007f * factor),
								(int) Math.floor(size * 1.007f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0] + size * 0.016f);
				curEmptyDixe[col].setY(iPlace[col][1] + size * 0.016f * factor);
			} else if (row == 3) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curEmptyDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap5;
	}

	/**
	 * Composes card i on a copy of the fFigureZoom[i] image by snapshotting its views. The views
	 * must already be laid out. A zero width or height makes createBitmap throw, and the card
	 * comes back with only the layers drawn so far. An unreadable image file returns null.
	 */
	private Bitmap createCard(int i) {
		Bitmap resizedbitmap1 = null;
		try {
			Paint alphaPaint = new Paint();
			alphaPaint.setAlpha(0xff);
			Paint alphaPaintLabel = new Paint();
			// 0x9b is 155 of 255, about 61% opaque, so the card image shows through the effect
			// text.
			alphaPaintLabel.setAlpha(0x9b);
			resizedbitmap1 = BitmapFactory.decodeFile(fFigureZoom[i].toString())
					.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas1 = new Canvas(resizedbitmap1);
			Bitmap resizedbitmap2 = Bitmap.createBitmap(tvCardsEffect[i].getWidth(),
					tvCardsEffect[i].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(resizedbitmap2);
			tvCardsEffect[i].draw(canvas2);
			Matrix tMatrix = new Matrix();
			tMatrix.reset();
			// The effect text fills 94% by 65% of the card, starting 3% in and 15% down. It spans
			// 3% to 97% across and 15% to 80% down.
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.940f) / resizedbitmap2.getWidth(),
					(resizedbitmap1.getHeight() * 0.650f) / resizedbitmap2.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.030f,
					resizedbitmap1.getHeight() * 0.150f);
			canvas1.drawBitmap(resizedbitmap2, tMatrix, alphaPaintLabel);
			Bitmap resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][0].getWidth(),
					ivCardsSymbs[i][0].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][0].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			// Each symbol slot is 14.72% by 12.73% of the card, on a row 82.4% down. On a 600 x
			// 900 card that is about 88 x 114 px at (19, 741).
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.0317f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][1].getWidth(),
					ivCardsSymbs[i][1].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][1].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.3277f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = BitmapFactory.decodeFile(fFigure[i].toString())
					.copy(Bitmap.Config.ARGB_8888, true);
			tMatrix = new Matrix();
			tMatrix.reset();
			// The figure goes in the gap after slot 0, slightly larger and higher than the symbol
			// slots.
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1636f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1800f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.1700f,
					resizedbitmap1.getHeight() * 0.7900f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][2].getWidth(),
					ivCardsSymbs[i][2].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][2].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.4936f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][3].getWidth(),
					ivCardsSymbs[i][3].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][3].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.6595f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][4].getWidth(),
					ivCardsSymbs[i][4].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][4].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.8164f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsFamily[i].getWidth(),
					ivCardsFamily[i].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsFamily[i].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			// The family badge sits across the top of the card, 28% by 12% of it, 24.2% in and
			// 1.5% down.
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.2800f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1200f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.2420f,
					resizedbitmap1.getHeight() * 0.0150f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap1;
	}

    private void startCountDownTimer() {
        final ImageView ivj = new ImageView(this);
        ivj.setImageResource(R.drawable.jauge);
        tjJauge = new TimerLiquidJauge(this);
        tjJauge.setClickable(false);
        tjJauge.setAutoPlay(true);
        tjJauge.setFillAfter(true);
        tjJauge.setPourFinishListener(new TimerLiquidJauge.PourFinishListener() {
            @Override
            public void onPourFinish() {
                // Nothing to do here yet...
            }

            @Override
            public void onProgressUpdate(float mProgress) {
                // Nothing to do here yet...
            }
        });
        // Sizes come from rootContainer's current width and height, so this must run after the
        // layout has been measured. Otherwise every gauge view gets zero size.
        ConstraintLayout.LayoutParams clp1 = new ConstraintLayout.LayoutParams((int) Math.floor(rootContainer.getWidth() * 0.3f), rootContainer.getHeight());
        ConstraintLayout.LayoutParams clp1bis = new ConstraintLayout.LayoutParams((int) Math.floor(rootContainer.getWidth() * 0.156f), rootContainer.getHeight());
        // clp2 is one LayoutParams instance shared by ivBaseJauge and ivErrorJauge. Changing it
        // resizes both.
        ConstraintLayout.LayoutParams clp2 = new ConstraintLayout.LayoutParams((int) Math.floor(rootContainer.getWidth() * 0.15f), rootContainer.getHeight());
        tjJauge.setLayoutParams(clp1);
        ivj.setLayoutParams(clp1bis);
        tjJauge.setX(rootContainer.getWidth() * 0.0025f);
        tjJauge.setY(0f);
        ivj.setX(-rootContainer.getWidth() * 0.001f);
        ivj.setY(0f);
        ivj.setScaleType(ImageView.ScaleType.FIT_XY);
        // Child indices set the drawing order: liquid at 1, base at 2, error at 3, and the frame
        // image ivj at 4, drawn over the others.
        rootContainer.addView(tjJauge, 1);
        ivBaseJauge = new ImageView(this);
        ivBaseJauge.setLayoutParams(clp2);
        ivBaseJauge.setBackgroundColor(Color.parseColor("#70c9cb"));
        ivBaseJauge.setX(rootContainer.getWidth() * 0.003f);
        // At 99.9% of the height the base sits just at the bottom edge. endGame slides it up by
        // 10% of the height. Example: with height 1000 it moves from 999 to 899.
        ivBaseJauge.setY(rootContainer.getHeight() * 0.999f);
        rootContainer.addView(ivBaseJauge, 2);
        ivErrorJauge = new ImageView(this);
        ivErrorJauge.setLayoutParams(clp2);
        ivErrorJauge.setX(rootContainer.getWidth() * 0.003f);
        ivErrorJauge.setY(0f);
        ivErrorJauge.setVisibility(View.INVISIBLE);
        rootContainer.addView(ivErrorJauge, 3);
        rootContainer.addView(ivj, 4);
        tjJauge.startPour();
        tjJauge.setVisibility(View.VISIBLE);

        // The timer runs for six times lTotalTime (60 min) and ticks every 500 ms. The game
        // normally ends earlier, through lPercent in onTick. onFinish fires only after 60 min of
        // wall time, for example when long pauses kept lPercent low.
        cT = new CountDownTimer(lTotalTime * 6, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (DataHolder.gameOnCardPause) {
                    // While paused, the time since the previous tick goes into lPause, so it does
                    // not count toward lPercent. This must use the old lTimeToPlay, so it has to
                    // run before lTimeToPlay is updated below.
                    lPause += lTimeToPlay - millisUntilFinished;
                    // The paused share of the budget is also removed from the liquid modifier.
                    // Example: one 500 ms tick gives 500/600000, about 0.00083.
                    float lDiff = (float) (lTimeToPlay - millisUntilFinished) / (float) lTotalTime;
                    DataHolder.oncard_liquid_modif -= lDiff;
                }
                lTimeToPlay = millisUntilFinished;
                // Effective elapsed time is wall time since start, plus lMalus, minus lPause, as a
                // percentage of lTotalTime. Integer division means ">100" needs at least 606000 ms
                // effective. Example: 540000 elapsed + 90000 malus - 0 pause gives
                // 630000*100/600000 = 105, so the game is lost.
                long lPercent = (((lTotalTime * 6 - lTimeToPlay) + lMalus - lPause) * 100) / lTotalTime;
                Log.d("GameOnCardActivity", "onTick - lTimeToPlay : " + lTimeToPlay + "; lPercent : " + lPercent + "; lPause : " + lPause + "; liquid_modif : " + DataHolder.oncard_liquid_modif);
                // ">97" means at least 98 percent, so from 588000 ms of effective time the gauge
                // flashes on every tick, every 500 ms.
                if (lPercent > 97) {
                    flashJauge(Color.BLACK);
                }
                if (lPercent > 100) {
                    bGameFinished = true;
                    // Cancelling stops further ticks, so the end sequence below is started only
                    // once.
                    cT.cancel();
                    final Runnable endAction4 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tvMessage.setVisibility(View.INVISIBLE);
                                endGame();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    final Runnable endAction2 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The scale is already 0.3 after the first animation, so this step
                                // only holds the message for 500 ms before endGame runs.
                                tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction4).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    tvMessage.setText(DataHolder.res.getString(R.string.msg_games_lost4));
                    tvMessage.setVisibility(View.VISIBLE);
                    tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction2).start();
                }
            }

            @Override
            public void onFinish() {
                bGameFinished = true;
                cT.cancel();
                final Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvMessage.setVisibility(View.INVISIBLE);
                            endGame();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                final Runnable endAction2 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction4).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                tvMessage.setText(DataHolder.res.getString(R.string.msg_games_lost4));
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction2).start();
            }
        };
        cT.start();
    }

    /**
     * Builds the end screen: it hides the help dialogs, raises the end views and fills in the
     * stats. Everything runs in one try block. Any exception, such as a bad "level" value, stops
     * the remaining setup and only prints a stack trace.
     */
    void endGame() {
        try {
            bEndGame = true;
            // iHelp is reset here; the replay intent below passes the help extra the game began with.
            iHelp = 0;
            ivHelper.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog3.setVisibility(View.INVISIBLE);
            tvDialog3.setVisibility(View.INVISIBLE);
            ivBaseJauge.animate().translationYBy(rootContainer.getHeight() * -0.1f).setDuration(3000).start();
            tjJauge.animate().translationYBy(rootContainer.getHeight() * -0.1f).setDuration(3000).start();
            TextView tvEndStatus = findViewById(R.id.textView_end_status);
            tvEndStatus.bringToFront();
            TextView tvEndTime = findViewById(R.id.textView_end_time);
            tvEndTime.bringToFront();
            TextView tvEndTurns = findViewById(R.id.textView_end_turns);
            tvEndTurns.bringToFront();
            TextView tvEndFails = findViewById(R.id.textView_end_fails);
            tvEndFails.bringToFront();
            TextView tvEndDifficulty = findViewById(R.id.textView_end_difficulty);
            tvEndDifficulty.bringToFront();
            TextView tvEndRandom = findViewById(R.id.textView_end_random);
            tvEndRandom.bringToFront();
            ivEndReturn = findViewById(R.id.button_end_return);
            ivEndReturn.bringToFront();
            TextView tvEndReturn = findViewById(R.id.button_end_return_txt);
            tvEndReturn.bringToFront();
            ivEndReplay = findViewById(R.id.button_end_replay);
            ivEndReplay.bringToFront();
            TextView tvEndReplay = findViewById(R.id.button_end_replay_txt);
            tvEndReplay.bringToFront();
            TextView tvEndLevel = findViewById(R.id.textView_end_level);
            tvEndLevel.bringToFront();
            TextView tvEndPowers = findViewById(R.id.textView_end_powers);
            tvEndPowers.bringToFront();
            TextView tvEndRolls = findViewById(R.id.textView_end_rolls);
            tvEndRolls.bringToFront();
            ivEndCards = findViewById(R.id.button_end_cards);
            ivEndCards.bringToFront();
            tvEndCards = findViewById(R.id.button_end_cards_txt);
            tvEndCards.bringToFront();
            // Helper and dialogs are raised after the end views, so a stat explanation opened
            // later is drawn above them.
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivDialog2.bringToFront();
            tvDialog2.bringToFront();
            ivDialog3.bringToFront();
            tvDialog3.bringToFront();

            tvEndReturn.setTypeface(font_grunge);
            tvEndReturn.setTextColor(Color.parseColor("#ffffff"));
            tvEndReturn.setVisibility(View.VISIBLE);
            if (bGameWon && iMode == 1 && bSolo && !bStartedWithoutLoad) {
                // Runs only for a won solo game in mode 1 that was not started without load.
                updateCall = new OnCardEndGameCallTask(GameOnCardActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // A stricter condition than the one above, so when this task runs the first one has
            // also been started. updateCall keeps only this last task. The && short-circuits, so
            // deckname is only read when every earlier test passes.
            if (bGameWon && iMode == 1 && bSolo && !bWithDixes && !bStartedWithoutLoad && iDifficulty >= 2 && !deckname.equals("000start_wakan") && !deckname.equals("000start_hortus")) {
                updateCall = new UpdateCardsCallTask(GameOnCardActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                tvEndCards.setTypeface(font_grunge);
                tvEndCards.setTextColor(Color.parseColor("#ffffff"));
            }
            // On a first login the return button is never shown. FirstLoginActivity is started at
            // once with step 20 instead.
            if (iFirstLogin == 0) {
                ivEndReturn.setVisibility(View.VISIBLE);
                ivEndReturn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ivEndReturn.setImageResource(R.drawable.bouton_vert_clicked);
                        Intent i2 = new Intent(GameOnCardActivity.this, GameInitOnCardActivity.class);
                        startActivity(i2);
                    }
                });
            } else {
                Intent i = new Intent(this, FirstLoginActivity.class);
                i.putExtra("step", 20);
                startActivity(i);
            }

            tvEndReplay.setTypeface(font_grunge);
            tvEndReplay.setTextColor(Color.parseColor("#ffffff"));
            tvEndReplay.setVisibility(View.VISIBLE);
            ivEndReplay.setVisibility(View.VISIBLE);
            ivEndReplay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ivEndReplay.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent i = new Intent(GameOnCardActivity.this, GameOnCardActivity.class);
                    i.putExtra("deckname", deckname);
                    i.putExtra("mode", iMode);
                    i.putExtra("difficulty", iDifficulty);
                    i.putExtra("random", iRandom);
                    i.putExtra("firstlogin", iFirstLogin);
                    i.putExtra("withDiXes", iWithDiXes);
                    i.putExtra("help", getIntent().getIntExtra("help", 0));
                    startActivity(i);
                }
            });

            ivMask4.setVisibility(View.VISIBLE);

            tvEndStatus.setTypeface(font_grunge);
            tvEndStatus.setTextColor(Color.parseColor("#ffffff"));
            if (bGameWon) {
                tvEndStatus.setText(DataHolder.res.getString(R.string.msg_games_gameWon));
            } else {
                tvEndStatus.setText(DataHolder.res.getString(R.string.msg_games_lost4));
            }
            tvEndStatus.setVisibility(View.VISIBLE);

            String lIntMinute = "";
            int lIntSecond = 0;
            Log.d("GameOnCardActivity", "lTotalTime : " + lTotalTime + "; lTimeToPlay : " + lTimeToPlay);

            // A loss with no malus always shows 10:00. Otherwise the shown time is wall time minus
            // pauses, without the malus. Example: lTimeToPlay 3150000 and lPause 30000 give
            // 3600000 - 3150000 - 30000 = 420000 ms, shown as "07:00".
            if (lMalus == 0 && !bGameWon) {
                lIntMinute = "10";
            } else {
                long lGameDuration = (lTotalTime * 6) - lTimeToPlay - lPause;
                lIntMinute = String.format("%02d", lGameDuration / (60 * 1000));
                lIntSecond = (int) ((lGameDuration % (60 * 1000)) / 1000);
            }
            // Final copies so the click listener shows the same values as the label.
            final String fIntMinute = lIntMinute;
            final int fIntSecond = lIntSecond;

            tvEndTime.setText(DataHolder.res.getString(R.string.msg_info_gameTime) + " : " + lIntMinute + ":" + String.format("%02d", lIntSecond));
            tvEndTime.setTypeface(font_quicksand);
            tvEndTime.setVisibility(View.VISIBLE);
            tvEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_info_gameTime) + " : " + fIntMinute + ":" + String.format("%02d", fIntSecond);
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_next)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            int lTeamsLevel = 0;
            // Expects exactly six entries in jRollDixe, indices 0 to 5, each with an integer
            // "level" string. A missing entry or unparsable value throws and ends the end-screen
            // setup here.
            for (int k = 0; k <= 5; k++) {
                lTeamsLevel += Integer.valueOf(jRollDixe[k].getString("level"));
            }
            final int fTeamsLevel = lTeamsLevel;
            tvEndLevel.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_level_title) + " : " + fTeamsLevel);
            tvEndLevel.setTypeface(font_quicksand);
            tvEndLevel.setVisibility(View.VISIBLE);
            tvEndLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_level_title) + " : " + fTeamsLevel;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_level)
                            + "\n\n";
                    // All stat labels share tvDialog1 and ivDialog1. Each click replaces the text
                    // shown by the previous one.
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            tvEndPowers.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_powers_title) + " : " + iNbPowers);
            tvEndPowers.setTypeface(font_quicksand);
            tvEndPowers.setVisibility(View.VISIBLE);
            tvEndPowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    // iNbPowers is read when the label is clicked, not copied when endGame runs.
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_powers_title) + " : " + iNbPowers;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_powers)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
            tvEndRolls.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_rolls_title) + " : " + iNbRolls);
            tvEndRolls.setTypeface(font_quicksand);
            tvEndRolls.setVisibility(View.VISIBLE);
            tvEndRolls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_rolls_title) + " : " + iNbRolls;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_rolls)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
            tvEndTurns.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_rounds_title) + " : " + iNbTurns);
            tvEndTurns.setTypeface(font_quicksand);
            tvEndTurns.setVisibility(View.VISIBLE);
            tvEndTurns.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_rounds_title) + " : " + iNbTurns;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_rounds)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
            tvEndFails.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_missed_title) + " : " + iNbFails);
            tvEndFails.setTypeface(font_quicksand);
            tvEndFails.setVisibility(View.VISIBLE);
            tvEndFails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_missed_title) + " : " + iNbFails;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_missed)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            String lDifficulty = "";
            // Only difficulties 0 to 3 have a label. Any other value leaves the text empty.
            if (iDifficulty == 0) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyVeryEasy);
            } else if (iDifficulty == 1) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyEasy);
            } else if (iDifficulty == 2) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyNormal);
            } else if (iDifficulty == 3) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyHard);
            }
            final String fDifficulty = lDifficulty;
            tvEndDifficulty.setText(DataHolder.res.getString(R.string.msg_games_difficulty_title) + " : " + lDifficulty);
            tvEndDifficulty.setTypeface(font_quicksand);
            tvEndDifficulty.setVisibility(View.VISIBLE);
            tvEndDifficulty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_difficulty_title) + " : " + fDifficulty;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_difficulty)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            String lRandom = "";
            // Only 0 and 1 are mapped. Any other value leaves the text empty.
            if (iRandom == 0) {
                lRandom = DataHolder.res.getString(R.string.msg_popupButton_no);
            } else if (iRandom == 1) {
                lRandom = DataHolder.res.getString(R.string.msg_popupButton_yes);
            }
            final String fRandom = lRandom;
            tvEndRandom.setText(DataHolder.res.getString(R.string.msg_games_on_card_random) + " : " + lRandom);
            tvEndRandom.setTypeface(font_quicksand);
            tvEndRandom.setVisibility(View.VISIBLE);
            tvEndRandom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_on_card_random) + " : " + fRandom;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_random_cards)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Advances the tutorial to its next step and shows or hides the helper dialogs for it.
    void hideHelper() {
        // Hides every overlay view, including the third pair, and returns without touching
        // iHelpStep, so the tutorial keeps its place if it is switched back on.
        if(iHelp == 0){
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog3.setVisibility(View.INVISIBLE);
            tvDialog3.setVisibility(View.INVISIBLE);
            return;
        }
        // Each call runs exactly one branch: it shows or closes the bubble for the current step
        // and stores the step the next call will handle.
        if(iHelpStep == 0){
            iHelpStep = 1;
            // bringToFront raises only ivHelper here; the bubble views keep their current
            // stacking.
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            // Only one bubble pair is visible per step. The unused pair is hidden first because
            // the previous step may have left it open.
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            // The first bubble uses the second pair, unlike most later steps.
            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard2));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 1){
            iHelpStep = 2;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard3));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 2){
            // Step 2 jumps straight to 5; 3 and 4 have no branch and are never reached from this
            // chain.
            iHelpStep = 5;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard4));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 5){
            iHelpStep = 6;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard7));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 6){
            iHelpStep = 7;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard8));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 7){
            // Step 7 closes every view, the third pair included, but leaves iHelpStep at 7. Every
            // later call repeats this hide, and the chain moves on only if iHelpStep is set
            // outside this method.
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog3.setVisibility(View.INVISIBLE);
            ivDialog3.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 8){
            // No branch here leads to 8. This chapter starts only when iHelpStep is set to 8 from
            // outside, then runs 8 → 100 → 101 → 102 → 103 → 200.
            iHelpStep = 100;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard100));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 100){
            // Closes the bubble but stores 101, so the next call reopens the overlay with the text
            // of 102 without any outside change.
            iHelpStep = 101;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 101){
            iHelpStep = 102;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard102));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 102){
            iHelpStep = 103;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard103));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 103){
            // Closing 103 stores 200, so the 200–205 chapter opens on the next call.
            iHelpStep = 200;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 110){
            // Side bubble, entered only from outside like 115, 120, 601, 621 and 631. The raises
            // run in this order so the stack ends as mask < helper < bubble image < bubble text.
            // Reordering them would put the mask or image over the text.
            iHelpStep = 111;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard110));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 111){
            // Resumes the step saved before the side bubble opened. If iHelpStepSave was never set
            // it is 0, and the next call restarts from the first bubble.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 115){
            iHelpStep = 116;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard115));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 116){
            // Same resume as step 111.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 120){
            iHelpStep = 121;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard120));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 121){
            // Same resume as step 111.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 200){
            iHelpStep = 201;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard200));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 201){
            iHelpStep = 202;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard201));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 202){
            iHelpStep = 203;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard202));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 203){
            iHelpStep = 204;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard203));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 204){
            iHelpStep = 205;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard204));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 205){
            // Closes 205 and stores 300, so the next call opens the 300 bubble.
            iHelpStep = 300;
            ivHelper.bringToFront();

            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 300){
            iHelpStep = 301;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard300));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 301){
            // Closing steps in this chapter each store the start of the next one: 301 → 320, 324 →
            // 330, 331 → 340.
            iHelpStep = 320;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 320){
            iHelpStep = 321;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard320));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 321){
            iHelpStep = 322;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard321));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 322){
            iHelpStep = 323;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard322));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 323){
            iHelpStep = 324;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard323));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 324){
            // Closes 324 and stores 330 for the next call.
            iHelpStep = 330;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 330){
            iHelpStep = 331;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard330));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 331){
            // Closes 331 and stores 340 for the next call.
            iHelpStep = 340;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 340){
            iHelpStep = 341;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard340));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 341){
            // 500 has no branch, so once here further calls change nothing until iHelpStep is set
            // from outside.
            iHelpStep = 500;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 400){
            // Entered only from outside; 400 and 401 form a two-bubble aside that returns to
            // iHelpStepSave after 402.
            iHelpStep = 401;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard400));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 401){
            // Switches from the first pair to the second. ivDialog2 and then tvDialog2 are raised
            // after ivHelper, so the text ends above its image and both above the helper.
            iHelpStep = 402;
            ivHelper.bringToFront();
            ivDialog2.bringToFront();
            tvDialog2.bringToFront();

            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard401));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 402){
            // Resumes the saved step, like 111, closing the second pair instead of the first.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 420){
            // Entered only from outside; closes at 421 and resumes iHelpStepSave.
            iHelpStep = 421;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard420));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 421){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 501){
            // Entered only from outside. Runs 501 → 502 → 503 → 504 and then resumes
            // iHelpStepSave, so 500 itself is never shown.
            iHelpStep = 502;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard501));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 502){
            iHelpStep = 503;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard502));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 503){
            // Same raise order as 401, so the second-pair text stays above the helper.
            iHelpStep = 504;
            ivHelper.bringToFront();
            ivDialog2.bringToFront();
            tvDialog2.bringToFront();

            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard503));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 504){
            // Resumes the saved step and closes the second pair opened by 503.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 521){
            // Entered only from outside; closes at 522 and resumes iHelpStepSave.
            iHelpStep = 522;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard521));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 522){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 541){
            // Entered only from outside. Shows two bubbles, 541 on the first pair and 542 on the
            // second, then ends through 1000.
            iHelpStep = 542;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard541));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 542){
            // 542 and 561 both lead to 1000, whose close parks the tutorial at 500 instead of
            // resuming iHelpStepSave.
            iHelpStep = 1000;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard542));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 561){
            // Single-bubble step that ends through 1000 like 542.
            iHelpStep = 1000;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard561));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 601){
            // Side bubble with the same raise order as 110, closed by 602.
            iHelpStep = 602;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard601));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 602){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 621){
            // Side bubble with the same raise order as 110, closed by 622.
            iHelpStep = 622;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard621));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 622){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 631){
            // Side bubble with the same raise order as 110, closed by 632.
            iHelpStep = 632;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard631));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 632){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 641){
            // Entered only from outside. Steps 641 and 642 show messages 5 and 6, so message names
            // do not follow step labels here.
            iHelpStep = 642;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard5));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 642){
            iHelpStep = 643;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard6));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 643){
            // Resumes the saved step after the 641–642 pair.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 1000){
            // Closes both bubble pairs, because 1000 may follow a bubble on either one, and stores
            // 500, where further calls do nothing.
            iHelpStep = 500;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for confirmation before leaving the game.
     */
    @Override
    public void onBackPressed() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // positive outcome

        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Either way the timer is stopped. iFirstLogin 0 leaves for the history screen. Any
                // other value continues the first-login flow at step 20.
                if (cT != null) { cT.cancel(); }
                if (iFirstLogin == 0) {
                    goHistory(GameOnCardActivity.this);
                } else {
                    Intent intent = new Intent(GameOnCardActivity.this, FirstLoginActivity.class);
                    intent.putExtra("step", 20);
                    startActivity(intent);
                }
            }
        });

        // negative outcome
        builder.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_message,null);
        AppCompatTextView dialogTxt = (AppCompatTextView) view.findViewById(R.id.dialog_txt);
        dialogTxt.setText(DataHolder.res.getString(R.string.msg_games_leave) + "\n");
        dialogTxt.setTypeface(font_quicksand);
        dialogTxt.setTextColor(Color.parseColor("#000000"));

        final android.support.v7.app.AlertDialog alertDixe = builder.create();
        alertDixe.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, which is why styling happens in
                // onShow rather than before show().
                Button btnPos = alertDixe.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPos.setTextColor(Color.WHITE);
                btnPos.setTypeface(font_grunge,Typeface.BOLD);
                btnPos.setBackgroundColor(Color.parseColor("#99660000"));

                Button btnNeu = alertDixe.getButton(AlertDialog.BUTTON_NEUTRAL);
                btnNeu.setTextColor(Color.WHITE);
                btnNeu.setTypeface(font_grunge,Typeface.BOLD);
                btnNeu.setBackgroundColor(Color.parseColor("#99660000"));

            }
        });
        alertDixe.setView(view);
        alertDixe.show();
    }

    //=========================================================
//------- requêtes JSON + images
    /**
     * Loads the deck, its DiXes, their roll faces and skills from the server, caching each JSON
     * and image under the app's folders; puts "result" ("ok" or "ko") and, on a failure,
     * "network_failure" in the map onPostExecute reads.
     */
    private class NetworkCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public NetworkCallTask(Context c) {
            mContext = c;
        }

            @Override
            protected HashMap doInBackground(Void... voids) {
                final HashMap mapResult = new HashMap();
                String[] sDixes = new String[6];
                Hashtable<String, String> headers;

                try {
                    headers = new Hashtable<>();
                    // The result starts as "ok", and every failing step below overwrites it with
                    // "ko".
                    mapResult.put("result", "ok");

                    //token
                    try {
                        // A reconnect is attempted only when the session is marked connected but
                        // has no account. The check that follows decides whether a token is really
                        // available.
                        if (!isCancelled() && DataHolder.connected && DataHolder.account==null) {
                            // relance la connexion pour resynchronisation du token
                            reconnect();
                        }
                    } catch (Exception e) {
                        mapResult.put("network_failure", e.getMessage());
                        mapResult.put("result", "ko");
                    }
                    // Without an account there is no token for the headers, so the task stops
                    // here. A cancelled task stops here too.
                    if (isCancelled() || !DataHolder.connected || DataHolder.account == null) {
                        // pas de token : on abandonne
                        mapResult.put("result", "ko");
                        return mapResult;
                    }
                    headers.put("jwt-token", DataHolder.account.getIdToken()) ;
                } catch (Exception e) {
                    e.printStackTrace();
                    mapResult.put("result", "ko");
                    return mapResult;
                }

                try {
                    Log.d("GameOnCard", "deckname : " + deckname);
                    // The two starter decks are fetched by fixed family ids without the token
                    // header. Every other deck name goes through the authenticated /get-deck call.
                    if (deckname.equals("000start_wakan") || deckname.equals("000start_hortus")) {
                        Log.d("GameOnCard", "dans les starter");
                        String idLegende;
                        if (deckname.equals("000start_wakan")){
                            idLegende="1000001";
                        }else{
                            idLegende="1000002";
                        }
                        // Starter dixes are addressed by position 1 to 6 in the URI but stored at
                        // index 0 to 5.
                        for (int i=1; i<=6; i++) {
                            try {
                                String uriCall = "/starter-dixe?family="+idLegende+"&id="+i+"&locale="+DataHolder.locale;
                                jDixe[i-1] = getJSONObjectFromURI(uriCall);
                                // "identifiant" is read before "result" is checked. A response
                                // without it throws here, and the catch stops the loop for all
                                // remaining dixes.
                                sDixes[i-1] = jDixe[i-1].getString("identifiant");
                                // Starter dixe files are named from the family id and a 0-based
                                // index, e.g. "1000001-0" to "1000001-5".
                                fDixe[i - 1] = new File(directory3, idLegende+"-"+(i - 1));
                                boolean boolChangeFile = false;
                                if ((jDixe[i - 1] != null) && (jDixe[i - 1].getString("result").equals("ok"))) {
                                    Log.d("GameOnCard", "save file : json ok");
                                    if ((fDixe[i - 1] != null) && (fDixe[i - 1].exists())) {
                                        Log.d("GameOnCard", "fDeck not null");
                                        BufferedReader br = new BufferedReader(new FileReader(fDixe[i - 1]));
                                        String oldjson = br.readLine();
                                        br.close();
                                        // JSONObject.toString() escapes newlines, so the cache
                                        // file holds one line and readLine() reads it whole. The
                                        // file is rewritten only when that line differs from the
                                        // fresh JSON.
                                        if (!jDixe[i - 1].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        Log.d("GameOnCard", "save file !");
                                        FileWriter writerDeck = new FileWriter(fDixe[i - 1]);
                                        writerDeck.write(jDixe[i - 1].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                // on arrête au premier échec
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }
                        // This loop reads the ids collected by the loop above. If that loop
                        // stopped early, the entries after the stop are still null when they are
                        // used here.
                        for (int i = 1; i<=6; i++)  {
                            try {
                                String uriCall = "/starter-rolldixe-id?id="+sDixes[i-1]+"&locale="+DataHolder.locale;
                                jRollDixe[i-1] = getJSONObjectFromURI(uriCall);
                                // Starter roll-dixe files are named by "identifiant", the same
                                // value that was sent in the URI.
                                fRollDixe[i - 1] = new File(directory4, sDixes[i-1]);
                                boolean boolChangeFile = false;
                                if ((jRollDixe[i - 1] != null) && (jRollDixe[i - 1].getString("result").equals("ok"))) {
                                    if ((fRollDixe[i - 1] != null) && (fRollDixe[i - 1].exists())) {
                                        BufferedReader br = new BufferedReader(new FileReader(fRollDixe[i - 1]));
                                        String oldjson = br.readLine();
                                        br.close();
                                        if (!jRollDixe[i - 1].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        FileWriter writerDeck = new FileWriter(fRollDixe[i - 1]);
                                        writerDeck.write(jRollDixe[i - 1].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }
                    }else {       // PAS DE STARTER
                        // This is the only URI that URL-encodes its value, because deckname is
                        // free text. Only this call and the roll-dixe call below send the
                        // jwt-token header.
                        String uriCall = "/get-deck?id=4000009&deckname="+URLEncoder.encode(deckname, "UTF-8")+"&locale=" + DataHolder.locale;
                        jDeck = getJSONObjectFromURI(uriCall, headers);
                        Log.d("GameOnCard", "jDeck : " + jDeck.toString());
                        // A timed-out token is refreshed once, and the deck is requested once more
                        // with the new token. The second answer is not checked for a timeout
                        // again.
                        if (jDeck.optString("result").equals("token_timeout")) {
                            // token expiré : on redemande une connexion
                            simpleReconnect();
                            // retente l'appel du deck
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jDeck = getJSONObjectFromURI("/get-deck?id=4000009&deckname="+URLEncoder.encode(deckname, "UTF-8")+"&locale=" +DataHolder.locale, headers);
                        }

                        boolean boolChangeFile = false;
                        // The deck is cached only when "result" is "ok". dixesId is still read
                        // below even when the deck is not cached.
                        if ((jDeck != null) && (jDeck.getString("result").equals("ok"))) {
                            if ((fDeck != null) && (fDeck.exists())) {
                                BufferedReader br = new BufferedReader(new FileReader(fDeck));
                                String oldjson = br.readLine();
                                br.close();
                                if (!jDeck.toString().equals(oldjson))
                                    boolChangeFile = true;
                            } else {
                                boolChangeFile = true;
                            }
                            if (boolChangeFile) {
                                FileWriter writerDeck = new FileWriter(fDeck);
                                writerDeck.write(jDeck.toString());
                                writerDeck.flush();
                                writerDeck.close();
                            }
                        }


                        // dixesId must hold at least six comma-separated ids, e.g.
                        // "11,12,13,14,15,16". With fewer ids, sdixesId[i] throws inside the loop
                        // and the loop stops. A missing key throws here instead, outside the inner
                        // try, and the method returns "ko" at once.
                        String dixesId = jDeck.getString("dixesId");
                        String[] sdixesId = dixesId.split(",");

                        for (int i = 0; i <= 5; i++) {
                            try {
                                uriCall = "/dixe?id="+sdixesId[i]+"&locale="+DataHolder.locale;
                                jDixe[i] = getJSONObjectFromURI(uriCall);
                                sDixes[i] = jDixe[i].getString("identifiant");
                                // Outside the starter branch, dixe and roll-dixe cache files are
                                // named by the deck's dixesId entry, not by "identifiant".
                                fDixe[i] = new File(directory3, sdixesId[i]);
                                boolChangeFile = false;
                                if ((jDixe[i] != null) && (jDixe[i].getString("result").equals("ok"))) {
                                    if ((fDixe[i] != null) && (fDixe[i].exists())) {
                                        BufferedReader br = new BufferedReader(new FileReader(fDixe[i]));
                                        String oldjson = br.readLine();
                                        br.close();
                                        if (!jDixe[i].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        FileWriter writerDeck = new FileWriter(fDixe[i]);
                                        writerDeck.write(jDixe[i].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }


                        for (int i = 0; i <= 5; i++) {
                            try {
                                uriCall = "/rolldixe-id?id="+sdixesId[i]+"&locale="+DataHolder.locale;
                                jRollDixe[i] = getJSONObjectFromURI(uriCall, headers);
                                fRollDixe[i] = new File(directory4, sdixesId[i]);
                                boolChangeFile = false;
                                if ((jRollDixe[i] != null) && (jRollDixe[i].getString("result").equals("ok"))) {
                                    if ((fRollDixe[i] != null) && (fRollDixe[i].exists())) {
                                        BufferedReader br = new BufferedReader(new FileReader(fRollDixe[i]));
                                        String oldjson = br.readLine();
                                        br.close();
                                        if (!jRollDixe[i].toString().equals(oldjson))
                                            boolChangeFile = true;
                                    } else {
                                        boolChangeFile = true;
                                    }
                                    if (boolChangeFile) {
                                        FileWriter writerDeck = new FileWriter(fRollDixe[i]);
                                        writerDeck.write(jRollDixe[i].toString());
                                        writerDeck.flush();
                                        writerDeck.close();
                                    }
                                }
                            } catch (Exception e) {
                                mapResult.put("network_failure", e.getMessage());
                                mapResult.put("result", "ko");
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mapResult.put("network_failure", e.getMessage());
                    mapResult.put("result", "ko");
                    return mapResult;
                }

                // This loop runs even when an earlier loop set "ko", because inner failures only
                // break their own loop. A null sDixes entry goes into the URI as the text "null".
                for (int i = 0; i <= 5; i++) {
                    try {
                        //appel de la fiche personnage dixe personnalisé au deck
                        String uriCall = "/game-figure?id="+sDixes[i]+"&gameId=4000009&locale="+DataHolder.locale;
                        jSkill[i] = getJSONObjectFromURI(uriCall);
                        // Figure sheets from both branches share directory5 and are keyed by
                        // figure id, so one cached file can serve a dixe sheet and a random sheet
                        // for the same id.
                        fSkill[i] = new File(directory5, String.valueOf(sDixes[i]));
                        // save du code json en local (cache)
                        boolean boolChangeFile = false;
                        if ((jSkill[i] != null) && (jSkill[i].getString("result").equals("ok"))) {
                            if ((fSkill[i] != null) && (fSkill[i].exists())) {
                                BufferedReader br2 = new BufferedReader(new FileReader(fSkill[i]));
                                String oldjson2 = br2.readLine();
                                br2.close();
                                if (!jSkill[i].toString().equals(oldjson2))
                                    boolChangeFile = true;
                            } else {
                                boolChangeFile = true;
                            }
                            if (boolChangeFile) {
                                FileWriter writerSkill = new FileWriter(fSkill[i]);
                                writerSkill.write(jSkill[i].toString());
                                writerSkill.flush();
                                writerSkill.close();
                            }
                        }


                        // In random mode, iFigure must already hold six figure ids before this
                        // task runs, because each id selects the sheet that is fetched and cached.
                        if (bRandom) {
                            //appel de la fiche personnage tirée au hasard
                            uriCall = "/game-figure?id="+iFigure[i]+"&gameId=4000009&locale="+DataHolder.locale;
                            jRandomSkill[i] = getJSONObjectFromURI(uriCall);
                            fRandomSkill[i] = new File(directory5, String.valueOf(iFigure[i]));
                            // save du code json en local (cache)
                            boolChangeFile = false;
                            if ((jRandomSkill[i] != null) && (jRandomSkill[i].getString("result").equals("ok"))) {
                                if ((fRandomSkill[i] != null) && (fRandomSkill[i].exists())) {
                                    BufferedReader br = new BufferedReader(new FileReader(fRandomSkill[i]));
                                    String oldjson2 = br.readLine();
                                    br.close();
                                    if (!jRandomSkill[i].toString().equals(oldjson2))
                                        boolChangeFile = true;
                                } else {
                                    boolChangeFile = true;
                                }
                                if (boolChangeFile) {
                                    FileWriter writerSkill = new FileWriter(fRandomSkill[i]);
                                    writerSkill.write(jRandomSkill[i].toString());
                                    writerSkill.flush();
                                    writerSkill.close();
                                }
                            }
                        } else {
                            // Without random mode, the figure id is the dixe's own "identifiant",
                            // so that value must parse as an int. Otherwise Integer.valueOf throws
                            // and the loop stops.
                            iFigure[i] = Integer.valueOf(sDixes[i]);                                }

                    } catch (Exception e) {
                        mapResult.put("network_failure", e.getMessage());
                        mapResult.put("result", "ko");
                        break;
                    }
                }

                try {
                    // Image file names come from iFigure. If the loop above stopped before
                    // reaching some index, that entry keeps whatever value it held before.
                    for (int i = 0; i <= 5; i++) {
                        fFigureZoom[i] = new File(directoryZoom,String.valueOf(iFigure[i]));
                        Bitmap imageFigureZoom;
                        // A cached image is fetched again when its file is missing or when
                        // BitmapFactory.decodeFile returns null because the file does not decode
                        // as an image. This means a truncated PNG left by an interrupted earlier
                        // write gets replaced.
                        if (fFigureZoom[i]==null || !fFigureZoom[i].exists()
                                || BitmapFactory.decodeFile(fFigureZoom[i].toString())==null)   {
                            // The image source follows the same choice as iFigure: the random
                            // sheet in random mode, otherwise the dixe's own sheet. "perso_back"
                            // feeds the zoom view.
                            String dFigureZoomWeb = bRandom
                                    ? DataHolder.dixeIO + "/dixes-media/" + jRandomSkill[i].getString("perso_back")
                                    : DataHolder.dixeIO + "/dixes-media/" + jSkill[i].getString("perso_back");
                            InputStream isFigureZoomWeb = (InputStream) (new URL(dFigureZoomWeb)).getContent();
                            // decodeStream returns null when the content is not an image. compress
                            // then throws, and the catch below reports "ko".
                            try {
                                imageFigureZoom = BitmapFactory.decodeStream(isFigureZoomWeb);
                            } finally {
                                isFigureZoomWeb.close();
                            }
                            FileOutputStream stream = new FileOutputStream(fFigureZoom[i]);
                            try {
                                // Images are always stored as PNG. PNG is lossless, so the quality
                                // argument of 100 has no effect.
                                imageFigureZoom.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }

                    //------ visuel allégé
                    for (int i = 0; i <= 5; i++) {
                        fFigure[i] = new File(directorySkill,String.valueOf(iFigure[i]));
                        Bitmap imageFigure;
                        if (fFigure[i] == null || !fFigure[i].exists()
                                || BitmapFactory.decodeFile(fFigure[i].toString())==null) {
                            // "perso_skills" is the lighter skill visual. It is cached under
                            // directorySkill and keyed like the zoom image.
                            String dFigureWeb = bRandom
                                    ? DataHolder.dixeIO + "/dixes-media/" + jRandomSkill[i].getString("perso_skills")
                                    : DataHolder.dixeIO + "/dixes-media/" + jSkill[i].getString("perso_skills");
                            InputStream isFigure = (InputStream) (new URL(dFigureWeb)).getContent();
                            try {
                                imageFigure = BitmapFactory.decodeStream(isFigure);
                            } finally {
                                isFigure.close();
                            }
                            FileOutputStream stream = new FileOutputStream(fFigure[i]);
                            try {
                                imageFigure.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    mapResult.put("network_failure", e.getMessage());
                    mapResult.put("result", "ko");
                }
                return mapResult;
            }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread once background work ends, so it may touch views directly.
         */
        @Override
        protected void onPostExecute(HashMap res) {
            try {
                // A cancelled task touches no views and changes no flags.
                if (!isCancelled()) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    if (res.get("result").equals("ko")) {
                        Log.d("GameOnCardActivity", "network failure");
                        if (!loaded) {
                            // Default message; a network_failure value of "network" or "google"
                            // replaces it, and any other value keeps it.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (res.containsKey("network_failure")) {
                                if (res.get("network_failure").equals("network")) {
                                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                                }
                            }
                            if (res.containsKey("network_failure")) {
                                if (res.get("network_failure").equals("google")) {
                                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                                }
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(GameOnCardActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Leaving for history is the only way out of this
                                            // dialog, since nothing else on the page was loaded.
                                            goHistory(GameOnCardActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            //display disconnected image : on click, ask to reload
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(GameOnCardActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Reload restarts this activity with its own intent,
                                                    // so all fields start fresh.
                                                    finish();
                                                    startActivity(getIntent());
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                            // Set even on failure, so the page counts as settled while the icon
                            // offers a reload.
                            bGlobalLoaded = true;
                        }
                    } else {
                        Log.d("GameOnCardActivity", "network : loaded");
                        // loading finished
                        if (!bStartedWithoutLoad) {
                            bGlobalLoaded = true;
                            bGlobalUpdated = true;
                            ivChosed.setVisibility(View.VISIBLE);
                            tvChosed.setVisibility(View.VISIBLE);
                            ivChosed.setImageResource(R.drawable.bouton_vert);
                            // Runs only after the flags are set and the chosen indicator is
                            // visible.
                            chooseCards();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the handling above ends in a generic error dialog; if even that
                // dialog fails, the screen goes straight to history.
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(GameOnCardActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(GameOnCardActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    goHistory(GameOnCardActivity.this);
                }
            }
        }
    }

    /**
     * Fetches the player's roll state into jRollPlayer on the worker thread. onPostExecute reads
     * it on the UI thread to decide whether to offer the end-of-cards roll.
     */
    private class UpdateCardsCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public UpdateCardsCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected HashMap doInBackground(Void... urls) {
            GoogleSignInAccount account = DataHolder.account;
            HashMap responses = new HashMap<>();

            Hashtable<String, String> headers = new Hashtable<String, String>();

            try {
                // Starts as "ok"; any failure below overwrites it with "ko", and onPostExecute
                // acts only when it is not "ko".
                responses.put("result","ok");

                // When connected but without an account, sign in again first. A failure here only
                // marks "ko"; the account check below still runs and normally ends in "ko" too.
                try {
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    responses.put("network_failure", e.getMessage());
                    responses.put("result", "ko");
                }

                // The isCancelled checks let onPause/onStop cancel the task before any request is
                // sent.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    account = DataHolder.account;
                    headers.put("jwt-token", account.getIdToken());
                    try {

                        JSONObject json = getJSONObjectFromURI("/roll-player", headers);

                        // The result is stored in the field, not in the map. The map's "json"
                        // entry is always null.
                        jRollPlayer = json;
                        // expired token: reconnect and retry once with the new token
                        if (json.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");

                            // Only one retry. If the second response also reports a timeout, it is
                            // kept as is.
                            simpleReconnect();

                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            json = getJSONObjectFromURI("/roll-player",headers);
                            jRollPlayer = json;
                        }

                        responses.put("json", null);
                    } catch (Exception e) {
                        responses.put("network_failure", e.getMessage());
                        responses.put("result", "ko");
                    }
                } else {
                    responses.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responses;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Any exception here, such as a missing date key in jRollPlayer, is printed and the screen
         * is left unchanged.
         */
        protected void onPostExecute(HashMap responses) {
            try {
                if (!isCancelled()) {
                    pbGlobal.setVisibility(View.INVISIBLE);
                    if (!responses.get("result").equals("ko")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date d = new Date();

                        // Both values are compared as "yyyy-MM-dd" strings with today's local
                        // date. The end-cards button appears if either upgrade did not happen
                        // today.
                        if (!jRollPlayer.getString("last_upgrade").equals(sdf.format(d)) || !jRollPlayer.getString("last_app_upgrade").equals(sdf.format(d))) {
                            ivEndCards.setVisibility(View.VISIBLE);
                            tvEndCards.setVisibility(View.VISIBLE);
                            ivEndCards.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(GameOnCardActivity.this, GameInitRollActivity.class);
                                    intent.putExtra("gameId", "4000009");
                                    intent.putExtra("deck", deckname);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the end of an on-card game with the current mode settings. Nothing is done with the
     * response once it returns.
     */
    private class OnCardEndGameCallTask extends AsyncTask<Void, Void, HashMap> {
        private Context mContext;

        public OnCardEndGameCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected HashMap doInBackground(Void... urls) {
            HashMap responses = new HashMap<>();

            Hashtable<String, String> headers = new Hashtable<String, String>();

            try {
                responses.put("result","ok");

                try {
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    responses.put("network_failure", e.getMessage());
                    responses.put("result", "ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    GoogleSignInAccount account = DataHolder.account;
                    headers.put("jwt-token", account.getIdToken());
                    try {

                        // The query is built by plain concatenation. For example, bRandom=true,
                        // iDifficulty=2 and deckname "abc" give
                        // "/oncard-end?random=true&difficulty=2&deckname=abc".
                        JSONObject json = getJSONObjectFromURI(
                                "/oncard-end?random=" + bRandom +
                                "&difficulty=" + iDifficulty +
                                "&deckname=" + deckname,
                                headers);
                        // expired token: reconnect and retry once with the new token
                        if (json.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");

                            simpleReconnect();

                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            json = getJSONObjectFromURI("/oncard-end?random=" + bRandom +
                                            "&difficulty=" + iDifficulty +
                                            "&deckname=" + deckname,
                                    headers);
                        }

                        responses.put("json", json);
                    } catch (Exception e) {
                        responses.put("network_failure", e.getMessage());
                        responses.put("result", "ko");
                    }
                } else {
                    responses.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responses;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(HashMap responses) {
        }
    }

    /**
     * Expects options[0] to hold "imageView", "perso_skills" (path under /dixes-media/) and
     * "fFigure" (file to write). It downloads the image, saves a PNG copy to that file and shows
     * it.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context c) {
            mContext = c;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... options) {
            Hashtable results = new Hashtable<>();

            Hashtable option = options[0];

            try {
                ImageView imageView = (ImageView) option.get("imageView");
                String perso_skills = (String) option.get("perso_skills");
                File fFigure = (File) option.get("fFigure");

                // Stored before the download so onPostExecute can still find the view when the
                // download fails.
                results.put("imageView", imageView);

                try {
                    String sURL = DataHolder.dixeIO + "/dixes-media/" + perso_skills;

                    URL url = new URL(sURL);
                    Bitmap img = BitmapFactory.decodeStream((InputStream) url.getContent());

                    FileOutputStream out = new FileOutputStream(fFigure);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    img.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    results.put("img", img);

                } catch (Exception e) {
                    e.printStackTrace();
                    results.put("network_failure", e.getMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(Hashtable results) {
            try {
                ImageView imageView = (ImageView) results.get("imageView");
                // When the download failed, "img" is absent and null is set, which clears the
                // view's image.
                imageView.setImageBitmap((Bitmap) results.get("img"));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Cancels both tasks (interrupting their threads) and the timer, so no callbacks touch views
     * after the activity is destroyed. They are started once, so they go on while the screen is
     * away (Home, a call) and the game's time keeps running.
     */
    @Override
    protected void onDestroy() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }

        if (updateCall != null) {
            updateCall.cancel(true);
        }
        if (cT != null) {
            cT.cancel();
        }

        super.onDestroy();
    }

    //==================================================================
}
