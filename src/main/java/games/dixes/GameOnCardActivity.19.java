package games.dixes;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;

public class GameOnCardActivity extends ParentActivity {

    private ImageView[] ivCards;
    private ImageView[] ivResetCards;
    private ImageView[] ivCardsEvent;
    private AppCompatTextView[] tvCardsEvent;
    private ImageView[] ivJokerCards;
    private AppCompatTextView[] tvJokerCards;
    
    private ImageView[] ivCardsStep1;
    private ImageView[] ivCardsStep2;
    private ImageView[] ivCardsStep3;
    
    private AppCompatTextView[] tvCardslvl;
    private ImageView[] ivCardsSymb;
    private ImageView ivCard;
    private ImageView ivResetCard;
    private ImageView ivCardEvent;
    private TextView tvCardEvent;
    private ImageView ivCardStep1;
    private ImageView ivCardStep2;
    private ImageView ivCardStep3;
    private TextView tvCardlvl;
    private ImageView ivJokerCard;
    private TextView tvJokerCard;
    private ImageView ivCardSymb;

    // Symbol views of all cards, keyed by card * 100 + figure * 10 + symbol
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    // Symbol views of the selected card, keyed by figure * 10 + symbol
    private HashMap<Integer, ImageView> hmivCardSymbs;
    /**
     * Keyed like hmivCardsSymbs; true marks a symbol to colour in validateGoodSymb.
     */
    private HashMap<Integer, Boolean> hmbSymb;

    private boolean[] bSwaps;
    /**
     * Card bitmaps by card index 0..5, null until first created, then reused.
     */
    private Bitmap[] bCards;

    private AppCompatTextView tvMessage;

    private int duration = 1500;

    /**
     * Selected card, 1..6 here; -1 means no card is selected.
     */
    private int iCard;
    
    private boolean bSwap;

    private Runnable buttonFlash1;

