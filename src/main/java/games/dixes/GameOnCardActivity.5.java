package games.dixes;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Card screen of the dixes game. Six cards and six dixes share the indexes 0..5 in the parallel
 * arrays below.
 */
public class GameOnCardActivity extends ParentActivity {

    private ConstraintLayout rootContainer;

    /**
     * 0 when idle. It holds 3000108 while a card is being chosen, a figure id while symbols load,
     * or a card code (card + 1) * 100 + 1 or + 3 during validation.
     */
    private int iSelectType;

    ////////////////////////////////////////////
    // Powers handling
    ////////////////////////////////////////////

    private JSONObject[] jDixe;

    private int[] iFigure;
    /**
     * Per index: 0 when free, otherwise a power id or a card code such as 101 for card 0.
     */
    private int[] iDixesUsage;

    // cards finalized, false if card can be swapped
    private boolean[] bFinalizeCards;

    private boolean bZoom;

    ////////////////////////////////////////////
    // Solo card handling
    ////////////////////////////////////////////

    // Do we play soloist
    private boolean bSolo;

    // Current soloist card
    private int curSoloCard;

    private ImageView[] ivEffectDixe;

    // help steps already shown for powers
    private boolean bHelp601 = false, bHelp621 = false, bHelp631 = false;

    ////////////////////////////////////////////
    // Cards matrix
    ////////////////////////////////////////////

    private ImageView[] ivCards;
    private ImageView[] ivSwapCards;

    private ImageView[] curDixe;
    private ImageView[] curFigureDixe;

    private ImageView[] ivCardsSymb;
    // symbols of the cards
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    // symbols of the reference card
    private HashMap<Integer, ImageView> hmivCardSymbs;
    // borders on cards
    private ImageView[] ivCardsBorder;
    private int[] iDixesFaces;
    // mini jokers
    private ImageView[] ivMiniJoker;

    ////////////////////////////////////////////
    // Reference card handling
    ////////////////////////////////////////////

    private int iCard;
    private ImageView ivCardBorder;
    private TextView tvJokerCard;

    private ImageView[] ivMiniFigure;

    ////////////////////////////////////////////
    // Card utilities handling
    ////////////////////////////////////////////

    // signals to handle current power
    private boolean bChooseActiveCard;
    private boolean b3000113;
    private boolean b3000118;
    private boolean b3000119;
    private boolean b3000007;
    private boolean b3000019;
    private ImageView ivNext;
    private ImageView ivAction;
    private TextView tvNext;
    private TextView tvAction;
    private boolean bGameFinished;
    // reroll all dixes
    private boolean bRoll;
    private boolean bSoloPlay;
    // for power 0021
    private boolean bCur3000021;

    ////////////////////////////////////////////
    // Card joker handling
    ////////////////////////////////////////////

    private int iJokerCards[];
    private AppCompatTextView[] tvJokerCards;
    /**
     * Counted each time a power is played or ended.
     */
    private int iNbPowers;
    /**
     * Step of 3000006: 0 not started, 1 first turn done, 2 second turn done and ready to end.
     */
    private int i3000006;

    ////////////////////////////////////////////
    // Chosen card, symbols to be loaded
    ////////////////////////////////////////////

    private ImageView ivMask;
    /**
     * Keys (card + 1) * 100 + row * 10 + column, true when the symbol is held.
     */
    private HashMap<Integer, Boolean> hmbSymb;
    private boolean b3000018, b3000005, b3000002, b3000016, b3000012, b3000109;
    /**
     * -1 when no symbol is loaded on the card.
     */
    private int[] iSymbLoadedCards;
    private boolean b3000104, b3000120, b3000110;

    ////////////////////////////////////////////
    // Chose card when power 3000018 is played
    ////////////////////////////////////////////

    private ImageView ivMask3;
    private ImageView[] ivChooseCards, ivChooseCardsBorder;

    ////////////////////////////////////////////
    // Game settings
    ////////////////////////////////////////////

    private int iDifficulty;
    /**
     * Help steps only change when this is 1.
     */
    private int iHelp;
    // current help state
    private int iHelpStep;
    /**
     * Step to return to after a one-off help step.
     */
    private int iHelpStepSave;
    private boolean bWithDixes;
    /**
     * 0, 1 or 2 select the row of 3, 4 or 5 symbols that completes the card.
     */
    private int[] iCardCombi;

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

}
