package games.dixes;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

	private HashMap<Integer, ImageView> hmivCardsSymbs;
	private HashMap<Integer, ImageView> hmivCardSymbs;
	private HashMap<Integer, Boolean> hmbSymb;
	
	private boolean bSolo;
	private boolean bWithDixes;
	private boolean bSoloPlay;
	private boolean bFirstRoll;
	boolean bFinalFound;
	
	private int[] iSymbLoadedCards;
	private int[] iDixesUsage;
	private int[] iJokerCards;
	private int iCard;
	private int iSelectType;
	
	private boolean bZoom;

	private int curSoloCard;
	private int possibleSoloCard;

	private JSONObject[] jRollDixe;
	private boolean[] bFoundFalse;
	private int iHelp;
	private int iHelpStep;
	private boolean bHelp110;
	private int iHelpStepSave;

	
	/**
	 * Handles a tap on one symbol. curCard is 0-based, curFigure is 1 to 3 and curSymb runs from 1
	 * up to the figure's symbol count (3, 4 or 5). Symbols are found in figure order, and only
	 * while no selection is pending.
	 */
	void symbOnClick(int curCard, int curFigure, int curSymb){
		try{
			Log.d("GameOnCard", "symbOnClick - curCard : " + curCard + "; iSelectType : " + iSelectType + "; curFigure : " + curFigure + "; curSymb : " + curSymb + "; soloPlay : " + bSoloPlay + "; curSoloCard : " + curSoloCard);
			// In solo, only taps on the card being played, or any card if none is set yet, are
			// handled. Outside solo every tap passes this check.
			if(curSoloCard == -1 || curSoloCard == curCard || !bSolo){
				// Symbol keys: card (1-based) * 100 + figure * 10 + symbol
				int iCurDixe = (curCard + 1) * 100;
				// For example, card 0, figure 2, symbol 3 gives 100 + 20 + 3 = 123 on the board
				// and 23 on the enlarged card.
				Integer iCurSymb = iCurDixe + (curFigure * 10) + curSymb;
				Integer iCurRoleSymb = (curFigure * 10) + curSymb;
				// Symbol of the dixe currently marked as loaded, if any
				int iCurLoadedSymb = -1;
				// Needs at least six entries in both arrays. If several entries hold 3000003, the
				// last one wins. If none does, the value stays -1.
				for(int i = 0; i <= 5; i++){
					if(iDixesUsage[i] == 3000003){ 
						iCurLoadedSymb = iSymbLoadedCards[i];
					}
				}
				
				// A nonzero iSelectType means a symbol is waiting for a dixe choice. Symbol taps
				// are then ignored until it returns to 0.
				if(iSelectType == 0){
					Log.d("GameOnCard", "1");
					
					// Outside solo the tapped card becomes the current card. In solo it is only
					// recorded in possibleSoloCard and curSoloCard is left unchanged.
					if(!bSolo){
						curSoloCard = curCard;
					} else {
						possibleSoloCard = curCard;
					}
					
					// Figure 1 has no prerequisite. Figures 2 and 3 are only open once the
					// previous figure is complete.
					if(curFigure == 1){
						// Get unboxes the Boolean, so every key used here must be in hmbSymb. A
						// missing key throws, the catch below takes it, and checkEndAction is
						// skipped.
						if(hmbSymb.get(iCurSymb) == true){
							Log.d("GameOnCard", "2");
							// Tapping a found symbol undoes it, but only in solo, and only on the
							// first roll or when no solo play is running.
							if(bSolo && (bFirstRoll || !bSoloPlay)){
								Log.d("GameOnCard", "3");
								// The undo is refused once any figure 2 symbol is found, because
								// figure 2 depends on figure 1 being complete.
								if(!hmbSymb.get(iCurDixe + 21) && !hmbSymb.get(iCurDixe + 22) && !hmbSymb.get(iCurDixe + 23) && !hmbSymb.get(iCurDixe + 24)){
									Log.d("GameOnCard", "4");
									hmbSymb.put(iCurSymb, false);
									hmivCardsSymbs.get(iCurSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    }
								    if(bSolo && !bWithDixes){
								    	freeDixe(iCurSymb);
								    }
									
									// Figure 1 is open again and figure 2 is dimmed, because its
									// prerequisite no longer holds.
									hmivCardsSymbs.get(iCurDixe + 11).setAlpha(1);
								    hmivCardsSymbs.get(iCurDixe + 12).setAlpha(1);
								    hmivCardsSymbs.get(iCurDixe + 13).setAlpha(1);
								    
								    hmivCardsSymbs.get(iCurDixe + 21).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 22).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 23).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 24).setAlpha(.5f);
								    if(iCard != -1){
									    hmivCardSymbs.get(11).setAlpha(1);
									    hmivCardSymbs.get(12).setAlpha(1);
									    hmivCardSymbs.get(13).setAlpha(1);
									    
									    hmivCardSymbs.get(21).setAlpha(.5f);
									    hmivCardSymbs.get(22).setAlpha(.5f);
									    hmivCardSymbs.get(23).setAlpha(.5f);
									    hmivCardSymbs.get(24).setAlpha(.5f);
								    }
								}
							}
						} else if(bSolo && (!bSoloPlay || curSoloCard != curCard && curSoloCard != -1)){
							if(bSolo && !bSoloPlay){
								showHelp("msg_games_oncard_roll");
							}
						} else {
							// Without physical dixes, the tap is checked against the rolled dixes.
							// Otherwise the tap is taken as found straight away, in the else
							// branch below.
							if(bSolo && !bWithDixes){
								JSONObject jCurDixe = jRollDixe[curCard];
								JSONObject jCurDixeFigure = jCurDixe.getJSONObject("figures");
								boolean[] bFound = searchDixeForSymb(jCurDixeFigure.getJSONObject("f" + curFigure).getInt("s" + curSymb));
								// Arrays.equals also compares lengths, so bFoundFalse must be as
								// long as bFound. If no dixe shows the symbol, nothing changes for
								// this tap.
								if(!Arrays.equals(bFound, bFoundFalse)){
									checkAndPlaceFoundSymb(bFound, curCard, curFigure, curSymb);
									// bFinalFound is a field, so it must describe this tap by the
									// time checkAndPlaceFoundSymb returns.
									if(bFinalFound){
										hmbSymb.put(iCurSymb, true);
										
										// Found symbols are green in figure 1, purple in figure 2
										// and red in figure 3, both on the board and on the
										// enlarged card.
										hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
									    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_green_inside_white);
									    if(iCard != -1){
											hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_green_inside_white);
									    }
									    if(bSolo){
									    	switchSolo();
									    }
									    finishCardCombi1(curCard);
									} else {
										// iSelectType keeps this key on the setUsable path below,
										// which blocks further symbol taps. It is cleared only
										// when the figure completes on its own.
										iSelectType = iCurSymb;
										// Count jokers, a matching dixe and the symbols of the figure
										// that are already found or match the loaded symbol
										
										int iNeedJoker = iJokerCards[curCard];
										// For example, one joker plus a matching dixe plus s1
										// already found gives 1 + 1 + 1 = 3, which completes
										// figure 1 without a choice.
										if(bFound[0] || bFound[1] || bFound[2] || bFound[3] || bFound[4] || bFound[5]){
											iNeedJoker = iNeedJoker + 1;
										}
										if(hmbSymb.get(iCurDixe + 11) || jCurDixeFigure.getJSONObject("f1").getInt("s1") == iCurLoadedSymb){
											iNeedJoker = iNeedJoker + 1;
										}
										if(hmbSymb.get(iCurDixe + 12) || jCurDixeFigure.getJSONObject("f1").getInt("s2") == iCurLoadedSymb){
											iNeedJoker = iNeedJoker + 1;
										}
										if(hmbSymb.get(iCurDixe + 13) || jCurDixeFigure.getJSONObject("f1").getInt("s3") == iCurLoadedSymb){
											iNeedJoker = iNeedJoker + 1;
										}
										// Only an exact total completes the figure. A total above
										// 3 also goes to setUsable, so the player picks the dixe.
										if(iNeedJoker != 3){
											setUsable(bFound);
											// Help step 110 is shown once per bHelp110. The
											// current step is saved in iHelpStepSave first.
											if(iHelp == 1 && !bHelp110){
												bHelp110 = true;
												iHelpStepSave = iHelpStep;
												iHelpStep = 110;
												hideHelper();
											}
										} else {
											Log.d("GameOnCardActivity", "animateSymb 11");
										    // The card is zoomed only when no card is already
										    // enlarged, meaning iCard is -1.
										    if(bZoom){
										    	if(iCard == -1){
										    		doZoom(curCard);
										    	}
										    }
								    		animateSymb(curCard);
									    	hmbSymb.put(iCurSymb, true);
											hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_green_inside_white);
									    	if(iCard != -1){
												hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_green_inside_white);
										    }
										    validateCombi(curCard);
										    
										    iSelectType = 0;
										}
									}
								}
							} else {
								// With physical dixes, or outside solo, the tap itself counts as
								// proof. The symbol is marked found without checking a roll.
								hmbSymb.put(iCurSymb, true);
								hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
							    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_green_inside_white);
						    	if(iCard != -1){
									hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.greenSymbs), PorterDuff.Mode.SRC_ATOP);
								    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_green_inside_white);
							    }
								    
						    	if(bZoom && iCard == -1){
								    doZoom(curCard);
								}
						    	
						    	if(bSolo){
						    		switchSolo();
						    	}
						    	// iSelectType holds the symbol key only while animateSymb runs. It
						    	// is reset right after, so later taps are not blocked.
						    	iSelectType = iCurSymb;
						    	animateSymb(curCard);
						    	iSelectType = 0;
							    
							    finishCardCombi1(curCard);
							}
							
							// When all three symbols are found, the card's combination is freed
							// and the symbols are shown again. The same check closes figure 2 and
							// figure 3 below.
							if(hmbSymb.get(iCurDixe + 11) && hmbSymb.get(iCurDixe + 12) && hmbSymb.get(iCurDixe + 13)){
								freeCardCombi(curCard);
								showSymbs();
							}
						}
					} else if(curFigure == 2) {
						// Figure 2 taps do nothing until s1 to s3 of figure 1 are all found.
						if(hmbSymb.get(iCurDixe + 11) && hmbSymb.get(iCurDixe + 12) && hmbSymb.get(iCurDixe + 13)){
							if(hmbSymb.get(iCurSymb) == true){
								// The undo also needs every figure 3 symbol to be unfound, for the
								// same reason as in figure 1.
								if(bSolo && (bFirstRoll || !bSoloPlay) && !hmbSymb.get(iCurDixe + 31) && !hmbSymb.get(iCurDixe + 32) && !hmbSymb.get(iCurDixe + 33) && !hmbSymb.get(iCurDixe + 34) && !hmbSymb.get(iCurDixe + 35)){
									hmbSymb.put(iCurSymb, false);
									hmivCardsSymbs.get(iCurSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    }
								    if(bSolo && !bWithDixes){
								    	freeDixe(iCurSymb);
								    }
								    
									hmivCardsSymbs.get(iCurDixe + 21).setAlpha(1);
								    hmivCardsSymbs.get(iCurDixe + 22).setAlpha(1);
								    hmivCardsSymbs.get(iCurDixe + 23).setAlpha(1);
								    hmivCardsSymbs.get(iCurDixe + 24).setAlpha(1);
								    hmivCardsSymbs.get(iCurDixe + 31).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 32).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 33).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 34).setAlpha(.5f);
								    hmivCardsSymbs.get(iCurDixe + 35).setAlpha(.5f);
								    if(iCard != -1){
									    hmivCardSymbs.get(21).setAlpha(1);
									    hmivCardSymbs.get(22).setAlpha(1);
									    hmivCardSymbs.get(23).setAlpha(1);
									    hmivCardSymbs.get(24).setAlpha(1);
									    hmivCardSymbs.get(31).setAlpha(.5f);
									    hmivCardSymbs.get(32).setAlpha(.5f);
									    hmivCardSymbs.get(33).setAlpha(.5f);
									    hmivCardSymbs.get(34).setAlpha(.5f);
									    hmivCardSymbs.get(35).setAlpha(.5f);
								    }
								}
							} else if(bSolo && (!bSoloPlay || curSoloCard != curCard && curSoloCard != -1)){
								if(bSolo && !bSoloPlay){
									showHelp("msg_games_oncard_roll");
								}
							} else {
								if(bSolo && !bWithDixes){
									JSONObject jCurDixe = jRollDixe[curCard];
									JSONObject jCurDixeFigure = jCurDixe.getJSONObject("figures");
									boolean[] bFound = searchDixeForSymb(jCurDixeFigure.getJSONObject("f" + curFigure).getInt("s" + curSymb));
									if(!Arrays.equals(bFound, bFoundFalse)){
										checkAndPlaceFoundSymb(bFound, curCard, curFigure, curSymb);
										
										if(bFinalFound){
											hmbSymb.put(iCurSymb, true);
											
											hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
									    	if(iCard != -1){
												hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
										    }
										    if(bSolo){
										    	switchSolo();
										    }
										    finishCardCombi2(curCard);
										} else {
											iSelectType = iCurSymb;
											int iNeedJoker = iJokerCards[curCard];
											if(bFound[0] || bFound[1] || bFound[2] || bFound[3] || bFound[4] || bFound[5]){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 21) || jCurDixeFigure.getJSONObject("f2").getInt("s1") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 22) || jCurDixeFigure.getJSONObject("f2").getInt("s2") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 23) || jCurDixeFigure.getJSONObject("f2").getInt("s3") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 24) || jCurDixeFigure.getJSONObject("f2").getInt("s4") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											// Figure 2 has four symbols, so the count must be
											// exactly 4.
											if(iNeedJoker != 4){
												setUsable(bFound);
												if(iHelp == 1 && !bHelp110){
													bHelp110 = true;
													iHelpStepSave = iHelpStep;
													iHelpStep = 110;
													hideHelper();
												}
											} else {
												Log.d("GameOnCardActivity", "animateSymb 12");
											    if(bZoom){
											    	if(iCard == -1){
											    		doZoom(curCard);
											    	}
											    }
								    			animateSymb(curCard);
										    	hmbSymb.put(iCurSymb, true);
												hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
										    	if(iCard != -1){
													hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
												    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
											    }
											    
											    validateCombi(curCard);
											    
											    iSelectType = 0;
											}
										}
									}
								} else {
									hmbSymb.put(iCurSymb, true);
									
									hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.purpleSymbs), PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_purple_inside_white);
								    }
								    
							    	if(bZoom && iCard == -1){
									    doZoom(curCard);
									}
							    	if(bSolo){
							    		switchSolo();
							    	}
							    	iSelectType = iCurSymb;
							    	animateSymb(curCard);
							    	iSelectType = 0;
								    
								    finishCardCombi2(curCard);
								}
								
								if(hmbSymb.get(iCurDixe + 21) && hmbSymb.get(iCurDixe + 22) && hmbSymb.get(iCurDixe + 23) && hmbSymb.get(iCurDixe + 24)){
									freeCardCombi(curCard);
									showSymbs();
								}
							}
						}
					} else if(curFigure == 3) {
						// Figure 3 taps do nothing until all four figure 2 symbols are found.
						if(hmbSymb.get(iCurDixe + 21) && hmbSymb.get(iCurDixe + 22) && hmbSymb.get(iCurDixe + 23) && hmbSymb.get(iCurDixe + 24)){
							if(hmbSymb.get(iCurSymb)){
								// No later figure depends on figure 3, so the undo has no extra
								// check and changes no alpha.
								if(bSolo && (bFirstRoll || !bSoloPlay)){
									hmbSymb.put(iCurSymb, false);
									hmivCardsSymbs.get(iCurSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_black_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_black_inside_white);
								    }
									if(bSolo && !bWithDixes){
								    	freeDixe(iCurSymb);
								    }
								}
							} else if(bSolo && (!bSoloPlay || curSoloCard != curCard && curSoloCard != -1)){
								if(bSolo && !bSoloPlay){
									showHelp("msg_games_oncard_roll");
								}
							} else {
								if(bSolo && !bWithDixes){
									JSONObject jCurDixe = jRollDixe[curCard];
									JSONObject jCurDixeFigure = jCurDixe.getJSONObject("figures");
									boolean[] bFound = searchDixeForSymb(jCurDixeFigure.getJSONObject("f" + curFigure).getInt("s" + curSymb));
									if(!Arrays.equals(bFound, bFoundFalse)){
										checkAndPlaceFoundSymb(bFound, curCard, curFigure, curSymb);
										
										if(bFinalFound){
											hmbSymb.put(iCurSymb, true);
											
											hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
										    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_red_inside_white);
									    	if(iCard != -1){
												hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_red_inside_white);
										    }
										    
										    if(bSolo){
										    	switchSolo();
										    }
										    finishCardCombi3(curCard);
										} else {
											iSelectType = iCurSymb;
											int iNeedJoker = iJokerCards[curCard];
											if(bFound[0] || bFound[1] || bFound[2] || bFound[3] || bFound[4] || bFound[5]){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 31) || jCurDixeFigure.getJSONObject("f3").getInt("s1") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 32) || jCurDixeFigure.getJSONObject("f3").getInt("s2") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 33) || jCurDixeFigure.getJSONObject("f3").getInt("s3") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 34) || jCurDixeFigure.getJSONObject("f3").getInt("s4") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											if(hmbSymb.get(iCurDixe + 35) || jCurDixeFigure.getJSONObject("f3").getInt("s5") == iCurLoadedSymb){
												iNeedJoker = iNeedJoker + 1;
											}
											// Figure 3 has five symbols, so the count must be
											// exactly 5.
											if(iNeedJoker != 5){
												setUsable(bFound);
												if(iHelp == 1 && !bHelp110){
													bHelp110 = true;
													iHelpStepSave = iHelpStep;
													iHelpStep = 110;
													hideHelper();
												}
											} else {
												Log.d("GameOnCardActivity", "animateSymb 13");
											    if(bZoom){
											    	if(iCard == -1){
											    		doZoom(curCard);
											    	}
											    }
								    			
								    			animateSymb(curCard);
										    	hmbSymb.put(iCurSymb, true);
												hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
											    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_red_inside_white);
										    	if(iCard != -1){
													hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
												    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_red_inside_white);
											    }
											    
											    validateCombi(curCard);
											    
											    iSelectType = 0;
											}
										}
									}
								} else {
									hmbSymb.put(iCurSymb, true);
									
									hmivCardsSymbs.get(iCurSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
								    hmivCardsSymbs.get(iCurSymb).setBackgroundResource(R.drawable.border_red_inside_white);
							    	if(iCard != -1){
										hmivCardSymbs.get(iCurRoleSymb).setColorFilter(getResources().getColor(R.color.redSymbs), PorterDuff.Mode.SRC_ATOP);
									    hmivCardSymbs.get(iCurRoleSymb).setBackgroundResource(R.drawable.border_red_inside_white);
								    }
								    
							    	if(bZoom && iCard == -1){
									    doZoom(curCard);
									}
							    	if(bSolo){
							    		switchSolo();
							    	}
							    	iSelectType = iCurSymb;
							    	animateSymb(curCard);
							    	iSelectType = 0;
								    
								    finishCardCombi3(curCard);
								}
								
								// Completing figure 3 frees the combination but does not call
								// showSymbs.
								if(hmbSymb.get(iCurDixe + 31) && hmbSymb.get(iCurDixe + 32) && hmbSymb.get(iCurDixe + 33) && hmbSymb.get(iCurDixe + 34)){
									if(hmbSymb.get(iCurDixe + 35)){
										freeCardCombi(curCard);
									}
								}
							}
						}
					}
				}
			} else {
				// Click on another card than the one being played solo
				if(bSolo && !bSoloPlay){
					showHelp("msg_games_oncard_roll");
				} else if(iHelp == 1){
					iHelpStepSave = iHelpStep;
					iHelpStep = 120;
					hideHelper();
				}
			}
			
			// Runs after every handled tap, including ignored ones, but not after an exception.
			checkEndAction();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
}
