package games.dixes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Game screen whose tutorial overlay is run by the numbered steps in hideHelper, one step per
 * call.
 */
public class GameOnCardActivity extends ParentActivity {

    /**
     * Dims the screen behind the helper while a bubble is shown; closing steps hide it only while
     * bEndGame is false.
     */
    private ImageView ivMask4;

    /**
     * The helper image and three bubble pairs, each an image plus its text. The third pair is only
     * ever hidden here.
     */
    private ImageView ivHelper;
    private ImageView ivDialog1;
    private TextView tvDialog1;
    private ImageView ivDialog2;
    private TextView tvDialog2;
    private ImageView ivDialog3;
    private TextView tvDialog3;

    /**
     * While true, closing a step leaves ivMask4 in whatever state it already has.
     */
    private boolean bEndGame;

    /**
     * 0 turns the tutorial off: hideHelper then only hides views and never moves iHelpStep.
     */
    private int iHelp;
    /**
     * Label of the step the next hideHelper call handles. Values are labels, not counts, and have
     * gaps. A value with no branch, such as 500, makes the call do nothing.
     */
    private int iHelpStep;
    /**
     * Step to resume after a side bubble such as 110 or 601 closes. This method only reads it.
     */
    private int iHelpStepSave;

    // Advances the tutorial to its next step and shows or hides the helper dialogs for it.
    void hideHelper() {
        // Hides every overlay view, including the third pair, and returns without touching
        // iHelpStep, so the tutorial keeps its place if it is switched back on.
        if(iHelp == 0){
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog3.setVisibility(View.INVISIBLE);
            tvDialog3.setVisibility(View.INVISIBLE);
            return;
        }
        // Each call runs exactly one branch: it shows or closes the bubble for the current step
        // and stores the step the next call will handle.
        if(iHelpStep == 0){
            iHelpStep = 1;
            // bringToFront raises only ivHelper here; the bubble views keep their current
            // stacking.
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            // Only one bubble pair is visible per step. The unused pair is hidden first because
            // the previous step may have left it open.
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            // The first bubble uses the second pair, unlike most later steps.
            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard2));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 1){
            iHelpStep = 2;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard3));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 2){
            // Step 2 jumps straight to 5; 3 and 4 have no branch and are never reached from this
            // chain.
            iHelpStep = 5;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard4));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 5){
            iHelpStep = 6;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard7));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 6){
            iHelpStep = 7;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard8));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 7){
            // Step 7 closes every view, the third pair included, but leaves iHelpStep at 7. Every
            // later call repeats this hide, and the chain moves on only if iHelpStep is set
            // outside this method.
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog3.setVisibility(View.INVISIBLE);
            ivDialog3.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 8){
            // No branch here leads to 8. This chapter starts only when iHelpStep is set to 8 from
            // outside, then runs 8 → 100 → 101 → 102 → 103 → 200.
            iHelpStep = 100;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard100));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 100){
            // Closes the bubble but stores 101, so the next call reopens the overlay with the text
            // of 102 without any outside change.
            iHelpStep = 101;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 101){
            iHelpStep = 102;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard102));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 102){
            iHelpStep = 103;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard103));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 103){
            // Closing 103 stores 200, so the 200–205 chapter opens on the next call.
            iHelpStep = 200;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 110){
            // Side bubble, entered only from outside like 115, 120, 601, 621 and 631. The raises
            // run in this order so the stack ends as mask < helper < bubble image < bubble text.
            // Reordering them would put the mask or image over the text.
            iHelpStep = 111;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard110));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 111){
            // Resumes the step saved before the side bubble opened. If iHelpStepSave was never set
            // it is 0, and the next call restarts from the first bubble.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 115){
            iHelpStep = 116;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard115));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 116){
            // Same resume as step 111.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 120){
            iHelpStep = 121;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard120));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 121){
            // Same resume as step 111.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 200){
            iHelpStep = 201;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard200));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 201){
            iHelpStep = 202;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard201));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 202){
            iHelpStep = 203;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard202));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 203){
            iHelpStep = 204;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard203));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 204){
            iHelpStep = 205;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard204));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 205){
            // Closes 205 and stores 300, so the next call opens the 300 bubble.
            iHelpStep = 300;
            ivHelper.bringToFront();

            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 300){
            iHelpStep = 301;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard300));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 301){
            // Closing steps in this chapter each store the start of the next one: 301 → 320, 324 →
            // 330, 331 → 340.
            iHelpStep = 320;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 320){
            iHelpStep = 321;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard320));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 321){
            iHelpStep = 322;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard321));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 322){
            iHelpStep = 323;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard322));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 323){
            iHelpStep = 324;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard323));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 324){
            // Closes 324 and stores 330 for the next call.
            iHelpStep = 330;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 330){
            iHelpStep = 331;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard330));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 331){
            // Closes 331 and stores 340 for the next call.
            iHelpStep = 340;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 340){
            iHelpStep = 341;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard340));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 341){
            // 500 has no branch, so once here further calls change nothing until iHelpStep is set
            // from outside.
            iHelpStep = 500;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 400){
            // Entered only from outside; 400 and 401 form a two-bubble aside that returns to
            // iHelpStepSave after 402.
            iHelpStep = 401;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard400));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 401){
            // Switches from the first pair to the second. ivDialog2 and then tvDialog2 are raised
            // after ivHelper, so the text ends above its image and both above the helper.
            iHelpStep = 402;
            ivHelper.bringToFront();
            ivDialog2.bringToFront();
            tvDialog2.bringToFront();

            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard401));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 402){
            // Resumes the saved step, like 111, closing the second pair instead of the first.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 420){
            // Entered only from outside; closes at 421 and resumes iHelpStepSave.
            iHelpStep = 421;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard420));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 421){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 501){
            // Entered only from outside. Runs 501 → 502 → 503 → 504 and then resumes
            // iHelpStepSave, so 500 itself is never shown.
            iHelpStep = 502;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard501));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 502){
            iHelpStep = 503;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard502));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 503){
            // Same raise order as 401, so the second-pair text stays above the helper.
            iHelpStep = 504;
            ivHelper.bringToFront();
            ivDialog2.bringToFront();
            tvDialog2.bringToFront();

            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard503));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 504){
            // Resumes the saved step and closes the second pair opened by 503.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 521){
            // Entered only from outside; closes at 522 and resumes iHelpStepSave.
            iHelpStep = 522;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard521));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 522){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 541){
            // Entered only from outside. Shows two bubbles, 541 on the first pair and 542 on the
            // second, then ends through 1000.
            iHelpStep = 542;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard541));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 542){
            // 542 and 561 both lead to 1000, whose close parks the tutorial at 500 instead of
            // resuming iHelpStepSave.
            iHelpStep = 1000;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);

            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_oncard542));
            tvDialog2.setVisibility(View.VISIBLE);
            ivDialog2.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 561){
            // Single-bubble step that ends through 1000 like 542.
            iHelpStep = 1000;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard561));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 601){
            // Side bubble with the same raise order as 110, closed by 602.
            iHelpStep = 602;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard601));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 602){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 621){
            // Side bubble with the same raise order as 110, closed by 622.
            iHelpStep = 622;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard621));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 622){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 631){
            // Side bubble with the same raise order as 110, closed by 632.
            iHelpStep = 632;
            ivMask4.bringToFront();
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard631));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 632){
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 641){
            // Entered only from outside. Steps 641 and 642 show messages 5 and 6, so message names
            // do not follow step labels here.
            iHelpStep = 642;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard5));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 642){
            iHelpStep = 643;
            ivHelper.bringToFront();
            ivMask4.setVisibility(View.VISIBLE);
            ivHelper.setVisibility(View.VISIBLE);

            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);

            tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard6));
            tvDialog1.setVisibility(View.VISIBLE);
            ivDialog1.setVisibility(View.VISIBLE);
        }
        else if(iHelpStep == 643){
            // Resumes the saved step after the 641–642 pair.
            iHelpStep = iHelpStepSave;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
        }
        else if(iHelpStep == 1000){
            // Closes both bubble pairs, because 1000 may follow a bubble on either one, and stores
            // 500, where further calls do nothing.
            iHelpStep = 500;
            if(!bEndGame) ivMask4.setVisibility(View.INVISIBLE);
            ivHelper.setVisibility(View.INVISIBLE);

            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
        }
    }
}
