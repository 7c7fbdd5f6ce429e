package games.dixes;

import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    // BOOLEANS
   private boolean bZoom;

   private boolean bSolo;

   private int iSelectType;

   boolean bFinalFound;
   private  Integer icurCard;
   private  Integer icurFigure;
   private  Integer icurSymb;
   private  boolean[] bFound1;
   private  boolean[] bFound2;
   private  boolean[] bFound3;
   private  boolean[] bFound4;
   private  boolean[] bFound5;
   private  boolean[] bFound6;
   private  boolean[] bFound7;
   private  boolean[] bFound8;
   private  boolean[] bFound9;
   private  boolean[] bFound10;
   private  boolean[] bFound11;
   private  boolean[] bFound12;
   private boolean[] bDixesUsable; // faux pour les dés qui n'ont pas de symboles utilisables
   private boolean[] bSymbsUsable;
   private boolean[] bFinalizeCards;

   // OBJECTS
   private HashMap<Integer, ImageView> hmivCardSymbs;
   /**
    * Keyed by the full code card * 100 + figure * 10 + symbol, with cards counted from 1.
    */
   private HashMap<Integer, ImageView> hmivCardsSymbs;
   /**
    * Set to true for a code once validateSymb has matched it.
    */
   private HashMap<Integer, Boolean> hmbSymb;

    // IMAGEVIEW ARRAYS
    private ImageView[] ivSymbs;
    private ImageView[] ivMiniJoker;

    private ImageView[] ivCardsSymb;
    private ImageView[] ivEffectDixe;
    private ImageView[] ivCardsBorder;
    private ImageView[] curDixe;

    // TEXTVIEW ARRAYS

    private AppCompatTextView[] tvJokerCards;


    // INT ARRAYS
    private int[] iCardsCurStep;
    /**
     * One entry per die slot 0..5. 0 means free; otherwise it holds a card combination code (e.g.
     * 334) or one of the 3000xxx special usages.
     */
    private int[] iDixesUsage;
    private int[] iFigure;
    private int[] iDixesFaces;
    private int[] iJokerCards;
    /**
     * -1 means no symbol is loaded in that slot.
     */
    private int[] iSymbLoadedCards;

    // JSONOBJECT ARRAY
    private JSONObject[] jDixe;

    // MISC
    private int iCard;
    private int curSoloCard;
    private int iDifficulty;

    /**
     * ivMask goes with the all-cards view and ivMask2 with the single-card view.
     */
    private ImageView ivMask;
    private ImageView ivMask2;

    private ImageView ivCardBorder;
    private ImageView ivCardSymb;
    private TextView tvJokerCard;


    /**
     * Matches bFound by content against twelve reference patterns. The first six bind die slot
     * 0..5 to the combination on card iDix1, which is 0-based here. The last six clear the symbol
     * loaded in slot 0..5. The ifs are not chained, so every matching pattern is applied.
     */
    void checkAndPlaceFoundSymb(boolean[] bFound, final int iDix1, int iFig, int iSymb){

        // combination code : (card + 1) * 100 + figure * 10 + symb
        int icarteFigure = (iDix1 + 1) * 100 + iFig * 10 + iSymb;

        try{
            // Reset first: if check3000003 throws, the assignment below never happens and the flag
            // must not keep the previous call's result.
            bFinalFound = false;

            bFinalFound = check3000003(iDix1, iFig, iSymb);

            // The pattern matching only runs when no die holds usage 3000105 or 3000009. On
            // difficulty 3, no die may hold 3000119 either.
            if(!bFinalFound && iDixesUsage[0] != 3000105 && iDixesUsage[1] != 3000105 && iDixesUsage[2] != 3000105 && iDixesUsage[3] != 3000105 && iDixesUsage[4] != 3000105 && iDixesUsage[5] != 3000105 && iDixesUsage[0] != 3000009 && iDixesUsage[1] != 3000009 && iDixesUsage[2] != 3000009 && iDixesUsage[3] != 3000009 && iDixesUsage[4] != 3000009 && iDixesUsage[5] != 3000009 && (iDifficulty != 3 || (iDixesUsage[0] != 3000119 && iDixesUsage[1] != 3000119 && iDixesUsage[2] != 3000119 && iDixesUsage[3] != 3000119 && iDixesUsage[4] != 3000119 && iDixesUsage[5] != 3000119))){
                if (Arrays.equals(bFound, bFound1)) {
                    bFinalFound = true;
                    iDixesUsage[0] = icarteFigure;
                    flashDixe(0);

                    Log.d("GameOnCardActivity", "animateSymb 21");
                    // iSelectType holds the combination code only while animateSymb runs.
                    // validateSymb compares against it, and every code it builds is at least 111,
                    // so resetting to 0 afterwards matches nothing.
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    // Zoom applies only in the all-cards view (iCard == -1). With a single card
                    // shown, its own border view is updated instead.
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(0);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound2)) {
                    bFinalFound = true;
                    iDixesUsage[1] = icarteFigure;
                    flashDixe(1);
                    Log.d("GameOnCardActivity", "animateSymb 22");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(1);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound3)) {
                    bFinalFound = true;
                    iDixesUsage[2] = icarteFigure;
                    flashDixe(2);
                    Log.d("GameOnCardActivity", "animateSymb 23");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(2);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound4)) {
                    bFinalFound = true;
                    iDixesUsage[3] = icarteFigure;
                    flashDixe(3);
                    Log.d("GameOnCardActivity", "animateSymb 24");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(3);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound5)) {
                    bFinalFound = true;
                    iDixesUsage[4] = icarteFigure;
                    flashDixe(4);
                    Log.d("GameOnCardActivity", "animateSymb 25");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(4);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound6)) {
                    bFinalFound = true;
                    iDixesUsage[5] = icarteFigure;
                    flashDixe(5);
                    Log.d("GameOnCardActivity", "animateSymb 26");
                    iSelectType = icarteFigure;
                    curSoloCard = iDix1;
                    ivCardsBorder[curSoloCard].setImageResource(R.drawable.cadre_08_carre_violet);
                    if(iCard != -1) ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                    if(bZoom && iCard == -1) doZoom(curSoloCard);
                    animateSymb(5);
                    iSelectType = 0;
                }
                if (Arrays.equals(bFound, bFound7)) {
                    // -1 marks the slot as holding no loaded symbol. The step and die usage are
                    // zeroed so the slot can be used again.
                    iSymbLoadedCards[0] = -1;
                    iCardsCurStep[0] = 0;
                    iDixesUsage[0] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(0,ivCardsSymb[0]);
                    else flashSymb(0,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                    ivMask2.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound8)) {
                    iSymbLoadedCards[1] = -1;
                    iCardsCurStep[1] = 0;
                    iDixesUsage[1] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(1,ivCardsSymb[1]);
                    else flashSymb(1,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound9)) {
                    iSymbLoadedCards[2] = -1;
                    iCardsCurStep[2] = 0;
                    iDixesUsage[2] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(2,ivCardsSymb[2]);
                    else flashSymb(2,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound10)) {
                    iSymbLoadedCards[3] = -1;
                    iCardsCurStep[3] = 0;
                    iDixesUsage[3] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(3,ivCardsSymb[3]);
                    else flashSymb(3,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound11)) {
                    iSymbLoadedCards[4] = -1;
                    iCardsCurStep[4] = 0;
                    iDixesUsage[4] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(4,ivCardsSymb[4]);
                    else flashSymb(4,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
                if (Arrays.equals(bFound, bFound12)) {
                    iSymbLoadedCards[5] = -1;
                    iCardsCurStep[5] = 0;
                    iDixesUsage[5] = 0;
                    bFinalFound = true;
                    if(iCard == -1) flashSymb(5,ivCardsSymb[5]);
                    else flashSymb(5,ivCardSymb);
                    ivMask.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }





    // method to free the used Dixe
    void freeDixe(int iDix){
        // Every slot holding this exact usage code is released, not just the first one found.
        for(int i = 0; i <=5; i ++){
            if(iDixesUsage[i] == iDix ){
                iDixesUsage[i] = 0;
                curDixe[i].setAlpha(1f);
                flashDixe(i);
            }
        }
    }

    // method for loading a new symbole from the symbHolder
    void selectLoadedSymb(final int iSymb){
        try {
            // ivMask covers the all-cards view and ivMask2 covers the single-card view. The same
            // split appears in setUsable.
            if(iCard == -1) ivMask.setVisibility(View.VISIBLE);
            else ivMask2.setVisibility(View.VISIBLE);
            for(int i = 0; i <= 5; i++){
                ivEffectDixe[i].setAlpha(0.3f);
                if(iCard != -1)ivMiniJoker[i].setAlpha(0.3f);
            }
            ivSymbs[0].setVisibility(View.VISIBLE);
            // Symbol ids in the die JSON are 1-based, so they are shifted to index
            // DataHolder.symboles. A missing key throws JSONException, and the symbols after it
            // are not drawn.
            ivSymbs[0].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb1") -1].getConstantState().newDrawable());
            ivSymbs[0].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            // A symbol repeated on the die is drawn only once. The ivSymbs slot for the repeat is
            // left untouched, so its visibility is whatever it was before this call.
            if(jDixe[iSymb].getInt("symb2") != jDixe[iSymb].getInt("symb1")) {
                ivSymbs[1].setVisibility(View.VISIBLE);
                ivSymbs[1].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb2") -1].getConstantState().newDrawable());
                ivSymbs[1].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
            if(jDixe[iSymb].getInt("symb3") != jDixe[iSymb].getInt("symb1") && jDixe[iSymb].getInt("symb3") != jDixe[iSymb].getInt("symb2")) {
                ivSymbs[2].setVisibility(View.VISIBLE);
                ivSymbs[2].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb3") -1].getConstantState().newDrawable());
                ivSymbs[2].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
            if(jDixe[iSymb].getInt("symb4") != jDixe[iSymb].getInt("symb1") && jDixe[iSymb].getInt("symb4") != jDixe[iSymb].getInt("symb2")  && jDixe[iSymb].getInt("symb4") != jDixe[iSymb].getInt("symb3")) {
                ivSymbs[3].setVisibility(View.VISIBLE);
                ivSymbs[3].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb4") - 1].getConstantState().newDrawable());
                ivSymbs[3].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
            if(jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb1") && jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb2")  && jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb3")  && jDixe[iSymb].getInt("symb5") != jDixe[iSymb].getInt("symb4")) {
                ivSymbs[4].setVisibility(View.VISIBLE);
                ivSymbs[4].setImageDrawable(DataHolder.symboles[jDixe[iSymb].getInt("symb5") -1].getConstantState().newDrawable());
                ivSymbs[4].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // method for setting the usable dices
    void setUsable(boolean[] bStates){
        try{
            Log.d("gameOnCard", "setUsable");
            if(iCard == -1) ivMask.setVisibility(View.VISIBLE);
            else ivMask2.setVisibility(View.VISIBLE);
            for(int i = 0; i <= 5; i++){
                ivEffectDixe[i].setAlpha(0.3f);
                if(iCard != -1)ivMiniJoker[i].setAlpha(0.3f);
            }
            for (int i= 0; i <= 5; i++) {
                // Both flags start true on every call, so nothing carries over from a previous
                // call.
                bDixesUsable[i] = true;
                bSymbsUsable[i] = true;
                // A die in the finalize state (finalize flag set, face 5, figure 3000012) stays
                // usable even when bStates rejects it.
                if (!bStates[i] && !(bFinalizeCards[i] && iDixesFaces[i] == 5 && iFigure[i] == 3000012)) {
                    bDixesUsable[i] = false;
                    curDixe[i].setAlpha(0.5f);
                }
                if(!bStates[i + 6]) {
                    bSymbsUsable[i] = false;
                    ivCardsSymb[i].setColorFilter(getResources().getColor(R.color.goldGrey), PorterDuff.Mode.SRC_ATOP);
                }
            }

            Log.d("GameOnCard", "setUsable - iCard : " + iCard);

            // iCard counts from 1 here, so card 1 reads bStates[6].
            if(!bStates[iCard + 6 - 1]){
                Log.d("gameOnCard", "setUsable : goldGrey for ivCardSymb");
                ivCardSymb.setColorFilter(getResources().getColor(R.color.goldGrey), PorterDuff.Mode.SRC_ATOP);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // method for reseting the usable dices
    void resetUsable(){
        for (int i= 0; i <= 5; i++){
            // Only free dice (usage 0) get full opacity back. Assigned dice stay dimmed.
            if(iDixesUsage[i] == 0) curDixe[i].setAlpha(1f);
        }
        for(int i = 0; i <= 5; i++){
            ivEffectDixe[i].setAlpha(1f);
            // Unlike setUsable, this touches ivMiniJoker whatever iCard is, so all six entries
            // must exist.
            ivMiniJoker[i].setAlpha(1f);
        }
    }

    // method for freeing the combi of a card
    void freeCardCombi(int iCardId){
        for(int n = 0; n <= 5; n ++){
            // iCardId is 0-based. For iCardId = 2 the range is 301..335, which covers every figure
            // and symbol code on that card. The 3000xxx special usages fall outside and are kept.
            if(iDixesUsage[n] >= ((iCardId + 1) * 100 + 1) && iDixesUsage[n] <= ((iCardId + 1) * 100 + 35)){
                iDixesUsage[n] = 0;
                // -1 leaves the die with no face selected.
                iDixesFaces[n] = -1;
                curDixe[n].setAlpha(1f);
            }
        }
        iJokerCards[iCardId] = 0;
        tvJokerCards[iCardId].setText(" ");
        if(iCard != -1)tvJokerCard.setText(" ");
    }

    // method for searching corresponding dixes for a symb
    boolean[] searchDixeForSymb(int iSymb){

        // declaring the array to be sent
        boolean[] bTabDixeSymb= {false, false, false, false, false, false, false, false, false, false, false, false, false};

        try {
            // for the six dixes
            for(int i = 0; i <= 5; i++){
                // if solo we check only the actual symb
                if(bSolo){
                    // Faces are 0-based and keys are 1-based: face index 2 reads "symb3". Face
                    // index 5 gives 6, which has no key and is skipped.
                    int iCurDe = iDixesFaces[i] + 1;
                    // searching in the symb of the current face
                    if(iDixesUsage[i] == 0 && iCurDe != 6 && Integer.valueOf(jDixe[i].getString("symb" + iCurDe)) == iSymb) bTabDixeSymb[i] = true;
                // else any of the five symbs may match the selected symb
                } else if(iDixesUsage[i] == 0 && (Integer.valueOf(jDixe[i].getString("symb1")) == iSymb || Integer.valueOf(jDixe[i].getString("symb2")) == iSymb || Integer.valueOf(jDixe[i].getString("symb3")) == iSymb || Integer.valueOf(jDixe[i].getString("symb4")) == iSymb|| Integer.valueOf(jDixe[i].getString("symb5")) == iSymb)) bTabDixeSymb[i] = true;
                // search if it's already loaded on a card
                Log.d("GameOnCard", "searchDixeForSymb - symbId : " + iSymb + "; iSymbLoadedCards[" + i + "] : " + iSymbLoadedCards[i]);
                // A symbol loaded in a slot whose die holds usage 3000003 is not reported.
                if( iSymbLoadedCards[i] == iSymb && (iDixesUsage[i] != 3000003)){
                    Log.d("GameOnCard", "searchDixeForSymb - found");
                    bTabDixeSymb[i + 6] = true;
                }
            }

            // search if a dixe is in a finalizeCard state
            if(bFinalizeCards[0] && iDixesFaces[0] == 5 && iFigure[0] == 3000012 || bFinalizeCards[1] && iDixesFaces[1] == 5 && iFigure[1] == 3000012 || bFinalizeCards[2] && iDixesFaces[2] == 5 && iFigure[2] == 3000012 || bFinalizeCards[3] && iDixesFaces[3] == 5 && iFigure[3] == 3000012 || bFinalizeCards[4] && iDixesFaces[4] == 5 && iFigure[4] == 3000012 || bFinalizeCards[5] && iDixesFaces[5] == 5 && iFigure[5] == 3000012) bTabDixeSymb[12] = true;

            // search if a dixe has the special usage 3000105 or 3000009
            if(iDixesUsage[0] == 3000105 || iDixesUsage[1] == 3000105 || iDixesUsage[2] == 3000105 || iDixesUsage[3] == 3000105 || iDixesUsage[4] == 3000105 || iDixesUsage[5] == 3000105 ) bTabDixeSymb[12] = true;
            if(iDixesUsage[0] == 3000009 || iDixesUsage[1] == 3000009 || iDixesUsage[2] == 3000009 || iDixesUsage[3] == 3000009 || iDixesUsage[4] == 3000009 || iDixesUsage[5] == 3000009 ) bTabDixeSymb[12] = true;

        } catch (Exception ex){
            // On error the flags set so far are still returned.
            ex.printStackTrace();
        }
        // Always 13 entries. Callers comparing it with Arrays.equals need patterns of the same
        // length.
        return bTabDixeSymb;
    }

    void validateSymb(){

        // The loop counters are the boxed fields, so after this method they are left at 7, 4 and
        // 6. Card numbers run 1..6 here, matching (iDix1 + 1) in checkAndPlaceFoundSymb.
        for(icurCard = 1; icurCard <= 6; icurCard ++){
            for(icurFigure = 1; icurFigure <= 3; icurFigure ++){
                for(icurSymb = 1 ; icurSymb <= 5; icurSymb ++){
                    // Figures 1, 2 and 3 have 3, 4 and 5 symbols, so there are 12 codes per card.
                    if((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)){
                        // iFigSymb is the key without the card part. For 334 it is 34, used for
                        // the single displayed card.
                        Integer icurSymbI = icurCard * 100 + icurFigure * 10 + icurSymb;
                        Integer iFigSymb = icurFigure * 10 + icurSymb;
                        if(iSelectType == icurSymbI ) {
                            hmbSymb.put(icurSymbI, true);
                            if(icurFigure == 1){
                                // Both maps must hold a view for every code this loop can produce.
                                // A missing one returns null, and nothing here catches the throw.
                                hmivCardsSymbs.get(icurSymbI).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(icurSymbI).setBackgroundResource(R.drawable.border_green_inside_white);
                                // iCard counts from 1 here. When it is -1, no single card view is
                                // updated.
                                if(iCard == icurCard){
                                    hmivCardSymbs.get(iFigSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iFigSymb).setBackgroundResource(R.drawable.border_green_inside_white);
                                }
                            }
                            else if( icurFigure == 2){
                                hmivCardsSymbs.get(icurSymbI).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(icurSymbI).setBackgroundResource(R.drawable.border_purple_inside_white);
                                if(iCard == icurCard){
                                    hmivCardSymbs.get(iFigSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iFigSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
                                }
                            }
                            else if( icurFigure == 3){
                                hmivCardsSymbs.get(icurSymbI).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                                hmivCardsSymbs.get(icurSymbI).setBackgroundResource(R.drawable.border_red_inside_white);
                                if(iCard == icurCard){
                                    hmivCardSymbs.get(iFigSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iFigSymb).setBackgroundResource(R.drawable.border_red_inside_white);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