    private Runnable[] endAction6;

    
    void validateGoodSymb() {
    	// Card c, figure f, symbol s gives key c*100 + f*10 + s; for example card 2, figure 3,
    	// symbol 5 is 235. Only symbols marked true in hmbSymb are coloured, and nothing is reset
    	// to the default look here.
    	for (icurCard=1; icurCard <= 6; icurCard++) {
    		for (icurFigure=1; icurFigure <= 3; icurFigure++) {
    			for (icurSymb=1; icurSymb <= 5; icurSymb++) {
    				// Figure 1 has 3 symbols, figure 2 has 4 and figure 3 has 5, so each card has
    				// 12 valid keys.
    				if ((icurFigure ==1 && icurSymb <=3) || (icurFigure ==2 && icurSymb <=4) || (icurFigure ==3 && icurSymb <=5)) {
    					int key = icurCard*100 + icurFigure*10 + icurSymb;
    					int symbKey = icurFigure*10 + icurSymb;
		    			// Every valid key needs an entry in hmbSymb; a missing one unboxes null
		    			// and throws a NullPointerException, since this method does not catch.
		    			if (hmbSymb.get(key)) {
		    				if (icurFigure == 1) { 
		    					hmivCardsSymbs.get(key).setColorFilter(getResources().getColor(R.color.greenSymbs),PorterDuff.Mode.SRC_ATOP);
		    					hmivCardsSymbs.get(key).setBackgroundResource(R.drawable.border_green_inside_white);
		    					// The selected card's enlarged view uses keys without the card
		    					// part, so it is only updated when it shows this card.
		    					if (iCard == icurCard) {
			    					hmivCardSymbs.get(symbKey).setColorFilter(getResources().getColor(R.color.greenSymbs),PorterDuff.Mode.SRC_ATOP);
			    					hmivCardSymbs.get(symbKey).setBackgroundResource(R.drawable.border_green_inside_white);
		    					}
		    				}
		    				else if (icurFigure == 2) { 
		    					hmivCardsSymbs.get(key).setColorFilter(getResources().getColor(R.color.purpleSymbs),PorterDuff.Mode.SRC_ATOP);
		    					hmivCardsSymbs.get(key).setBackgroundResource(R.drawable.border_purple_inside_white);
		    					if (iCard == icurCard) {
			    					hmivCardSymbs.get(symbKey).setColorFilter(getResources().getColor(R.color.purpleSymbs),PorterDuff.Mode.SRC_ATOP);
			    					hmivCardSymbs.get(symbKey).setBackgroundResource(R.drawable.border_purple_inside_white);
		    					}
		    				}
		    				else if (icurFigure == 3) { 
		    					hmivCardsSymbs.get(key).setColorFilter(getResources().getColor(R.color.redSymbs),PorterDuff.Mode.SRC_ATOP);
		    					hmivCardsSymbs.get(key).setBackgroundResource(R.drawable.border_red_inside_white);
		    					if (iCard == icurCard) {
		    						hmivCardSymbs.get(symbKey).setColorFilter(getResources().getColor(R.color.redSymbs),PorterDuff.Mode.SRC_ATOP);
			    					hmivCardSymbs.get(symbKey).setBackgroundResource(R.drawable.border_red_inside_white);
		    					}
		    				}
		    			}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Loop counters are fields shared by every loop in this class, so after a loop they keep their
     * end value (icurCard 7, icurFigure 4, icurSymb 6).
     */
    private Integer icurSymb; 
    
    private Integer icurCard;
    private Integer icurFigure;
    
    /**
     * Turns the selected card to its bitmap face and hides all overlays drawn on it. For an iCard
     * outside 1..6 no bitmap is built or set. An exception stops the remaining steps, so some
     * overlays can stay visible.
     */
    void swapCard() {
        try {
        	
	    	if (iCard == 1 && bCards[0] == null)
	    		bCards[0] = createCard(0);
	    	if (iCard == 2 && bCards[1] == null)
	    		bCards[1] = createCard(1);
	    	if (iCard == 3 && bCards[2] == null)
	    		bCards[2] = createCard(2);
	    	if (iCard == 4 && bCards[3] == null)
	    		bCards[3] = createCard(3);
	    	if (iCard == 5 && bCards[4] == null)
	    		bCards[4] = createCard(4);
	    	if (iCard == 6 && bCards[5] == null)
	    		bCards[5] = createCard(5);
    		
            ivCard.setAlpha(1);
            if (iCard == 1)
            	ivCard.setImageBitmap(bCards[0]);
            if (iCard == 2)
            	ivCard.setImageBitmap(bCards[1]);
            if (iCard == 3)
            	ivCard.setImageBitmap(bCards[2]);
            if (iCard == 4)
            	ivCard.setImageBitmap(bCards[3]);
            if (iCard == 5)
            	ivCard.setImageBitmap(bCards[4]);
            if (iCard == 6)
            	ivCard.setImageBitmap(bCards[5]);
            ivCard.setBackgroundResource(R.drawable.border_no_inside_white);
            bSwap = true;
            ivCard.setScaleType(ImageView.ScaleType.FIT_XY);

            
            for (icurFigure=1; icurFigure <= 3; icurFigure++) {
    			for (icurSymb=1; icurSymb <= 5; icurSymb++) {
    				if ((icurFigure ==1 && icurSymb <=3) || (icurFigure ==2 && icurSymb <=4) || (icurFigure ==3 && icurSymb <=5)) {
	    				int key = icurFigure*10 + icurSymb;
	    				hmivCardSymbs.get(key).setVisibility(View.INVISIBLE);
    				}
    			}
            }

            ivCardEvent.setVisibility(View.INVISIBLE);
            tvCardEvent.setVisibility(View.INVISIBLE);
            ivCardStep1.setVisibility(View.INVISIBLE);
            ivCardStep2.setVisibility(View.INVISIBLE);
            ivCardStep3.setVisibility(View.INVISIBLE);
            ivResetCard.setVisibility(View.INVISIBLE);
            ivJokerCard.setVisibility(View.INVISIBLE);
            tvJokerCard.setVisibility(View.INVISIBLE);
            tvCardlvl.setVisibility(View.INVISIBLE);
            


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Card index i is 0-based, so the symbol keys use i + 1; for i = 0, figure 2, symbol 4 the key
     * is 124.
     */
    void swapCard(int i) {
        try {
        	
	    	if (bCards[i] == null)
	    		bCards[i] = createCard(i);
    		
            ivCards[i].setAlpha(1);
            ivCards[i].setImageBitmap(bCards[i]);
            ivCards[i].setBackgroundResource(R.drawable.border_no_back_no);
            bSwaps[i] = true;
            ivCards[i].setScaleType(ImageView.ScaleType.FIT_XY);

            
            for (icurFigure=1; icurFigure <= 3; icurFigure++) {
    			for (icurSymb=1; icurSymb <= 5; icurSymb++) {
    				if ((icurFigure ==1 && icurSymb <=3) || (icurFigure ==2 && icurSymb <=4) || (icurFigure ==3 && icurSymb <=5)) {
	    				int key = (i+1)*100 + icurFigure*10 + icurSymb;
	    				hmivCardsSymbs.get(key).setVisibility(View.INVISIBLE);
    				}
    			}
            }

            ivCardsEvent[i].setVisibility(View.INVISIBLE);
            tvCardsEvent[i].setVisibility(View.INVISIBLE);
            ivCardsStep1[i].setVisibility(View.INVISIBLE);
            ivCardsStep2[i].setVisibility(View.INVISIBLE);
            ivCardsStep3[i].setVisibility(View.INVISIBLE);
            ivResetCards[i].setVisibility(View.INVISIBLE);
            ivJokerCards[i].setVisibility(View.INVISIBLE);
            tvJokerCards[i].setVisibility(View.INVISIBLE);
            tvCardslvl[i].setVisibility(View.INVISIBLE);
            


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void resetLoadedSymbs() {
        for (int i = 0; i <= 5; i++) {
            ivCardsSymb[i].setColorFilter(getResources().getColor(R.color.gold), android.graphics.PorterDuff.Mode.SRC_ATOP);
            // When no card is selected, only the small card symbols are recoloured.
            if (iCard != -1)
                ivCardSymb.setColorFilter(getResources().getColor(R.color.gold), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    void disableLoadedSymbs() {
        for (int i = 0; i <= 5; i++) {
            ivCardsSymb[i].setColorFilter(getResources().getColor(R.color.goldGrey), android.graphics.PorterDuff.Mode.SRC_ATOP);
            if (iCard != -1)
                ivCardSymb.setColorFilter(getResources().getColor(R.color.goldGrey), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    /// START Initializing and flashing buttons

    // Blinks the button three times, waits, then starts over
    void flashButton(final ImageView ivButton) {

        buttonFlash1 = new Runnable() {
            Runnable endAction2 = new Runnable() {
                Runnable endAction3 = new Runnable() {
                    Runnable endAction4 = new Runnable() {
                        Runnable endAction5 = new Runnable() {
                            Runnable endAction6 = new Runnable() {
                                Runnable endAction7 = new Runnable() {
                                    public void run() {
                                        // The restart reads the buttonFlash1 field when it runs,
                                        // so after another call the loop continues with the newest
                                        // button.
                                        ivButton.animate().setDuration(4000)
                                                .withEndAction(buttonFlash1).start();
                                    }
                                };

                                public void run() {
                                    ivButton.animate().setDuration(400).alpha(1.0f)
                                            .withEndAction(endAction7).start();
                                }
                            };

                            public void run() {
                                ivButton.animate().setDuration(400).alpha(0.3f)
                                        .withEndAction(endAction6).start();
                            }
                        };

                        public void run() {
                            ivButton.animate().setDuration(400).alpha(1.0f)
                                    .withEndAction(endAction5).start();
                        }
                    };

                    public void run() {
                        ivButton.animate().setDuration(400).alpha(0.3f)
                                .withEndAction(endAction4).start();
                    }
                };

                public void run() {
                    ivButton.animate().setDuration(400) .alpha(1.0f)
                            .withEndAction(endAction3).start();
                }
            };

            public void run() {
                ivButton.animate().setDuration(400).alpha(0.3f)
                        .withEndAction(endAction2).start();
            }
        };
        // An animation with no property change works only as a 4000 ms delay before the first
        // blink.
        ivButton.animate().setDuration(4000).withEndAction(buttonFlash1)
                .start();
    }

    /**
     * idMessage is the name of a string resource; a name that does not resolve gives id 0, and
     * getString then throws.
     */
    void showHelp(String idMessage) {
        tvMessage.setVisibility(View.INVISIBLE);
        tvMessage.setText("");
        // Stops a message still running, so its end actions do not hide or rescale the new one.
        tvMessage.animate().cancel();
        tvMessage.clearAnimation();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // The view is already at 0.8, so this step only holds the message for 2000 ms.
                    tvMessage.animate().setDuration(2000).scaleX(0.8f).scaleY(0.8f).withEndAction(new Runnable() {
                        public void run() {
                            try {
                                tvMessage.setVisibility(View.INVISIBLE);
                                // Hides the message and snaps the scale to 4, so every later
                                // message shrinks from 4 to 0.8. Total visible time is duration +
                                // 2000 ms, 3500 ms with the default 1500.
                                tvMessage.animate().setDuration(0).scaleX(4f).scaleY(4f)
                                        .start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        int idmsg = getResources().getIdentifier(idMessage, "string",
                getPackageName());

        tvMessage.setText(DataHolder.res.getString(idmsg));
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.animate().setDuration(duration).scaleX(0.8f).scaleY(0.8f).withEndAction(r).start();
    }
    // STOP Initializing and flashing buttons


}
