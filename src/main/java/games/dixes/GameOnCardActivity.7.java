package games.dixes;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    //Dé de la ligne courante.
    File fFigure[];
    private JSONObject jRollDixe[];

    //Boolean indiquant si le zoom d'une carte est actif ou non.
    private boolean bZoom;
    //Numéro de la carte actuelle (partant de 1), -1 si aucune carte n'est zoomée.
    private int iCard;

    //TextView où sont affichées les informations de la carte zoomée.
    private TextView tvJokerCard;
    private TextView tvCardEvent;

    //ImageView où sont affichées les informations de la carte zoomée.
    private ImageView ivMaskCard;
    private ImageView ivCard;
    private ImageView ivCardBorder;
    private ImageView ivResetCard;
    private ImageView ivCardSymb;
    private ImageView ivCardEvent;
    private ImageView ivCardStep1;
    private ImageView ivCardStep2;
    private ImageView ivCardStep3;
    //Boîtes du bas contenant les symboles.
    private HashMap<Integer, ImageView> hmivCardSymbs;
    //Boutons de joker.
    private ImageView ivJokerCard;

    private TextView tvCardlvl;

    //ImageView de symbole sur chaque vraie carte.
    private ImageView[] ivCardsSymb;
    private ImageView[] ivCardsEvent;
    private AppCompatTextView[] tvCardsEvent;
    private ImageView[] ivCardsStep1, ivCardsStep2, ivCardsStep3;

    //Miniatures des figures, des jokers et des symboles de chaque carte.
    private ImageView[] ivMiniFigure;
    private ImageView[] ivMiniJoker;
    private ImageView[] ivMiniSymb;

    //Indique si le swap d'un dé, ou son image par défaut, est actif.
    private boolean bSwap;
    //ImageView de changement du symbole sur la carte zoomée.
    private ImageView ivSwapCard;

    //ID de la figure en question
    private Integer icurFigure, icurSymb;

    //Type de sélection en cours, 0 si aucune sélection.
    private int iSelectType;


    //Indique si chaque carte est complétée ou non.
    private boolean[] bFinalizeCards;
    //Indique si le symbole de chaque carte est utilisable.
    private boolean[] bSymbsUsable;
    //Indique si chaque carte a été swappée ou non.
    private boolean[] bSwaps;

    //TextView de valeur de chaque joker de chaque carte
    private AppCompatTextView[] tvJokerCards;
    //Valeur de chaque joker de chaque carte (0 si aucun).
    private int[] iJokerCards;

    //Numéro du symbole chargé en cours de détermination, -1 par défaut.
    private int[] iSymbLoadedCards;

    //Liste des numéros des figures et des symboles que l'on associe aux dés.
    private int[] iFigure;

    //Combinaison possible de la carte en question. En partant de 0.
    //0=carré, 1=full, 2=grande suite
    private int[] iCardCombi;

    //Indique le nombre de symbole éligible de chaque carte (partant de 0).
    private int[] iCardsSteps, iCardsCurStep;

    private int[] iDixesUsage;

    //ImageView de cadenas bien plaçé sur la carte.
    private ImageView ivMask, ivMask2;

    //Le curDixe est utile pour le MultiAction. Il indique si un dixe a été cliqué dans la ligne actuelle et montre lequel. Réinitialisé si le dixe est swap ou remis à ses caractéristiques initiales.
    private ImageView curDixe[];
    //ImageView de flash sur le curDixe
    private ImageView[] ivEffectDixe;

    private boolean b3000120, b3000002;
    private boolean bSolo, bWithDixes, bEasy;
    private boolean bGameFinished, bFirstRoll;
    private int curSoloCard;
    private HashMap<Integer, Boolean> hmbSymb;

    /**
     * Builds the zoomed view of one card from its row index (0 to 5). It does nothing once the
     * game is finished or while another card is zoomed. Every listener below is attached again on
     * each zoom and captures this iCurDixe, so it replaces the one left by the previous card.
     */
    void doZoom(final int iCurDixe) {

        try {
            if(bGameFinished ){
                return;
            }

            // iCard is 1-based while iCurDixe is 0-based. For example zooming row 2 sets iCard to
            // 3. The value -1 means no zoom, which is the only state in which a new zoom is built.
            if (iCard == -1) {

                bZoom = true;
                iCard = iCurDixe + 1;

                ivMaskCard.setVisibility(View.VISIBLE);
                ivCard.setVisibility(View.VISIBLE);
                ivCardBorder.setVisibility(View.VISIBLE);
                ivSwapCard.setVisibility(View.VISIBLE);

                // Covers all six cards, so every per-card array must hold at least 6 entries.
                for (int firstLoop=0; firstLoop <= 5; firstLoop ++){

                    if(bFinalizeCards[firstLoop]){

                        ivMiniFigure[firstLoop].setAlpha(1f);
                        ivMiniFigure[firstLoop].setImageBitmap(BitmapFactory.decodeFile(fFigure[firstLoop].toString()));
                        ivMiniFigure[firstLoop].clearColorFilter();
                        ivMiniFigure[firstLoop].setVisibility(View.VISIBLE);
                    }

                    if (ivEffectDixe[firstLoop].getVisibility() == View.VISIBLE) {
                        ivMiniJoker[iCurDixe].setAlpha(1f);
                        ivMiniJoker[firstLoop].setVisibility(View.VISIBLE);
                    }

                    // pour tourner les faces spécifiques
                    if ( (iFigure[firstLoop] == 3000120 && b3000120) || (iFigure[firstLoop] == 3000002 && b3000002)) {
                        // Pivot at width/1.9, slightly right of centre, and height/2. With a 1 ms
                        // duration and fill-after, the mini figure is turned 90 degrees almost at
                        // once and stays turned.
                        float px = (ivMiniFigure[firstLoop].getRight() - ivMiniFigure[firstLoop].getLeft()) / 1.9f;
                        float py = (ivMiniFigure[firstLoop].getBottom() - ivMiniFigure[firstLoop].getTop()) / 2f;
                        //creates animation from angle 0 to 90 (rotation)
                        RotateAnimation rotate = new RotateAnimation(0, 90, Animation.ABSOLUTE, px, Animation.ABSOLUTE, py);
                        // The near-zero duration makes the rotation a static pose rather than a
                        // visible animation.
                        rotate.setDuration(1);
                        rotate.setFillAfter(true);
                        //perform animation and display changes
                        ivMiniFigure[firstLoop].startAnimation(rotate);
                    }

                    // iSymbLoadedCards holds a 1-based index into DataHolder.symboles, hence the
                    // -1 on lookup. The value -1 means no loaded symbol.
                    if(iSymbLoadedCards[firstLoop] != -1){
                        // In solo the loaded symbol has its own mini view. Otherwise it takes the
                        // mini figure's place, but only on cards not finalized, because finalized
                        // cards show their figure there.
                        if(bSolo){
                            ivMiniSymb[firstLoop].setAlpha(1f);
                            ivMiniSymb[firstLoop].setImageDrawable(DataHolder.symboles[iSymbLoadedCards[firstLoop] -1].getConstantState().newDrawable());
                            ivMiniSymb[firstLoop].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                            ivMiniSymb[firstLoop].setVisibility(View.VISIBLE);
                        }else if(!bFinalizeCards[firstLoop]){
                            ivMiniFigure[firstLoop].setAlpha(1f);
                            ivMiniFigure[firstLoop].setImageDrawable(DataHolder.symboles[iSymbLoadedCards[firstLoop] -1].getConstantState().newDrawable());
                            ivMiniFigure[firstLoop].setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                            ivMiniFigure[firstLoop].setVisibility(View.VISIBLE);
                        }

                    }
                }

                // A finalized card shows green even if it is also the solo card. Violet marks the
                // solo card, and the plain frame is used otherwise.
                if(bFinalizeCards[iCurDixe]){
                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre_vert);
                }else if(curSoloCard == iCurDixe){
                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre_violet);
                }else {
                    ivCardBorder.setImageResource(R.drawable.cadre_08_carre);
                }

                //Symboles des boîtes du bas en simili pour les cartes.
                for (icurFigure=1; icurFigure<=3; icurFigure++) {
                    // Figure 1 has 3 symbols, figure 2 has 4 and figure 3 has 5. That makes 12
                    // boxes keyed figure*10 + symbol: 11 to 13, 21 to 24 and 31 to 35. The roll
                    // JSON must contain figures.f1 to f3 with the matching s keys. The values are
                    // 1-based symbol indexes.
                    for (icurSymb=1; icurSymb<=5; icurSymb++) {
                        if ((icurFigure==1 && icurSymb<=3)
                                || (icurFigure==2 && icurSymb<=4)
                                || (icurFigure==3 && icurSymb<=5)) {

                            Integer iSymbID =(icurFigure * 10) + icurSymb;
                            hmivCardSymbs
                                .get(iSymbID)
                                .setImageDrawable(
                                    DataHolder.symboles[
                                     jRollDixe[iCurDixe]
                                        .getJSONObject("figures")
                                        .getJSONObject("f" + icurFigure)
                                        .getInt("s" + icurSymb)
                                        - 1
                                    ].getConstantState().newDrawable());
                        }
                    }
                }



                // grise les symboles non sélectionnés
                for (icurFigure=1; icurFigure<=3; icurFigure++) {
                    for (icurSymb=1; icurSymb<=5; icurSymb++) {
                        if ((icurFigure==1 && icurSymb<=3)
                            || (icurFigure==2 && icurSymb<=4)
                            || (icurFigure==3 && icurSymb<=5)) {

                            // Key for the per-card selection map: card*100 + figure*10 + symbol.
                            // For example card 3, figure 2, symbol 4 gives 324. hmbSymb must hold
                            // a Boolean for every such key of this card. Unboxing a missing entry
                            // throws, and the outer catch then ends the setup with iCard already
                            // set.
                            Integer ibIDSymb=  (iCard*100)+(icurFigure * 10) + icurSymb;
                            Integer iSymbID =(icurFigure * 10) + icurSymb;

                            // Selected boxes take their figure's colour, green, purple or red,
                            // with a matching border. Unselected boxes are black.
                            if(hmbSymb.get(ibIDSymb)){
                                if(icurFigure ==1){
                                    hmivCardSymbs.get(iSymbID).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_green_inside_white);
                                }else if(icurFigure ==2){
                                    hmivCardSymbs.get(iSymbID).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_purple_inside_white);
                                }else if(icurFigure ==3){
                                    hmivCardSymbs.get(iSymbID).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
                                    hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_red_inside_white);
                                }
                            }else {
                                //noir
                                hmivCardSymbs.get(iSymbID).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                hmivCardSymbs.get(iSymbID).setBackgroundResource(R.drawable.border_black_inside_white);
                            }

                        }
                    }
                }



                //Masque les couleurs et références des mains ne pouvant être prises.
                hmivCardSymbs.get(11).setAlpha(0.5f);
                // All 12 boxes are dimmed first, then only the row of this card's combination is
                // raised to full opacity. A combination outside 0 to 2 leaves every row dimmed.
                hmivCardSymbs.get(12).setAlpha(0.5f);
                hmivCardSymbs.get(13).setAlpha(0.5f);
                hmivCardSymbs.get(21).setAlpha(0.5f);
                hmivCardSymbs.get(22).setAlpha(0.5f);
                hmivCardSymbs.get(23).setAlpha(0.5f);
                hmivCardSymbs.get(24).setAlpha(0.5f);
                hmivCardSymbs.get(31).setAlpha(0.5f);
                hmivCardSymbs.get(32).setAlpha(0.5f);
                hmivCardSymbs.get(33).setAlpha(0.5f);
                hmivCardSymbs.get(34).setAlpha(0.5f);
                hmivCardSymbs.get(35).setAlpha(0.5f);

                //Met en avant la main actuelle
                if (iCardCombi[iCurDixe]==0) {
                    //Montre le carré combiné.
                    hmivCardSymbs.get(11).setAlpha(1f);
                    hmivCardSymbs.get(12).setAlpha(1f);
                    hmivCardSymbs.get(13).setAlpha(1f);
                } else if (iCardCombi[iCurDixe]==1) {
                    //Montre le full combiné.
                    hmivCardSymbs.get(21).setAlpha(1f);
                    hmivCardSymbs.get(22).setAlpha(1f);
                    hmivCardSymbs.get(23).setAlpha(1f);
                    hmivCardSymbs.get(24).setAlpha(1f);

                } else if (iCardCombi[iCurDixe]==2) {
                    //Montre l'échelle / grande suite combinée.
                    hmivCardSymbs.get(31).setAlpha(1f);
                    hmivCardSymbs.get(32).setAlpha(1f);
                    hmivCardSymbs.get(33).setAlpha(1f);
                    hmivCardSymbs.get(34).setAlpha(1f);
                    hmivCardSymbs.get(35).setAlpha(1f);
                }

                // A card that is not swapped shows its default die at the centre with the step and
                // event panel. A swapped card hands the centre over to swapCard.
                if (!bSwaps[iCurDixe]) {
                    //N'obtient pas le dé swap du dé omniprésent.

                    ivCard.setAlpha(0.8f);
                    //Indique que le swap du dé est inactif.
                    bSwap = false;

                    ivCard.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    //Dé par défaut sur la carte au centre.
                    ivCard.setImageBitmap(BitmapFactory.decodeFile(fFigure[iCurDixe].toString()));
                    ivCard.setBackgroundResource(R.drawable.border_no_inside_white);

                    //Affiche la valeur actuelle du ou des jokers pour la carte si elle est différente de 0.
                    if (iJokerCards[iCurDixe]==0) {
                        //Le joker de la carte n'a pas la valeur d'existence donc affiche un caractère vide.
                        tvJokerCard.setText(" ");
                    } else
                        //Le joker de la carte a une valeur donc affiche sa valeur.
                        tvJokerCard.setText(String.valueOf(iJokerCards[iCurDixe]));

                    // Needs the keys "level", "eventTxt" and "eventType" in the roll JSON.
                    // getString throws when one is missing, and the outer catch ends the setup.
                    tvCardlvl.setText("lvl "+jRollDixe[iCurDixe].getString("level"));
                    tvCardlvl.setTypeface(font_grunge);
                    // The colour is in #AARRGGBB form. The alpha 0x99 is 153/255, about 60 %
                    // opacity.
                    tvCardlvl.setTextColor(Color.parseColor("#99660000"));
                    tvCardlvl.setShadowLayer(10, 5,5, Color.GRAY);
                    tvCardlvl.setVisibility(View.VISIBLE);

                    if(!bSolo){
                        ivResetCard.setVisibility(View.VISIBLE);
                    }

                    ivJokerCard.setVisibility(View.VISIBLE);
                    tvJokerCard.setVisibility(View.VISIBLE);

                    if(!bEasy){
                        Log.d("GameOnCard", "!bEasy");

                        tvCardEvent.setVisibility(View.VISIBLE);

                        // The steps and event are shown only while no symbol is loaded. Once one
                        // is loaded, the gold symbol takes their place.
                        if(iSymbLoadedCards[iCurDixe] == -1){

                            // iCardsSteps counts steps from 0, so 0 shows one dot, 1 shows two and
                            // 2 shows three.
                            if( iCardsSteps[iCurDixe] == 2) {
                                ivCardStep3.setVisibility(View.VISIBLE);
                            }

                            if( iCardsSteps[iCurDixe] >= 1) {
                                ivCardStep2.setVisibility(View.VISIBLE);
                            }
                            if( iCardsSteps[iCurDixe] >= 0) {
                                ivCardStep1.setVisibility(View.VISIBLE);
                            }

                            // Dot k turns green once iCardsCurStep reaches k. For example a
                            // current step of 2 gives two green dots and one red.
                            if( iCardsCurStep [iCurDixe] >= 1) {
                                ivCardStep1.setImageResource(R.drawable.rond_vert_2);
                            }else {
                                ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                            }

                            if( iCardsCurStep [iCurDixe] >= 2) {
                                ivCardStep2.setImageResource(R.drawable.rond_vert_2);
                            }else {
                                ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                            }

                            if( iCardsCurStep [iCurDixe] == 3) {
                                ivCardStep3.setImageResource(R.drawable.rond_vert_2);
                            }else {
                                ivCardStep3.setImageResource(R.drawable.rond_rouge_2);
                            }

                            tvCardEvent.setText(jRollDixe[iCurDixe].getString("eventTxt"));
                            tvCardEvent.setBackgroundResource(R.drawable.border_no);

                            // Any event type other than "Turn" uses the throwing icon.
                            if( jRollDixe[iCurDixe].getString("eventType").equals("Turn")) {
                                ivCardEvent.setImageResource(R.drawable.dixeoncard_event_turn);
                            }else {
                                ivCardEvent.setImageResource(R.drawable.dixeoncard_event_throwing);
                            }

                            ivCardEvent.setVisibility(View.VISIBLE);

                        }else{

                            Log.d("GameOnCard", "iSymbLoadedCards[iCurDixe] != -1");
                            ivCardStep3.setVisibility(View.INVISIBLE);
                            ivCardStep2.setVisibility(View.INVISIBLE);
                            ivCardStep1.setVisibility(View.INVISIBLE);

                            ivCardSymb.setAlpha(1f);
                            tvCardEvent.setVisibility(View.INVISIBLE);
                            // imageView symbole
                            ivCardSymb.setImageDrawable(DataHolder.symboles[iSymbLoadedCards[iCurDixe]-1].getConstantState().newDrawable());
                            ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                            ivCardSymb.setBackgroundResource(R.drawable.border_no_black);
                            ivCardSymb.setVisibility(View.VISIBLE);
                        }
                    }


                    //noir si symb utilisable sinon gris.
                    showSymbs();

                    //Affiche le niveau de la carte.
                    tvCardlvl.setVisibility(View.VISIBLE);
                }else {
                    //Dé swap doit être chargé et correctement configuré.
                    Log.d("GameOnCard","bSwaps[iCurDixe]");

                    // A swapped card hides the symbol box when nothing is loaded.
                    if (iSymbLoadedCards[iCurDixe] == -1) {
                        //Ne montre pas la case de valeur de tirage.
                        ivCardSymb.setVisibility(View.INVISIBLE);
                    }else{
                        ivCardSymb.setAlpha(1f);
                        // imageview symbole
                        ivCardSymb.setImageDrawable(DataHolder.symboles[iSymbLoadedCards[iCurDixe] -1].getConstantState().newDrawable());
                        ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
                        ivCardSymb.setBackgroundResource(R.drawable.border_no_black);
                        ivCardSymb.setVisibility(View.VISIBLE);
                    }

                    swapCard();
                }

                ivCardStep1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The reset runs only while a card is zoomed and at least one step was
                        // taken. It clears both the small dots on the card row and the zoomed
                        // dots, and restores the die's alpha.
                        if(iCard!=-1)
                            if( iCardsCurStep [iCurDixe] != 0) {

                                iDixesUsage[iCurDixe] = 0;
                                iCardsCurStep [iCurDixe] = 0;
                                ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep3.setImageResource(R.drawable.rond_rouge_2);

                                curDixe[iCurDixe].setAlpha(1f);

                            }

                        return true;
                    }
                });

                //l'image du dé principale
                ivCard.setOnLongClickListener(new View.OnLongClickListener() {
                    // A long press on the centre die closes the zoom.
                    @Override public boolean onLongClick(View view) {
                        doUnzoom();
                        return true;
                    }
                });

                ivCardStep1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(iCard!=-1)
                            if (iSelectType == 0 ) {
                                if( iCardsCurStep [iCurDixe] == 0 && iDixesUsage[iCurDixe] == 0) {

                                    // The first step claims this die with the code
                                    // (iCurDixe+1)*100 + 2. For example index 2 gives 302. It only
                                    // proceeds when the die is unused (usage 0) and no step was
                                    // taken.
                                    iDixesUsage[iCurDixe] = (iCurDixe+1) * 100 +2;
                                    iCardsCurStep [iCurDixe] = 1;
                                    ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_vert_2);
                                    ivCardStep1.setImageResource(R.drawable.rond_vert_2);

                                    // When the step just reached is the card's last one
                                    // (iCardsSteps 0, 1 or 2), the same code becomes the current
                                    // selection and the loaded symbol is chosen. Earlier steps
                                    // only turn a dot green.
                                    if(iCardsSteps[iCurDixe] == 0){
                                        iSelectType = (iCurDixe+1) * 100 +2;
                                        selectLoadedSymb(iCurDixe);
                                    }

                                }else if(iCardsCurStep [iCurDixe] == 1 && iCardsSteps[iCurDixe] >= 1) {

                                    iCardsCurStep [iCurDixe] = 2;
                                    ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_vert_2);
                                    ivCardStep2.setImageResource(R.drawable.rond_vert_2);

                                    if(iCardsSteps[iCurDixe] == 1){
                                        iSelectType = (iCurDixe+1) * 100 +2;
                                        selectLoadedSymb(iCurDixe);
                                    }

                                }else if(iCardsCurStep [iCurDixe] == 2 && iCardsSteps[iCurDixe] >= 2) {

                                    // The third dot starts selection directly. iCardsCurStep stays
                                    // at 2 in this branch.
                                    ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_vert_2);
                                    ivCardStep3.setImageResource(R.drawable.rond_vert_2);
                                    iSelectType = (iCurDixe+1) * 100 +2;
                                    selectLoadedSymb(iCurDixe);
                                }


                            }
                    }
                });


                //Clic long sur l'image du symbole au milieu
                ivCardSymb.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {

                            // On a card that is not finalized, a long press drops the loaded
                            // symbol and restores the event text and the step dots for both the
                            // card row and the zoom. On a finalized card it only frees the die.
                            if (iSelectType == 0 && !bFinalizeCards[iCurDixe]) {
                                //Aucune sélection en cours, donc annule le symbole chargé sur la carte.

                                iSymbLoadedCards[iCurDixe] = -1;
                                ivCardsSymb[iCurDixe].setVisibility(View.INVISIBLE);
                                ivCardSymb.setVisibility(View.INVISIBLE);
                                ivMiniFigure[iCurDixe].setVisibility(View.INVISIBLE);
                                // pour reset les event
                                iDixesUsage[iCurDixe] = 0;

                                tvCardsEvent[iCurDixe].setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                tvCardsEvent[iCurDixe].setBackgroundResource(R.drawable.border_no);

                                tvCardEvent.setText(jRollDixe[iCurDixe].getString("eventTxt"));
                                tvCardEvent.setBackgroundResource(R.drawable.border_no);
                                tvCardEvent.setVisibility(View.VISIBLE);

                                iCardsCurStep[iCurDixe] = 0;
                                ivCardsStep1[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep2[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardsStep3[iCurDixe].setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep1.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep2.setImageResource(R.drawable.rond_rouge_2);
                                ivCardStep3.setImageResource(R.drawable.rond_rouge_2);

                                if( iCardsSteps[iCurDixe] >= 0) {
                                    ivCardsStep1[iCurDixe].setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] >= 1) {
                                    ivCardsStep2[iCurDixe].setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] == 2) {
                                    ivCardsStep3[iCurDixe].setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] >= 0) {
                                    ivCardStep1.setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] >= 1) {
                                    ivCardStep2.setVisibility(View.VISIBLE);
                                }

                                if( iCardsSteps[iCurDixe] == 2) {
                                    ivCardStep3.setVisibility(View.VISIBLE);
                                }

                                ivCardsEvent[iCurDixe].setVisibility(View.VISIBLE);
                                ivCardEvent.setVisibility(View.VISIBLE);

                            }else if (iSelectType == 0 && bFinalizeCards[iCurDixe]) {
                                iSymbLoadedCards[iCurDixe] = -1;
                                iDixesUsage[iCurDixe] = 0;
                                curDixe[iCurDixe].setAlpha(1f);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });

                //Cliquer l'image du symbole dans le milieu
                ivCardSymb.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {

                            // The excluded values are the per-card codes, card*100 + 1 or 2 (101
                            // to 602), for example the 302 set by a step click on card index 2. A
                            // symbol is placed only when a selection other than these is active
                            // and the card is not finalized.
                            if ( iSelectType != 0
                                    && iSelectType != 101
                                    && iSelectType != 102
                                    && iSelectType != 201
                                    && iSelectType != 202
                                    && iSelectType != 301
                                    && iSelectType != 302
                                    && iSelectType != 401
                                    && iSelectType != 402
                                    && iSelectType != 501
                                    && iSelectType != 502
                                    && iSelectType != 601
                                    && iSelectType != 602
                                    && !bFinalizeCards[iCurDixe] ) {


                                //Mode sélection activé, valide un symbole du bas sélectionné ou encore un dé coloré.
                                //Si le symbole n'est pas dans utilisé d'autres cartes, c'est à dire elligible, alors place sur la carte un symbole du dé au milieu.
                                if(bSymbsUsable[iCurDixe]){


                                    // The order matters here. The usage code is stored and the
                                    // validate calls run while iSelectType still holds the
                                    // selection. It is cleared only afterwards, so showSymbs draws
                                    // without blinking selection. The loaded symbol and step
                                    // counter are reset last.
                                    iDixesUsage[iCurDixe] = iSelectType;

                                    //Eteint le cadenas indiquant la protection du dé.
                                    ivMask.setVisibility(View.INVISIBLE);
                                    ivMask2.setVisibility(View.INVISIBLE);

                                    //Réinitialise la sélection de symbole elligible.
                                    resetLoadedSymbs();
                                    //Valide le symbole choisi
                                    validateSymb();
                                    validateCombi(iCurDixe);
                                    //Réinitialise la sélection utile pour savoir quelle carte et quel symbole utiliser.
                                    resetUsable();

                                    //Réinitialise la sélection pour ne plus avoir les symboles qui clignotent.
                                    iSelectType = 0;

                                    //Affiche grisé et gras quels symboles peuvent encore être utilisé, et quels symboles sont éligibles.
                                    showSymbs();

                                    //Indique que le symbole a été utilisé.
                                    iSymbLoadedCards[iCurDixe] = -1;

                                    //retourne à la case 0 le numero d'etape
                                    iCardsCurStep[iCurDixe] = 0;

                                    flashSymb(iCurDixe,ivCardSymb);
                                }

                            }else if((!bSolo && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe])
                                    || (bSolo && bWithDixes)
                                    || (bSolo && !bWithDixes && bFirstRoll && iSymbLoadedCards[iCurDixe] != -1 && bFinalizeCards[iCurDixe])  ){

                                // Frees the die and hides the row's symbol. This applies outside a
                                // symbol selection: in solo with dice, or on a finalized card that
                                // holds a loaded symbol, which in solo without dice also needs the
                                // first roll.
                                iSymbLoadedCards[iCurDixe] = -1;
                                iDixesUsage[iCurDixe] = 0;
                                curDixe[iCurDixe].setAlpha(1f);
                                ivCardsSymb[iCurDixe].setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                //Cliquer sur une case sur l'ensemble des dés du bas
                for (icurFigure=1; icurFigure<=3; icurFigure++) {
                    // Each box gets both listeners. Long press is ignored in solo.
                    for (icurSymb=1; icurSymb<=5; icurSymb++) {
                        if ((icurFigure==1 && icurSymb<=3)
                                || (icurFigure==2 && icurSymb<=4)
                                || (icurFigure==3 && icurSymb<=5)) {

                            Integer iSymbID =(icurFigure * 10) + icurSymb;
                            // Final copies are taken because icurFigure and icurSymb are fields.
                            // When a click arrives, they would hold the loop's exit values (4 and
                            // 6), not this box's figure and symbol.
                            final Integer finalicurFigure = icurFigure;
                            final Integer finalicurSymb = icurSymb;
                            hmivCardSymbs.get(iSymbID).setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    try {

                                        if (!bSolo) {
                                            symbOnLongClick( iCurDixe, finalicurFigure, finalicurSymb);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }

                            });

                            hmivCardSymbs.get(iSymbID).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    try {

                                        symbOnClick(iCurDixe, finalicurFigure, finalicurSymb);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            });
                        }
                    }
                }

                ivResetCard.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {

                            // iCard-1 equals iCurDixe while this card stays zoomed.
                            resetCard(iCard-1);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});// end of resetCard.setOnClickListener

                ivJokerCard.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Log.d("GameOnCard", "ivJokerCard onLongClick");
                        if (!bSolo) {
                            Log.d("GameOnCard", "ivJokerCard onLongClick !bSolo; iCard : " + iCard);
                            //Remet le joker de la carte à 0.
                            tvJokerCard.setText(" ");
                            // Clearing the joker sets its value to 0 and shows a blank. This
                            // happens only outside solo.
                            iJokerCards[iCard-1] = 0;
                            tvJokerCards[iCard-1].setText(" ");
                        }
                        return true;
                    }
                });

                //Joker cliqué.
                ivJokerCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            clickJokerCard(iCurDixe);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });




            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }// end doZoom
}
