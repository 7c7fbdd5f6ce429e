package games.dixes;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {
    private ConstraintLayout rootContainer;
    private JSONObject[] jDixe;
    private int[] iFigure;
    private JSONObject[] jRollDixe;
    private int[] iDixesUsage;
    private int iSelectType;
    private boolean[] bFinalizeCards;
    private boolean bZoom;
    private int curSoloCard;
    private ImageView[] ivEffectDixe;
    private boolean bHelp115;
    private ImageView[] ivCards;
    private ImageView[] ivSwapCards;
    private ImageView[] curDixe;
    private ImageView[] curFigureDixe;
    private ImageView[] ivCardsBorder;
    private HashMap<Integer, Boolean> hmbSymb;
    private int[] iSymbLoadedCards;
    private ImageView[] ivCardsSymb;
    private int[] iDixesFaces;
    private int[] iCardCombi;
    private int iCard;
    private ImageView ivCardBorder;
    private ImageView[] ivMiniJoker;
    private boolean bChooseActiveCard;
    private boolean b3000113;
    private boolean bCur3000021;
    private boolean b3000110;
    private boolean b3000016;
    private boolean b3000002;
    private boolean b3000108;
    private boolean b3000109;
    private boolean b3000007;
    private boolean b3000019;
    private boolean b3000104;
    private boolean b3000012;
    private boolean bCur3000016;
    private boolean bCur3000002;
    private ImageView ivMask3;
    private ImageView[] ivChooseCards;
    private ImageView[] ivChooseCardsBorder;
    private int iHelp;
    private int iHelpStep;
    private int iHelpStepSave;
    private boolean bWithDixes;
    private int iNbPowers;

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
                    // the power applies to one placement only.
                    b3000104 = false;
                    b3000109 = false;
                    b3000113 = false;
                    b3000007 = false;
                    b3000019 = false;
                    bCur3000021 = false;
                    bChooseActiveCard = false;
                    if (b3000019) {
                        do3000019(iCardsFound);
                    } else if (bCur3000021) {
                        do3000021(iCardsFound);
                    } else {
                        addDixe(iCurDixe);
                    }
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
}
