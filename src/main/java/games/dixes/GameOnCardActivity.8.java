package games.dixes;

import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {
    private ConstraintLayout rootContainer;
    private int[] iFigure;
    private JSONObject[] jRollDixe;
    private int[] iDixesUsage;
    private ImageView[] ivSoloHardNotAvailable;
    private boolean[] bDixesUsable;
    private int size;
    File[] fFigure;
    private int iSelectType;
    private int possibleSoloCard;
    private boolean[] bFinalizeCards;
    private boolean bSoloHard;
    private boolean bJokerThrowUsed;
    private boolean bSolo;
    private boolean bZoom;
    private int curSoloCard;
    private boolean bHelp581;
    private ImageView[] ivCards;
    private ImageView[] curDixe;
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    private ImageView[] ivCardsBorder;
    private ImageView ivMask;
    private ImageView ivMask2;
    private int[] iJokerCards;
    private float factor;
    private HashMap<Integer, Boolean> hmbSymb;
    private AppCompatTextView[] tvJokerCards;
    private int[] iDixesFaces;
    private int[] iCardCombi;
    private ImageView[] ivAnimateCard;
    private ImageView[] ivAnimateSymb;
    private int iCard;
    private ImageView ivCard;
    private ImageView ivCardBorder;
    private TextView tvJokerCard;
    private ImageView[] ivAnimateMiniFigure;
    private ImageView[] ivMiniFigure;
    private boolean b3000021;
    private boolean b3000110;
    private boolean b3000118;
    private boolean b3000119;
    private int iDifficulty;
    private int iHelp;
    private int iHelpStep;
    private boolean bWithDixes;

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
}
