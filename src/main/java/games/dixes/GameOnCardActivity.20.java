package games.dixes;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Game screen for six dixes and six cards. Each card holds three combinations of 3, 4 and 5 symbol
 * slots, completed in that order.
 */
public class GameOnCardActivity extends ParentActivity {

    private AppCompatTextView tvMessage;
    /**
     * Milliseconds for the first shrink of each message; a 500 ms hold follows it.
     */
    private int duration = 1500;
    /**
     * The game is won when exactly this many cards remain unfinished.
     */
    private int iNbFinishCard = 1;
    private int[] iFigure; // Store the figure for the 6 dixes
    private int iSelectType; // 101 to 135 for card 0 - 601 to 635 for card 5
    private JSONObject[] jRollDixe; // Store the roll for the 6 dixes
    private boolean bSolo; // Play in solo mode
    private int curSoloCard; // Card used in solo
    private int possibleSoloCard;
    /**
     * True once a card's last combination is complete; indexed by card 0 to 5.
     */
    private boolean[] bFinalizeCards;
    private ImageView[] ivCardsSymb;
    private ImageView[] ivCardsBorder;
    /**
     * Completed combinations per card, from 0 to 3.
     */
    private int[] iCardCombi;
    private boolean bGameFinished;
    private boolean bFirstRoll;
    private boolean b3000108 = false;
    private CountDownTimer cT;
    private int iCard;
    /**
     * Slot views for all cards, keyed like hmbSymb.
     */
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    /**
     * Slot views keyed 10 times the combination plus the slot, with no card offset, e.g. 23.
     */
    private HashMap<Integer, ImageView> hmivCardSymbs;
    /**
     * Jokers per card, added to every slot count and reset to 0 when a combination completes.
     */
    private int[] iJokerCards;
    private ImageView[] ivMiniFigure;
    private ImageView[] ivMiniJoker;
    /**
     * Loaded symbol, indexed like the dixes; -1 means none is loaded.
     */
    private int[] iSymbLoadedCards;
    private boolean bCanPlay;
    /**
     * Usage code per dixe; 0 means the dixe is free.
     */
    private int[] iDixesUsage;
    private ImageView ivNext;
    private TextView tvNext;
    private ImageView ivAction;
    private TextView tvAction;
    /**
     * True once a slot is marked. Keys are 100 times (card + 1), plus 10 times the combination,
     * plus the slot, e.g. 334 for card 2, combination 3, slot 4.
     */
    private HashMap<Integer, Boolean> hmbSymb;
    private ImageView[] curDixe;
    private ImageView[] curFigureDixe;
    private boolean bGameWon;
    private TextView tvCardEffect;
    private int iDifficulty;
    private int iNbTurns;
    private int iHelp;
    private  boolean bHelp400 = false;
    private  boolean bHelp420 = false;
    private  boolean bHelp541 = false;
    private int iHelpStep;
    private boolean bSoloPlay;
    private int iHelpStepSave;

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

}
