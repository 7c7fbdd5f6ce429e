package games.dixes;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * Game screen with six cards, each holding symbol slots, step markers, an event text and a joker
 * count, plus dice whose roll is played as a chain of view animations. Each step starts from the
 * end action of the step before it.
 */
public class GameOnCardActivity extends ParentActivity {

    private ImageView[] curDixe;
    private ImageView[] curFigureDixe;
    private ImageView[] curEmptyDixe;
    /**
     * Completed frame cycles per die; the roll ends at 3.
     */
    private int[] curTurn;
    private int[] iCardsSteps;
    private boolean[] bTurnDixe;
    private ImageView[] ivCardsSymb;
    private AppCompatTextView[] tvCardsEvent;
    private ImageView[] ivCardsStep1;
    private ImageView[] ivCardsStep2;
    private ImageView[] ivCardsStep3;
    private ImageView[] ivCardsEvent;
    private JSONObject[] jRollDixe;
    private int[] iDixesFaces;
    /**
     * Keyed by card*100+figure*10+symbol, with cards counted from 1.
     */
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    private int[] iDixesUsage;
    private Integer icurFigure;
    private Integer icurSymb;
    private Integer icurCard;
    /**
     * -1 when no symbol is loaded for that card.
     */
    private int[] iSymbLoadedCards;
    private ImageView ivAction;
    private TextView tvAction;
    private boolean b3000021;
    private int iCard;
    private ImageView ivCardEvent;
    private TextView tvCardEvent;
    private ImageView ivCardStep1;
    private ImageView ivCardStep2;
    private ImageView ivCardStep3;
    private ImageView ivCardSymb;
    private boolean b3000016;
    private boolean bFinalizeCards[];
    private ImageView ivNext;
    private TextView tvNext;
    private ImageView[] ivJokerCards;
    private AppCompatTextView[] tvJokerCards;
    private int[] iJokerCards;
    private boolean bEasy;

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


    private boolean bCur3000016;
    private boolean bCur3000002;
    private Runnable[] endAction6;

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

    void flashSymb( final int iSymbId, final ImageView ivSymb ) {

        Log.d("GameOnCard", "flashSymb");

        final Runnable endFinish = new Runnable() {
            @Override
            public void run() {

                // Any exception, including a missing "eventTxt" key, is only printed. Views
                // changed before it stay changed, and the rest are skipped.
                try {

                    ivCardsSymb[iSymbId].setVisibility(View.INVISIBLE);
                    tvCardsEvent[iSymbId].setText(jRollDixe[iSymbId].getString("eventTxt"));
                    tvCardsEvent[iSymbId].setBackgroundResource(R.drawable.border_no);
                    ivCardsStep1[iSymbId].setImageResource(R.drawable.rond_rouge_2);
                    ivCardsStep2[iSymbId].setImageResource(R.drawable.rond_rouge_2);
                    ivCardsStep3[iSymbId].setImageResource(R.drawable.rond_rouge_2);
                    // Same marker rule as when unhiding: step 0 shows one marker, step 2 shows all
                    // three.
                    if (iCardsSteps[iSymbId] >= 0) {
                        ivCardsStep1[iSymbId].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iSymbId] >= 1) {
                        ivCardsStep2[iSymbId].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iSymbId] == 2) {
                        ivCardsStep3[iSymbId].setVisibility(View.VISIBLE);
                    }
                    ivCardsEvent[iSymbId].setVisibility(View.VISIBLE);

                    // The single-card views repeat the same update only when iCard is not -1.
                    if (iCard!=-1) {
                        ivCardSymb.setVisibility(View.INVISIBLE);
                        tvCardEvent.setText(jRollDixe[iSymbId].getString("eventTxt"));
                        tvCardEvent.setBackgroundResource(R.drawable.border_no);
                        ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                        ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                        ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                        if (iCardsSteps[iSymbId] >= 0) {
                            ivCardStep1.setVisibility(View.VISIBLE);
                        }
                        if (iCardsSteps[iSymbId] >= 1) {
                            ivCardStep2.setVisibility(View.VISIBLE);
                        }
                        if (iCardsSteps[iSymbId] == 2) {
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


    private boolean bCanPlay;

}
