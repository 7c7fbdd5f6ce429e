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
 * <h2>GameOnCardActivity.class</h2>
 * <p>
 * Game screen
 */

public class GameOnCardActivity extends ParentActivity {

    // classes&types declaration
    private CountDownTimer cT;
    private AppCompatTextView tvMessage;
    /**
     * Milliseconds for the first shrink of each message, before the 500 ms hold.
     */
    private int duration = 1500;
    /**
     * Number of cards still open at which the game counts as won.
     */
    private int iNbFinishCard = 1;
    private int[] iFigure;
    private JSONObject[] jRollDixe;
    /**
     * One entry per dixe, indexes 0..5; 0 means free.
     */
    private int[] iDixesUsage;
    private int possibleSoloCard;
    private boolean[] bFinalizeCards;
    private boolean bSolo;
    private int curSoloCard;
    private boolean bHelp420;
    private boolean bHelp541;
    private boolean bGameWon;
    private ImageView[] curDixe; // current dixes displayed
    private ImageView[] curFigureDixe; // icon for each dixe when we can select it
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    private HashMap<Integer, ImageView> hmivCardSymbs;
    private ImageView[] ivCardsBorder;
    private int[] iJokerCards;
    /**
     * Found flag per symbol key, (card + 1) * 100 + combination * 10 + position; for example, 123
     * is card 0, second combination, third symbol.
     */
    private HashMap<Integer, Boolean> hmbSymb;
    /**
     * -1 means no symbol is loaded at that index.
     */
    private int[] iSymbLoadedCards; // for loaded cards
    private ImageView[] ivCardsSymb;
    private int[] iCardCombi;
    private int iCard;
    private ImageView[] ivMiniFigure;
    private ImageView[] ivMiniJoker;
    private ImageView ivNext;
    private ImageView ivAction;
    private TextView tvNext;
    private TextView tvAction;
    private boolean bGameFinished;
    private boolean bSoloPlay;
    private boolean bFirstRoll;
    private boolean b3000108;
    private boolean bCanPlay;
    private int iDifficulty;
    private int iHelp;
    private int iHelpStep;
    private int iHelpStepSave;
    private int iNbTurns; // number of turns
    private TextView tvCardEffect;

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
}
