package games.dixes;

import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    /**
     * Must share its unit with lPause, since the 15000 added there is also divided by this.
     */
    private long lTotalTime = 600000;
    private int iNbPowers, iCard;
    // card data
    private JSONObject[] jRollDixe;
    private int[] iDixesFaces, iCardCombi, iFigure;
    // dixe management
    private ImageView[] curDixe, ivMiniJoker, ivEffectDixe;
    private boolean[] bFinalizeCards;
    // symb management
    private HashMap<Integer, Boolean> hmbSymb;
    private int iNbNext = 3;
    private boolean b3000021, b3000019, bCur3000021;
    private TextView tvNext;
    // logic
    private boolean bSolo, bZoom, bSoloPlay;
    private int curSoloCard;
    // jauge
    private TimerLiquidJauge tjJauge;
    private long lPause = 0;
    private ImageView ivErrorJauge;
    // symb LoadedCards
    private int[] iSymbLoadedCards;
    private int iSelectType;
    // joker
    private int[] iJokerCards;
    private TextView tvJokerCard;
    private AppCompatTextView[] tvJokerCards;
    private ImageView[] curFigureDixe;
    private int[] iDixesUsage;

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
}
