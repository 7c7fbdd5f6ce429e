package games.dixes;
import android.graphics.BitmapFactory;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    private ConstraintLayout rootContainer;
    private int size;
    private JSONObject[] jSkill;
    private JSONObject[] jRandomSkill;
    private int[] iFigure;
    private int[] iCardsSteps;
    private int[] iDixesUsage;
    File[] fFigure;
    private int iSelectType;
    private int possibleSoloCard;
    private boolean bEasy;
    private boolean bRandom;
    private boolean bSolo;
    private boolean bZoom;
    private int curSoloCard;
    private ImageView[] ivEffectDixe;
    private boolean bHelp561;
    private ImageView[] ivCards;
    private ImageView[][] ivCardsSymbs;
    private ImageView[] curDixe;
    private ImageView[] curFigureDixe;
    private ImageView[] ivCardsBorder;
    private ImageView[] ivJokerCards;
    private ImageView ivMask;
    private int[] iJokerCards;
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
    private ImageView[] ivCardsSymb;
    private boolean[] bSwaps;
    private boolean bSwap;
    private ImageView[] ivAnimateDixe;
    private int iCard;
    private ImageView ivCard;
    private TextView tvJokerCard;
    private ImageView[] ivMiniFigure;
    private ImageView[] ivMiniJoker;
    private float factor;
    private ImageView ivNext;
    private ImageView ivAction;
    private TextView tvNext;
    private TextView tvAction;
    private boolean bGameFinished;
    private boolean bRoll;
    private boolean bSoloPlay;
    private boolean bFirstRoll;
    private boolean b3000021;
    private boolean b3000110;
    private boolean b3000005;
    private boolean b3000119;
    private boolean b3000012;
    private boolean bNext;
    private int iDifficulty;
    private int iHelp;
    private int iHelpStep;
    private boolean bWithDixes;
    private int iNbTurns;
    private int iNbPowers;
    private TextView tvCardEffect;

    /**
     * Ends the turn once all six dice (indices 0 to 5) hold a nonzero usage code. With fewer,
     * nothing changes. The usage, mini-figure and mini-joker arrays must have at least six
     * entries.
     */
    void checkEndAction()
    {
        try
        {
            int iCount = 0;
            for (int i = 0; i <= 5; i++)
            {
                if (iDixesUsage[i] != 0)
                {
                    iCount++;
                }
            }
            if (iCount == 6)
            {
                DataHolder.gameOnCardPause = true;

                // Shrinks the next button to 1% over 400 ms, then hides it and restores alpha and
                // scale to 1, so it starts at normal size the next time it is shown.
                Runnable rNext = new Runnable() {
                    public void run() {
                        ivNext.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                tvNext.setVisibility(View.INVISIBLE);
                                ivNext.setVisibility(View.INVISIBLE);
                                // The text shrink was started separately and may still be running,
                                // so it is cancelled before its scale is reset.
                                tvNext.animate().cancel();
                                ivNext.setAlpha(1f);
                                tvNext.setAlpha(1f);
                                ivNext.setScaleX(1f);
                                ivNext.setScaleY(1f);
                                tvNext.setScaleX(1f);
                                tvNext.setScaleY(1f);
                            }
                        }).start();
                        tvNext.animate().setDuration(400).scaleX(0.01f).scaleY(0.01f).start();
                    }
                };

                // Half-opaque pulse up to 110% over 500 ms, then rNext runs, for about 900 ms of
                // animation in all.
                ivNext.setAlpha(0.5f);
                tvNext.setAlpha(0.5f);
                ivNext.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).withEndAction(rNext).start();
                tvNext.animate().setDuration(500).scaleX(1.1f).scaleY(1.1f).start();

                iNbTurns++;
                b3000005 = false;
                b3000110 = false;
                b3000012 = false;
                // Reads curSoloCard as an index, so this must run before curSoloCard is cleared to
                // -1 further down.
                ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre);
                tvAction.setText(DataHolder.res.getString(R.string.msg_button_roll));
                bRoll = true;
                bFirstRoll = true;
                // Without dixes, each still-unused die (code 0) shows its figure image while the
                // die image fades out over 200 ms.
                if (!bWithDixes) {
                    for (int i = 0; i <= 5; i++) {
                        if (iDixesUsage[i] == 0) {
                            curFigureDixe[i].setImageBitmap(createFigureDixe(i));
                            curFigureDixe[i].setVisibility(View.VISIBLE);
                            curFigureDixe[i].setAlpha(1f);
                            curDixe[i].animate().setDuration(200).alpha(0f).start();
                        }
                    }
                }
                flashButton(ivAction);
                ivAction.setImageResource(R.drawable.bouton_vert);
                bSoloPlay = false;
                curSoloCard = -1;
                possibleSoloCard = -1;
                // Per-turn effect state is cleared together with the solo selection, so the next
                // roll starts with no card or die chosen.
                clearLoadedTurnEffect();
                b3000021 = false;
                hideCard();
                for (int i = 0; i <= 5; i++) {
                    Log.d("GameOnCard", "clearAnimation 5");
                    ivMiniFigure[i].clearAnimation();
                    ivMiniFigure[i].setVisibility(View.INVISIBLE);
                    ivMiniJoker[i].setVisibility(View.INVISIBLE);
                }
                tvCardEffect.setVisibility(View.INVISIBLE);
                // Set only after every per-turn reset above has run.
                bNext = true;
                showHelp("msg_games_oncard_full");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles a tap on a die's loaded effect. Nothing happens once the game is finished.
     */
    void doLoadedDixe(int iDixe)
    {
        try
        {
            Log.d("GameOncard", "doClickEffect");
            if (!bGameFinished)
            {
                Log.d(
                        "GameOncard",
                        "ivEffectDixe[" + iDixe + "] - bFirstRoll : " + bFirstRoll + "; bRoll : " + bRoll
                                + "; bSoloPlay : " + bSoloPlay + "; iDixesUsage[iCurDixe] : " + iDixesUsage[iDixe]
                );
                // Outside solo, any code from 3000001 to 3000120 is unloaded: the die goes back to
                // 0 and its effect icons are hidden.
                if (!bSolo && iDixesUsage[iDixe] >= 3000001 && iDixesUsage[iDixe] <= 3000120) {
                    iDixesUsage[iDixe] = 0;
                    ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                    ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                    if (iDixesUsage[iDixe] == 3000105 || iDixesUsage[iDixe] == 3000009) {
                        if ((iSelectType >= 111 && iSelectType <= 135) || (iSelectType >= 211 && iSelectType <= 235) || (iSelectType >= 311 && iSelectType <= 335) || (iSelectType >= 411 && iSelectType <= 435) || (iSelectType >= 511 && iSelectType <= 535) || (iSelectType >= 611 && iSelectType <= 635)) {
                            iNbPowers++;
                            iDixesUsage[iDixe] = iSelectType;
                            ivMask.setVisibility(View.INVISIBLE);
                            resetUsable();
                            validateSymb();
                            resetLoadedSymbs();
                            validateCombi(iDixe);
                            iSelectType = 0;
                            showSymbs();
                        }
                    } else {
                        curDixe[iDixe].setAlpha(1f);
                    }
                } else if (bSolo && !bSoloPlay && iDifficulty == 3 && iDixesUsage[iDixe] == 3000119 && iSelectType == 0 || bWithDixes && !bSoloPlay && iDifficulty == 3 && iFigure[iDixe] == 3000119 && iSelectType == 0) {
                    b3000119 = false;
                    ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                    ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                    iDixesUsage[iDixe] = 0;
                    if (!bWithDixes) {
                        curDixe[iDixe].setAlpha(1f);
                    }
                } else if (bSolo && bSoloPlay && (iDixesUsage[iDixe] == 3000020 || iDixesUsage[iDixe] == 3000009 || iDixesUsage[iDixe] == 3000105) || bWithDixes && bSoloPlay && (iFigure[iDixe] == 3000020 || iFigure[iDixe] == 3000009 || iFigure[iDixe] == 3000105)) {
                    // With no card chosen yet, the tap is handled as an ordinary die click.
                    if (curSoloCard == -1) {
                        clickDixe(iDixe);
                    } else {
                        iNbPowers++;
                        if (!bWithDixes) {
                            curDixe[iDixe].setAlpha(0.5f);
                        }
                        ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                        ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                        ivMask.setVisibility(View.INVISIBLE);
                        animateDixe(iDixe);
                        // The card's joker count goes up by one. The zoomed label is updated only
                        // while a card is zoomed (iCard != -1).
                        iJokerCards[curSoloCard]++;
                        tvJokerCards[curSoloCard].setText(String.valueOf(iJokerCards[curSoloCard]));
                        if (iCard != -1) {
                            tvJokerCard.setText(String.valueOf(iJokerCards[curSoloCard]));
                        }
                        if (!bWithDixes) {
                            // Usage code built from the card index: (curSoloCard + 1) * 100 + 1,
                            // so card 0 gives 101 and card 2 gives 301.
                            iDixesUsage[iDixe] = ((curSoloCard + 1) * 100) + 1;
                        }
                        // iSelectType holds this code only for the validateCombi and
                        // resetLoadedSymbs calls, and is reset to 0 right after them.
                        iSelectType = ((curSoloCard + 1) * 100) + 1;
                        validateCombi(curSoloCard);
                        resetLoadedSymbs();
                        iSelectType = 0;
                        showSymbs();
                        if (!bWithDixes) {
                            flashDixe(iDixe);
                        }
                        resetUsable();
                        if (bSolo) {
                            switchSolo();
                        }
                    }
                } else if (bSolo && !bSoloPlay) {
                    showHelp("msg_games_oncard_roll");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Unloads a die's effect on long press. This is allowed only when no card is zoomed (iCard ==
     * -1), and in solo only on the first roll. The label comes back from jRandomSkill or jSkill at
     * the same die index. A missing "skillLabel" makes getString throw, which the catch below
     * absorbs.
     */
    void doLongClickEffect(int iDixe) {
        try
        {
            if (!bGameFinished && iCard == -1)
            {
                if (!bSolo || bFirstRoll)
                {
                    iDixesUsage[iDixe] = 0;
                    ivEffectDixe[iDixe].setVisibility(View.INVISIBLE);
                    ivMiniJoker[iDixe].setVisibility(View.INVISIBLE);
                    curDixe[iDixe].setAlpha(1f);
                    tvCardsEffect[iDixe].setBackgroundResource(R.drawable.border_no);
                    if (bRandom)
                    {
                        tvCardsEffect[iDixe].setText(jRandomSkill[iDixe].getString("skillLabel"));
                    }
                    else
                    {
                        tvCardsEffect[iDixe].setText(jSkill[iDixe].getString("skillLabel"));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Flies a temporary die image toward the selected card. A new ImageView, size * factor pixels
     * square (floored), is added on every call.
     */
    void animateDixe(final int iCurDixe) {
        try
        {
            Log.d("GameOnCard", "animateDixe; curSoloCard : " + curSoloCard);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                    (int) Math.floor(size * factor),
                    (int) Math.floor(size * factor)
            );
            ivAnimateDixe[iCurDixe] = new ImageView(this);
            ivAnimateDixe[iCurDixe].setLayoutParams(lp);
            // Outside solo, or with dixes, it starts centred at 4x scale. For example, a 1080 px
            // wide root and a 100 px image give x = 540 - 50 = 490. In solo it starts on the die
            // itself.
            if (bWithDixes || !bSolo) {
                float newX = rootContainer.getWidth() / 2 - ((size * factor) / 2);
                float newY = rootContainer.getHeight() / 2 - ((size * factor) / 2);
                ivAnimateDixe[iCurDixe].setX(newX);
                ivAnimateDixe[iCurDixe].setY(newY);
                ivAnimateDixe[iCurDixe].setScaleX(4f);
                ivAnimateDixe[iCurDixe].setScaleY(4f);
            } else {
                ivAnimateDixe[iCurDixe].setX(curDixe[iCurDixe].getX());
                ivAnimateDixe[iCurDixe].setY(curDixe[iCurDixe].getY());
            }
            ivAnimateDixe[iCurDixe].setAlpha(0.6f);
            ivAnimateDixe[iCurDixe].setScaleType(ImageView.ScaleType.FIT_XY);
            ivAnimateDixe[iCurDixe].setImageResource(R.drawable.dixe5);
            rootContainer.addView(ivAnimateDixe[iCurDixe]);

            // Final step of the single-stage flight: it closes the helper only at help step 200.
            final Runnable rLastStep = new Runnable() {
                public void run() {
                    try
                    {
                        if (iHelp == 1 && iHelpStep == 200)
                        {
                            hideHelper();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            // Second stage of the solo flight, from the centre of the screen to the card.
            Runnable rEndAnim = new Runnable()
            {
                Runnable rGoToCard = new Runnable() {
                    public void run() {
                        try
                        {
                            if (iHelp == 1 && iHelpStep == 200)
                            {
                                hideHelper();
                            }
                            // bHelp561 makes the move from step 500 to 561 happen only once, even
                            // if several dice reach the card.
                            if (iHelp == 1 && iHelpStep == 500 && !bHelp561)
                            {
                                bHelp561 = true;
                                iHelpStep = 561;
                                hideHelper();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                public void run() {
                    try
                    {
                        if (!bZoom) {
                            // The target is the card's centre minus half the image's own size, so
                            // the two centres line up.
                            ivAnimateDixe[iCurDixe].animate().setDuration(500).alpha(0f)
                                    .translationX(
                                            ivCards[curSoloCard].getX() + (ivCards[curSoloCard].getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                                    )
                                    .translationY(
                                            ivCards[curSoloCard].getY() + (ivCards[curSoloCard].getHeight() / 2) - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                                    )
                                    .scaleX(0.2f).scaleY(0.2f).withEndAction(rGoToCard).start();
                        } else {
                            ivAnimateDixe[iCurDixe].animate().setDuration(500).alpha(0f)
                                    .translationX(
                                            ivCard.getX() + (ivCard.getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                                    )
                                    .translationY(
                                            ivCard.getY() + ivCard.getHeight() / 2 - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                                    )
                                    .scaleX(0.2f).scaleY(0.2f).withEndAction(rGoToCard).start();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            // Solo without dixes uses two 500 ms stages. scaleXBy adds 4 to the current scale, so
            // 1 becomes 5 before the flight to the card. Every other mode uses one 1000 ms flight.
            if (!bWithDixes && bSolo) {
                ivAnimateDixe[iCurDixe].animate().setDuration(500).alpha(0.4f)
                        .translationX(rootContainer.getWidth() * .5f)
                        .translationY(rootContainer.getHeight() * .5f)
                        .scaleXBy(4f).scaleYBy(4f).withEndAction(rEndAnim).start();
            } else {
                // A zoomed view targets the single large card. Otherwise the target is the grid
                // card at curSoloCard, which must be 0 or more.
                if (bZoom) {
                    ivAnimateDixe[iCurDixe].animate().setDuration(1000).alpha(0f)
                            .translationX(
                                    ivCard.getX() + (ivCard.getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                            )
                            .translationY(
                                    ivCard.getY() + (ivCard.getHeight() / 2) - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                            )
                            .scaleX(0.2f).scaleY(0.2f).withEndAction(rLastStep).start();
                } else if (!bZoom) {
                    ivAnimateDixe[iCurDixe].animate().setDuration(1000).alpha(0f)
                            .translationX(
                                    ivCards[curSoloCard].getX() + (ivCards[curSoloCard].getWidth() / 2) - (ivAnimateDixe[iCurDixe].getWidth() / 2)
                            )
                            .translationY(
                                    ivCards[curSoloCard].getY() + (ivCards[curSoloCard].getHeight() / 2) - (ivAnimateDixe[iCurDixe].getHeight() / 2)
                            )
                            .scaleX(0.2f).scaleY(0.2f).withEndAction(rLastStep).start();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * iCard is 1-based here: card n uses array index n - 1. It must be at least 1 when called.
     * hideCard runs in both branches.
     */
    void doUnzoom()
    {
        if (!bGameFinished)
        {
            bZoom = false;
            if (bSwap) {
                ivCardsSymb[iCard - 1].setVisibility(View.INVISIBLE);
                swapCard(iCard - 1);
            } else {
                // Puts the grid card back in its normal state: half alpha, figure image reloaded
                // from its file, per-card overlays shown again and zoom-only symbols hidden.
                bSwaps[iCard - 1] = false;
                ivCards[iCard - 1].setAlpha(0.5f);
                ivCards[iCard - 1].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivCards[iCard - 1].setImageBitmap(BitmapFactory.decodeFile((fFigure[iCard - 1].toString())));
                ivCards[iCard - 1].setBackgroundResource(R.drawable.border_no_inside_white);
                showSymbs();
                if (!bEasy)
                {
                    ivCardsEvent[iCard-1].setVisibility(View.VISIBLE);
                    tvCardsEvent[iCard-1].setVisibility(View.VISIBLE);
                    // Step markers are cumulative. A step value of 0 shows one marker, 1 shows two
                    // and 2 shows three. A negative value shows none, and a value above 2 shows
                    // two.
                    if (iCardsSteps[iCard - 1] >= 0) {
                        ivCardsStep1[iCard - 1].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iCard - 1] >= 1) {
                        ivCardsStep2[iCard - 1].setVisibility(View.VISIBLE);
                    }
                    if (iCardsSteps[iCard - 1] == 2) {
                        ivCardsStep3[iCard - 1].setVisibility(View.VISIBLE);
                    }
                }
                tvCardsEffect[iCard - 1].setVisibility(View.INVISIBLE);
                // The reset button is shown only outside solo, but the joker count is shown in
                // every mode.
                if (!bSolo) {
                    ivResetCards[iCard - 1].setVisibility(View.VISIBLE);
                }
                ivJokerCards[iCard - 1].setVisibility(View.VISIBLE);
                tvJokerCards[iCard - 1].setVisibility(View.VISIBLE);
                ivCardsSymbs[iCard - 1][0].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][1].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][2].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][3].setVisibility(View.INVISIBLE);
                ivCardsSymbs[iCard - 1][4].setVisibility(View.INVISIBLE);
                ivCardsFamily[iCard - 1].setVisibility(View.INVISIBLE);
                tvCardslvl[iCard - 1].setVisibility(View.VISIBLE);
            }
            hideCard();
        }
    }
}
