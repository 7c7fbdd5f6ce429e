package games.dixes;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {
    private ImageView ivSwapCard, ivJokerCard, ivCardEvent;
    private TextView tvJokerCard, tvCardEvent, tvCardlvl, tvCardEffect;
    private TextView tvNext, tvAction;
    private AppCompatTextView[] tvJokerCards;
    private ImageView[] curDixe, curFigureDixe, ivEffectDixe, ivMiniFigure, ivMiniJoker, ivCardsBorder, ivMiniSymb;
    private ImageView ivNext, ivAction;
    private ImageView[] ivSoloHardNotAvailable;
    private ImageView[] ivCardsSymb;
    private ImageView ivCard;
    private ImageView ivCardBorder;
    private ImageView ivMaskCard;
    private ImageView ivMask;
    private ImageView ivCardSymb;
    private ImageView ivCardStep1, ivCardStep2, ivCardStep3;
    private ImageView ivResetCard;
    private HashMap<Integer, ImageView> hmivCardSymbs;
    private int[] iDixesFaces, iDixesUsage, iCardCombi, iFigure, iJokerCards, iSymbLoadedCards;
    private HashMap<Integer, Boolean> hmbSymb;
    private Integer icurSymb, icurFigure;
    private boolean bRoll, bFirstRoll, bJokerThrowUsed, bZoom, bWithDixes;
    private boolean[] bFinalizeCards;
    private boolean b3000110, b3000118, b3000119;
    private boolean bSolo, bSoloPlay, bSoloHard;
    private int curSoloCard, possibleSoloCard, iDifficulty;
    private JSONObject[] jRollDixe, jDixe;
    private int iSelectType;
    private int iCard;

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
}
