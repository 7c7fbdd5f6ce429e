package games.dixes;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    private int iCard;
    private boolean bShowSymbs;
    private boolean b3000108;

    private int[] iFigure;
    private JSONObject[] jRollDixe;

    private int iSelectType;

    private boolean bWithDixes;

    private boolean[] bFinalizeCards;

    private boolean bEasy;

    /**
     * One entry per dixe: 0 means free, a card-prefixed code (x01..x35) means it is held by that
     * card's element, and a 3000xxx value means it is loaded with an effect.
     */
    private int[] iDixesUsage;
    private ImageView[] ivEffectDixe;
    private ImageView[] curDixe;
    private HashMap<Integer, Boolean> hmbSymb;
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    /**
     * Single-card view widgets, keyed by figure × 10 + symbol without the card prefix. They are
     * only updated when iCard is not -1.
     */
    private HashMap<Integer, ImageView> hmivCardSymbs;
    private boolean bSwap;
    private boolean[] bSwaps;

    private int[] iJokerCards;
    private AppCompatTextView[] tvJokerCards;
    private TextView tvJokerCard;

    private int[] iCardsSteps;
    private int[] iCardsCurStep;
    private ImageView[] ivCardsStep1;
    private ImageView[] ivCardsStep2;
    private ImageView[] ivCardsStep3;
    private ImageView ivCardStep1;
    private ImageView ivCardStep2;
    private ImageView ivCardStep3;

    private ImageView[] ivCardsEvent;
    private ImageView ivCardEvent;
    private TextView tvCardEvent;
    private AppCompatTextView[] tvCardsEvent;

    private ImageView[] ivCardsSymb;
    private ImageView ivCardSymb;
    private int[] iSymbLoadedCards;

    private ConstraintLayout rootContainer;
    private float[][] fHeightSymboles;

    private ImageView[] ivMiniJoker;

    private int[] iCardCombi;

    private Integer icurSymb;
    private Integer icurFigure;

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

}
