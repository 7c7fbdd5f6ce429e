package games.dixes;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity for the on-card game: six cards (indexes 0 to 5), each with a figure, a dixe, event
 * step dots and up to three rows of symbols, plus one zoomed copy of a card. loadDeck sets up
 * every view and listener.
 */
public class GameOnCardActivity extends ParentActivity {

	// *********************************************
    // game's vars & types
    // *********************************************
	private Integer icurCard;
	private Integer icurFigure;
	private Integer icurSymb;

    // board
	private ConstraintLayout rootContainer;
    /**
     * Total game time in milliseconds: 10 * 60 * 1000 = 600000, which is 10 minutes. Each penalty
     * adds a twentieth of it to lMalus, so 30000 ms, or 30 seconds.
     */
    private long lTotalTime = 10 * 60 * 1000;
    /**
     * Number of free skips with ivNext. Each press lowers it by one until it reaches 0. After that
     * every skip costs a timer penalty unless iDifficulty is 0.
     */
    private int iNbNext = 3;
    private int size;

    // talisman
    private JSONObject[] jDixe;
    private JSONObject[] jSkill;
    private JSONObject[] jRandomSkill;
    private int[] iFigure;

    // roll
    private JSONObject[] jRollDixe;

    // store figures in memory
    private HashMap<String, Bitmap> hmFigures;
    private int[] iCardsSteps;
    private int[] iCardsCurStep;
    /**
     * 0 means the card's dixe is free. Any other value is a usage code: (card index + 1) * 100 + 2
     * from the step dots, a select type, or a figure id such as 3000003.
     */
    private int[] iDixesUsage;
    private ImageView[] ivSoloHardNotAvailable;
    private boolean[] bDixesUsable;
    private boolean[] bSymbsUsable;
    File[] fFigure;
    private float[][] fHeightSymboles;
    /**
     * 0 means no selection is pending. (card index + 1) * 100 + 2, for example 302, is set by the
     * step dots. Figure ids 3000003 and 3000008 open the symbol wheel for the card holding that
     * figure.
     */
    private int iSelectType;
    private int possibleSoloCard;
    private boolean[] bFinalizeCards;
    private boolean bEasy;
	private boolean bJokerThrowUsed;
    private boolean bRandom;
    private boolean bSolo;
    private int curSoloCard;
    private ImageView[] ivEffectDixe;
    private boolean bHelp501, bHelp521, bHelp641;

	// *********************************************
    // activity's vars
    // *********************************************
    private ImageView[] ivCards;
    private ImageView[][] ivCardsSymbs;
    private ImageView[] ivSwapCards;
    private ImageView[] curDixe;
    private ImageView[] curEmptyDixe;
    private ImageView[] curFigureDixe;
    /**
     * Keyed card * 100 + figure * 10 + symbol. Card runs 1 to 6, figure 1 to 3, and figure f holds
     * f + 2 symbols. For example, 423 is card 4, figure 2, symbol 3. hmivCardSymbs below uses
     * figure * 10 + symbol for the zoomed card.
     */
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    private HashMap<Integer, ImageView> hmivCardSymbs;
    private ImageView[] ivCardsBorder;
    private ImageView[] ivJokerCards;
    private ImageView ivMask;
    private ImageView ivMask2;
    private int[] iJokerCards;
    /**
     * Uses the same card * 100 + figure * 10 + symbol keys as hmivCardsSymbs. The relock check in
     * the fail branch unboxes these values, so every key it reads must be present.
     */
    private HashMap<Integer, Boolean> hmbSymb;
    private AppCompatTextView[] tvCardslvl;
    private AppCompatTextView[] tvJokerCards;
    private ImageView[] ivCardsEvent;
    private AppCompatTextView[] tvCardsEvent;
    private AppCompatTextView[] tvCardsEffect;
    private ImageView[] ivCardsStep1;
    private ImageView[] ivCardsStep2;
    private ImageView[] ivCardsStep3;
    private ImageView[] ivCardsFamily;
    private ImageView[] ivResetCards;
    private ImageView[] ivSymbs;
    /**
     * -1 means no symbol is loaded on the card. Otherwise it holds the 1-based symbol index read
     * from jDixe "symbN", so DataHolder.symboles is indexed with value - 1.
     */
    private int[] iSymbLoadedCards;
    private ImageView[] ivCardsSymb;
    private long lMalus;
    private boolean[] bSwaps;
    private int[] iDixesFaces;
    private boolean bSwap;
    private int[] iCardCombi;

    // zoomed card
    private int iCard;
    private ImageView ivCard;
    private ImageView ivResetCard;
    private TextView tvCardlvl;
    private ImageView ivCardEvent;
    private TextView tvCardEvent;
    private ImageView ivCardStep1;
    private ImageView ivCardStep2;
    private ImageView ivCardStep3;
    private ImageView ivJokerCard;
    private TextView tvJokerCard;
    private ImageView ivSwapCard;
    private ImageView ivCardSymb;
    private ImageView[] ivMiniFigure;
    private ImageView[] ivMiniJoker;
    private ImageView[] ivMiniSymb;
    private ImageView ivShowSymbs;
    private boolean bShowSymbs;

    // talisman
    private ImageView ivChosed;
    private TextView tvChosed;

    /**
     * Pixel positions of the six dixes, as [dixe][0] = x and [dixe][1] = y. They are filled from
     * the root height only when bWithDixes is false.
     */
    private int[][] iPlace;
    private float factor;
    private ImageView ivNext;
    private ImageView ivAction;
    private TextView tvNext;
    private TextView tvAction;
    private boolean bGameStarted;
    private boolean bGameFinished;
    private boolean bRoll;
    private boolean bSoloPlay, bFirstRoll;
    /**
     * b3000005, b3000110 and b3000012 are cleared on every roll and every skip. b3000021 is
     * cleared at the end of each roll animation and of each turn.
     */
    private boolean b3000021, b3000018, b3000110, b3000016, b3000005, b3000118, b3000012;
    private TextView tvChooseStart;
    private TimerLiquidJauge tjJauge;
    private ImageView ivBaseJauge;
    private boolean bCanPlay;
    private boolean bFail;
    private boolean bNext;
    private int iDifficulty;

    // help
    private int iHelp, iHelpStep, iHelpStepSave;
    private boolean bWithDixes;

    // stats
    private int iNbTurns, iNbFails, iNbRolls;

	private TextView tvCardEffect;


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
}
