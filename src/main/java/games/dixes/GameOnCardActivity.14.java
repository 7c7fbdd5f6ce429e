package games.dixes;

import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {
	/**
	 * Target y positions for the rows that are not active. The first index is 0 for cards 1 to 3,
	 * 1 for cards 4 to 6 and 2 for the single view in hmivCardSymbs. The second index is the
	 * combination row, from 0 to 2.
	 */
	private float[][] fHeightSymboles;
	/**
	 * Symbols of the single card iCard, keyed row*10+position. Rows hold 3, 4 and 5 symbols, so 23
	 * is row 2, position 3.
	 */
	private HashMap<Integer, ImageView> hmivCardSymbs;
	/**
	 * Symbols of all six cards, keyed card*100+row*10+position with cards 1 to 6. For example, 412
	 * is card 4, row 1, position 2.
	 */
	private HashMap<Integer, ImageView> hmivCardsSymbs;
	/**
	 * Uses the same keys as hmivCardsSymbs. Lookups are unboxed, so a key with no entry throws
	 * NullPointerException.
	 */
	private HashMap<Integer, Boolean> hmbSymb;
	private AppCompatTextView tvMessage;
	private TextView tvNext;
	private TextView tvAction;
	private ImageView ivNext;
	private ImageView ivAction;
	/**
	 * This is a field, not a local variable, so after showSymbs it is left at 7.
	 */
	private Integer icurCard ;
	private int duration = 1500;
	private ImageView[] curDixe;
	private ImageView[] curFigureDixe;
	private boolean bShowSymbs;
	private boolean bSolo;
	private boolean bSoloPlay;
	private boolean[] bFinalizeCards ;
	private boolean[] bSwaps;
	private boolean bSwap;
	/**
	 * Per card (index 0 to 5), the number of finished combination rows. It is also the index of
	 * the row now being played: 0 means row 1 and 2 means row 3.
	 */
	private int[] iCardCombi;
	private int[] iJokerCards;

	/**
	 * One-based card number, or -1 when no single card is shown.
	 */
	private int iCard;
	private boolean bCanPlay;
	private int[] iDixesUsage;
	private JSONObject[] jRollDixe;
	private int[] iSymbLoadedCards;
	private int iHelp;
	private int iHelpStep;
	private int iHelpStepSave;
	private boolean bHelp400;

	/**
	 * For every unfinished card, only the active row is made visible (unless its swap flag is set)
	 * and passed to upSymb or dropSymb. Card 0 in those calls means the single view. When
	 * bShowSymbs is set, the other rows are moved to their stored y positions; otherwise they are
	 * hidden.
	 */
	void showSymbs() {
		if (bShowSymbs) {
			for (icurCard = 1;icurCard <= 6;icurCard++) {
				if (!bFinalizeCards[icurCard - 1]) {
					if (iCardCombi[icurCard - 1] == 0) {
						for (int i = 1; i <= 3; i++) {
							// Use symbol if swap isn't activated
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.VISIBLE);
							}
							upSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								// A duration of 1 ms places the view at once instead of animating
								// it.
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[1][1]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[0][1]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 5; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[1][2]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[0][2]).setDuration(1).start();
							}
						}
					} else if (iCardCombi[icurCard - 1] == 1) {
						for (int i = 1; i <= 3; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[1][0]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[0][0]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 4; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.VISIBLE);
							}
							upSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[1][2]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+30+i).animate().y(fHeightSymboles[0][2]).setDuration(1).start();
							}
						}

					} else if (iCardCombi[icurCard - 1] == 2) {
						for (int i = 1; i <= 3; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[1][0]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+10+i).animate().y(fHeightSymboles[0][0]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 4; i++) {
							if (icurCard!=1&&icurCard!=2&&icurCard!=3) {
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[1][1]).setDuration(1).start();
							}
							else {
								hmivCardsSymbs.get(icurCard*100+20+i).animate().y(fHeightSymboles[0][1]).setDuration(1).start();
							}
						}
						for (int i = 1; i <= 5; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.VISIBLE);
							}
							upSymb(icurCard, 3, i);
						}
					}
				}
			}
			// iCard is 1-based, so it is shifted to index the per-card arrays.
			if (iCard!=-1) {
				Log.d("GameOnCard", "iCard : " + iCard);
				if (!bFinalizeCards[iCard - 1]) {
					if (iCardCombi[iCard - 1] == 0) {
						for (int i = 1; i <= 3; i++) {
							if (!bSwap) {
								hmivCardSymbs.get(10 + i).setVisibility(View.VISIBLE);
							}
							upSymb(0, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardSymbs.get(20 + i).animate().y(fHeightSymboles[2][1]).setDuration(1).start();
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardSymbs.get(30 + i).animate().y(fHeightSymboles[2][2]).setDuration(1).start();
						}
					} else if (iCardCombi[iCard - 1] == 1) {
						for (int i = 1; i <= 3; i++) {
							hmivCardSymbs.get(10 + i).animate().y(fHeightSymboles[2][0]).setDuration(1).start();
						}
						for (int i = 1; i <= 4; i++) {
							if (!bSwap) {
								hmivCardSymbs.get(20 + i).setVisibility(View.VISIBLE);
							}

							upSymb(0, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardSymbs.get(30 + i).animate().y(fHeightSymboles[2][2]).setDuration(1).start();
						}

					} else if (iCardCombi[iCard - 1] == 2) {
						for (int i = 1; i <= 3; i++) {
							hmivCardSymbs.get(10 + i).animate().y(fHeightSymboles[2][0]).setDuration(1).start();
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardSymbs.get(20 + i).animate().y(fHeightSymboles[2][1]).setDuration(1).start();
						}
						for (int i = 1; i <= 5; i++) {
							if (!bSwap) {
								hmivCardSymbs.get(30 + i).setVisibility(View.VISIBLE);
							}
							upSymb(0, 3, i);
						}
					}
				}
			}
		} else {
			for (icurCard = 1;icurCard <= 6;icurCard++) {
				if (!bFinalizeCards[icurCard - 1]) {
					if (iCardCombi[icurCard - 1] == 0) {
						for (int i = 1; i <= 3; i++) {
							// Use symbol if swap isn't activated
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.VISIBLE);
							}
							dropSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 3, i);
						}
					} else if (iCardCombi[icurCard - 1] == 1) {
						for (int i = 1; i <= 3; i++) {
							hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.VISIBLE);
							}
							dropSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 3, i);
						}

					} else if (iCardCombi[icurCard - 1] == 2) {
						for (int i = 1; i <= 3; i++) {
							hmivCardsSymbs.get(icurCard*100+10+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 1, i);
						}
						for (int i = 1; i <= 4; i++) {
							hmivCardsSymbs.get(icurCard*100+20+i).setVisibility(View.INVISIBLE);
							dropSymb(icurCard, 2, i);
						}
						for (int i = 1; i <= 5; i++) {
							if (!bSwaps[icurCard - 1]) {
								hmivCardsSymbs.get(icurCard*100+30+i).setVisibility(View.VISIBLE);
							}
							dropSymb(icurCard, 3, i);
						}
					}
				}
			}

			if (iCard!=-1) {
			if (!bFinalizeCards[iCard - 1]) {
				if (iCardCombi[iCard - 1] == 0) {
					for (int i = 1; i <= 3; i++) {
						Log.d("GameOnCard", "bSwap : "+ bSwap);
						if (!bSwap) {
							hmivCardSymbs.get(10 + i).setVisibility(View.VISIBLE);
						}
						dropSymb(0, 1, i);
					}
					for (int i = 1; i <= 4; i++) {
						hmivCardSymbs.get(20 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 5; i++) {
						hmivCardSymbs.get(30 + i).setVisibility(View.INVISIBLE);
					}
				} else if (iCardCombi[iCard - 1] == 1) {
					for (int i = 1; i <= 3; i++) {
						hmivCardSymbs.get(10 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 4; i++) {
						if (!bSwap) {
							hmivCardSymbs.get(20 + i).setVisibility(View.VISIBLE);
						}
						dropSymb(0, 2, i);
					}
					for (int i = 1; i <= 5; i++) {
						hmivCardSymbs.get(30 + i).setVisibility(View.INVISIBLE);
					}
				} else if (iCardCombi[iCard - 1] == 2) {
					for (int i = 1; i <= 3; i++) {
						hmivCardSymbs.get(10 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 4; i++) {
						hmivCardSymbs.get(20 + i).setVisibility(View.INVISIBLE);
					}
					for (int i = 1; i <= 5; i++) {
						if (!bSwap) {
							hmivCardSymbs.get(30 + i).setVisibility(View.VISIBLE);
						}
						dropSymb(0, 3, i);
					}
				}
			}
			}
		}
	}

	/**
	 * Here icard is 0-based, unlike iCard. Row 1 counts as complete when the card's jokers plus
	 * the row-1 symbols already marked in hmbSymb, or equal to the symbol loaded on a dix with
	 * usage 3000003, reach 3. For example, 1 joker and 2 marked symbols gives 3.
	 */
	void finishCardCombi1(int icard) {
		try {
			int iexclude = -1;
			// If several dice have usage 3000003, the last one wins.
			for (int i = 0; i <= 5; i++) {
				if (iDixesUsage[i] == 3000003) {
					iexclude = iSymbLoadedCards[i];
				}
			}
			int loadedcopy = iJokerCards[icard];
			// Every JSON and hmbSymb read happens before any state changes. A missing key
			// therefore ends in the catch and leaves the card untouched. Because of ||, the JSON
			// is only read for symbols that are not yet marked.
			if (hmbSymb.get((icard + 1) * 100 + 11)||jRollDixe[icard].getJSONObject("figures").getJSONObject("f1").getInt("s1")==iexclude) {
				loadedcopy++;
			}
			if (hmbSymb.get((icard + 1) * 100 + 12)||jRollDixe[icard].getJSONObject("figures").getJSONObject("f1").getInt("s2")==iexclude) {
				loadedcopy++;
			}
			if (hmbSymb.get((icard + 1) * 100 + 13)||jRollDixe[icard].getJSONObject("figures").getJSONObject("f1").getInt("s3")==iexclude) {
				loadedcopy++;
			}

			// Set combi if combi row 1 != ended && enough symbols loaded
			if (iCardCombi[icard] == 0 && loadedcopy >= 3) {
				// set the combi 1 line 1 to finished (state = 1)
				iCardCombi[icard] = 1;
				// reset combi loaded
				iJokerCards[icard] = 0;
				// In solo mode, play stays locked and the action button dimmed until endAction2
				// runs at the end of the message animation.
				if (bSolo) {
					bCanPlay=false;
					Log.d("GameOnCardActivity", "finishCardCombi1 set bPlay false");
					bSoloPlay = false;
					ivAction.setAlpha(0.5f);
					tvAction.setAlpha(0.5f);
					ivNext.setVisibility(View.INVISIBLE);
					tvNext.setVisibility(View.INVISIBLE);
				}
				// All three row-1 symbols are marked, including those covered by a joker or the
				// excluded symbol.
				hmbSymb.put((icard + 1) * 100 + 11, true);
				hmbSymb.put((icard + 1) * 100 + 12, true);
				hmbSymb.put((icard + 1) * 100 + 13, true);
				loadJoker(3000105);
				loadJoker(3000009);
				// clean darkened Symb
				clearLoadedCombiEffect();
				// free card combi
				freeCardCombi(icard);

				hmivCardsSymbs.get((icard + 1) * 100 + 11).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
				hmivCardsSymbs.get((icard + 1) * 100 + 11).setBackgroundResource(R.drawable.border_green_inside_white);
				hmivCardsSymbs.get((icard + 1) * 100 + 11).setAlpha(0.5f);
				hmivCardsSymbs.get((icard + 1) * 100 + 12).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
				hmivCardsSymbs.get((icard + 1) * 100 + 12).setBackgroundResource(R.drawable.border_green_inside_white);
				hmivCardsSymbs.get((icard + 1) * 100 + 12).setAlpha(0.5f);
				hmivCardsSymbs.get((icard + 1) * 100 + 13).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
				hmivCardsSymbs.get((icard + 1) * 100 + 13).setBackgroundResource(R.drawable.border_green_inside_white);
				hmivCardsSymbs.get((icard + 1) * 100 + 13).setAlpha(0.5f);
				// Show valid symbols
				hmivCardsSymbs.get((icard + 1) * 100 + 21).setAlpha(1);
				hmivCardsSymbs.get((icard + 1) * 100 + 22).setAlpha(1);
				hmivCardsSymbs.get((icard + 1) * 100 + 23).setAlpha(1);
				hmivCardsSymbs.get((icard + 1) * 100 + 24).setAlpha(1);

				if (iCard!=-1) {
					hmivCardSymbs.get(11).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
					hmivCardSymbs.get(11).setBackgroundResource(R.drawable.border_green_inside_white);
					hmivCardSymbs.get(11).setAlpha(0.5f);
					hmivCardSymbs.get(12).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
					hmivCardSymbs.get(12).setBackgroundResource(R.drawable.border_green_inside_white);
					hmivCardSymbs.get(12).setAlpha(0.5f);
					hmivCardSymbs.get(13).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
					hmivCardSymbs.get(13).setBackgroundResource(R.drawable.border_green_inside_white);
					hmivCardSymbs.get(13).setAlpha(0.5f);
					hmivCardSymbs.get(20+1).setAlpha(1);
					hmivCardSymbs.get(20+2).setAlpha(1);
					hmivCardSymbs.get(20+3).setAlpha(1);
					hmivCardSymbs.get(20+4).setAlpha(1);
				}
				// Timing: the text shrinks to 0.3 over duration (1500 ms), then this runnable
				// holds it for 500 ms at the same scale. endAction2 then hides it, so play comes
				// back about 2000 ms after the row ends.
				Runnable messageAnim = new Runnable() { @Override public void run() {
					tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction2).start();
				}
					Runnable endAction2 = new Runnable() { @Override public void run() {
						tvMessage.setVisibility(View.INVISIBLE);
						// Snaps the scale back to 4 so the next message starts large and shrinks
						// again.
						tvMessage.animate().setDuration(0).scaleX(4f).scaleY(4f).start();
						if (bSolo) {
							bCanPlay = true;
							ivAction.setAlpha(1f);
							tvAction.setAlpha(1f);
							ivAction.setImageResource(R.drawable.bouton_vert);
							tvAction.setText(DataHolder.res.getString(R.string.msg_button_reroll));
							// Show the figure of every unused dix and fade the dix out
							for (int i=0;i<=5;i++) {
								if (iDixesUsage[i]==0) {
									curFigureDixe[i].setImageBitmap(createFigureDixe(i));
									curFigureDixe[i].setVisibility(View.VISIBLE);
									curFigureDixe[i].setAlpha(1f);
									curDixe[i].animate().setDuration(200).alpha(0).start();
								}
							}
							flashButton(ivAction);
							// Switch the helper to step 400 once
							if (iHelp==1&&!bHelp400) {
								bHelp400 = true;
								// The current step is kept in iHelpStepSave before the helper
								// jumps to step 400.
								iHelpStepSave = iHelpStep;
								iHelpStep = 400;
								hideHelper();
							}
						}
						if (bSolo) {
							do3000117();
						}
					}  };
				};
				tvMessage.setText(DataHolder.res.getString(R.string.msg_games_combination) + " "+1+ " " + DataHolder.res.getString(R.string.msg_games_ended) +" !");
				tvMessage.setVisibility(View.VISIBLE);
				// The animation is started before the pause flag is set. Both happen in this same
				// call, so the end actions still run later on the UI thread.
				tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(messageAnim).start();
				// Pause the game
				DataHolder.gameOnCardPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
