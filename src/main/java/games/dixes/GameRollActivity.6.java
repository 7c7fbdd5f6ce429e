package games.dixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Runs one roll round. Wheels spin for 2000 ms, then one symbol per chosen dixe is drawn from the
 * most frequent symbols. Each shown symbol is a slot worth 10 points while it is validated.
 */
public class GameRollActivity extends ParentActivity {

	/* Parameters : UI components. */

	private int                              iPlayer;
	private EditText                         etPlayer1;
	private EditText                         etPlayer2;
	private EditText                         etPlayer3;
	private EditText                         etPlayer4;
	private EditText                         etPlayer5;
	private ImageView                        ivAdd2;
	private ImageView                        ivAdd3;
	private ImageView                        ivAdd4;
	private ImageView                        ivAdd5;
	private ImageView                        ivDel2;
	private ImageView                        ivDel3;
	private ImageView                        ivDel4;
	private ImageView                        ivDel5;
	/**
	 * Rebuilt every round. wheel5 and wheel6 exist only once roll has reached 3 and 5.
	 */
	private Wheel                            wheel1;
	private ImageView                        ivSymb1Roll;
	private Wheel                            wheel2;
	private ImageView                        ivSymb2Roll;
	private Wheel                            wheel3;
	private ImageView                        ivSymb3Roll;
	private Wheel                            wheel4;
	private ImageView                        ivSymb4Roll;
	private Wheel                            wheel5;
	private ImageView                        ivSymb5Roll;
	private Wheel                            wheel6;
	private ImageView                        ivSymb6Roll;
	private TextView                         tvDixe1;
	private TextView                         tvDixe2;
	private TextView                         tvDixe3;
	private TextView                         tvDixe4;
	private TextView                         tvDixe5;
	private TextView                         tvDixe6;
	private ImageView                        ivSymb1;
	/**
	 * 0 means no symbol for this dixe. Any other value is a 1-based index into
	 * DataHolder.symboles.
	 */
	int                                      dixe1Symb;
	private ImageView                        ivSymb2;
	int                                      dixe2Symb;
	private ImageView                        ivSymb3;
	int                                      dixe3Symb;
	private ImageView                        ivSymb4;
	int                                      dixe4Symb;
	private ImageView                        ivSymb5;
	int                                      dixe5Symb;
	private ImageView                        ivSymb6;
	int                                      dixe6Symb;
	private ImageView                        ivRoll                   = null;
	private TextView                         tvRoll;
	private ImageView                        ivStop                   = null;
	private TextView                         tvStop;
	private ImageView                        ivFail                   = null;
	private TextView                         tvFail;
	private TextView                         tvAddScore;

	/* Internal components. */

	private String                           skill1Type;
	/**
	 * Compared against the literal figure to decide which skills are reset each round.
	 */
	private String                           skill2Type;
	private String                           skill3Type;
	private String                           skill4Type;
	private String                           skill5Type;
	private String                           skill6Type;
	/**
	 * There is one entry per player, indexed by iPlayer - 1. A value of 2 on a figure skill
	 * returns to 1 at the start of that player's next round.
	 */
	private int[]                            skill1Status;
	private int[]                            skill2Status;
	private int[]                            skill3Status;
	private int[]                            skill4Status;
	private int[]                            skill5Status;
	private int[]                            skill6Status;
	/**
	 * Indices into vDixes for the dixes in play. The delayed step needs three to six entries.
	 */
	private int[]                            intArray;
	/**
	 * Decides how many wheels spin, which frequency picks start the list, and how many symbols
	 * must be found. It is incremented at the end of each delayed step.
	 */
	private int                              roll;
	/**
	 * Entries are Hashtables with symb1 to symb5 and dixeId keys.
	 */
	private Vector                           vDixes;
	/**
	 * Rises or falls by 10 on each slot toggle and is shown in tvAddScore and tvStop.
	 */
	private int                              addScore;
	/**
	 * These are boxed flags. The delayed step sets them to false before any slot listener is
	 * attached, and a read before that would unbox null.
	 */
	private Boolean                          symb1Validated;
	private Boolean                          symb2Validated;
	private Boolean                          symb3Validated;
	private Boolean                          symb4Validated;
	private Boolean                          symb5Validated;
	private Boolean                          symb6Validated;

	/* Private method : start new round. */

	private void startNewRound() {

		// This try only covers the setup that runs right away. The delayed Runnable executes after
		// the method has returned, so any exception thrown inside it is not handled by the catch
		// below.
		try {

			// The player-entry controls stay hidden for the whole round.
			etPlayer1.setVisibility(View.INVISIBLE);
			etPlayer2.setVisibility(View.INVISIBLE);
			etPlayer3.setVisibility(View.INVISIBLE);
			etPlayer4.setVisibility(View.INVISIBLE);
			etPlayer5.setVisibility(View.INVISIBLE);
			ivAdd2.setVisibility(View.INVISIBLE);
			ivAdd3.setVisibility(View.INVISIBLE);
			ivAdd4.setVisibility(View.INVISIBLE);
			ivAdd5.setVisibility(View.INVISIBLE);
			ivDel2.setVisibility(View.INVISIBLE);
			ivDel3.setVisibility(View.INVISIBLE);
			ivDel4.setVisibility(View.INVISIBLE);
			ivDel5.setVisibility(View.INVISIBLE);
			// The roll button stays hidden until every slot is validated. The delayed step shows
			// stop and fail meanwhile.
			ivRoll.setVisibility(View.INVISIBLE);
			tvRoll.setVisibility(View.INVISIBLE);
			ivSymb1.setVisibility(View.INVISIBLE);
			ivSymb2.setVisibility(View.INVISIBLE);
			ivSymb3.setVisibility(View.INVISIBLE);
			ivSymb4.setVisibility(View.INVISIBLE);
			ivSymb5.setVisibility(View.INVISIBLE);
			ivSymb6.setVisibility(View.INVISIBLE);
			// The first four rolling images always show. The fifth and sixth are turned on further
			// down only when roll reaches 3 or 5.
			ivSymb1Roll.setVisibility(View.VISIBLE);
			ivSymb2Roll.setVisibility(View.VISIBLE);
			ivSymb3Roll.setVisibility(View.VISIBLE);
			ivSymb4Roll.setVisibility(View.VISIBLE);

			// Reset the figure skills used by the current player.

			if (skill1Status[iPlayer - 1] == 2 && skill1Type.equals("figure")) {
				// iPlayer is 1-based. Entry iPlayer - 1 belongs to the current player, so iPlayer
				// must range from 1 to the array length. Only figure skills at status 2 return to
				// status 1 and to the green border here.
				skill1Status[iPlayer - 1] = 1;
				tvDixe1.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill2Status[iPlayer - 1] == 2 && skill2Type.equals("figure")) {
				skill2Status[iPlayer - 1] = 1;
				tvDixe2.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill3Status[iPlayer - 1] == 2 && skill3Type.equals("figure")) {
				skill3Status[iPlayer - 1] = 1;
				tvDixe3.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill4Status[iPlayer - 1] == 2 && skill4Type.equals("figure")) {
				skill4Status[iPlayer - 1] = 1;
				tvDixe4.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill5Status[iPlayer - 1] == 2 && skill5Type.equals("figure")) {
				skill5Status[iPlayer - 1] = 1;
				tvDixe5.setBackgroundResource(R.drawable.border_large_green);
			}

			if (skill6Status[iPlayer - 1] == 2 && skill6Type.equals("figure")) {
				skill6Status[iPlayer - 1] = 1;
				tvDixe6.setBackgroundResource(R.drawable.border_large_green);
			}

			// A new wheel is built on every round. wheel5 and wheel6 are only rebuilt when roll
			// allows, and only then are they stopped later.
			wheel1 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					// newImage pushes the image change onto the UI thread, since views may only be
					// changed there. The wheel may therefore call it from any thread.
					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb1Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel1.start();

			wheel2 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb2Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel2.start();

			wheel3 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb3Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel3.start();

			wheel4 = new Wheel(new Wheel.WheelListener() {

				public void newImage(final int img) {

					runOnUiThread(new Runnable() {

						public void run() {

							ivSymb4Roll.setImageResource(img);
						}
					});
				}
			}, 200, randomLong(0, 200));
			wheel4.start();

			// The fifth wheel and its image appear from roll 3 on, and the sixth from roll 5 on.
			// This matches maxSymbRef of 5 and 6 in the delayed step.
			if (roll >= 3) {
				ivSymb5Roll.setVisibility(View.VISIBLE);
				wheel5 = new Wheel(new Wheel.WheelListener() {

					public void newImage(final int img) {

						runOnUiThread(new Runnable() {

							public void run() {

								ivSymb5Roll.setImageResource(img);
							}
						});
					}
				}, 200, randomLong(0, 200));
				wheel5.start();
			}

			if (roll >= 5) {
				ivSymb6Roll.setVisibility(View.VISIBLE);
				wheel6 = new Wheel(new Wheel.WheelListener() {

					public void newImage(final int img) {

						runOnUiThread(new Runnable() {

							public void run() {

								ivSymb6Roll.setImageResource(img);
							}
						});
					}
				}, 200, randomLong(0, 200));
				wheel6.start();
			}

			// The result step runs 2000 ms later on the Looper of the thread that calls
			// startNewRound, because new Handler() binds to the current thread. Views are touched
			// inside it, so startNewRound has to be called from the UI thread. The wheels keep
			// spinning until this Runnable stops them.
			new Handler().postDelayed(new Runnable() {

				public void run() {

					int             maxSymbRef;
					int             dixeIndex;
					int             maxSymb1        = 0;
					int             maxSymb2        = 0;
					int             maxSymb3        = 0;
					int             maxSymb4        = 0;
					int             maxSymb5        = 0;
					int             maxSymb6        = 0;
					int             maxSymb         = 0;
					// There is one counter per symbol value, so every symb1 to symb5 value in
					// vDixes must lie between 0 and 8. A larger value throws
					// ArrayIndexOutOfBoundsException.
					int[]           symb            = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

					// Initialize validation flags.

					symb1Validated = false;
					symb2Validated = false;
					symb3Validated = false;
					symb4Validated = false;
					symb5Validated = false;
					symb6Validated = false;

					// Add the choice button.

					ivStop.setImageResource(R.drawable.bouton_vert);
					ivStop.setVisibility(View.VISIBLE);
					tvStop.setVisibility(View.VISIBLE);
					ivFail.setImageResource(R.drawable.bouton_rouge);
					ivFail.setVisibility(View.VISIBLE);
					tvFail.setVisibility(View.VISIBLE);

					// Determine number of dixes to find.

					maxSymbRef = 0;
					// Values between the branches cannot occur. Every int falls into exactly one
					// of the three ranges.
					if (roll <= 2)
						maxSymbRef = 4;
					if (roll == 3 || roll == 4)
						maxSymbRef = 5;
					if (roll > 4)
						maxSymbRef = 6;

					// Count symbols frequency.

					for (int i : intArray) {
						// intArray holds indices into vDixes. Each entry is a Hashtable whose
						// symb1 to symb5 keys map to Integer symbol values.
						Hashtable dixe = (Hashtable) vDixes.get(i);

						symb[(Integer) dixe.get("symb1")]++;
						symb[(Integer) dixe.get("symb2")]++;
						symb[(Integer) dixe.get("symb3")]++;
						symb[(Integer) dixe.get("symb4")]++;
						symb[(Integer) dixe.get("symb5")]++;
					}

					// Get the 6 most frequents symbols.

					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j) {
							maxSymb = j;
							maxSymb1 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex) {
							maxSymb = j;
							maxSymb2 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex) {
							maxSymb = j;
							maxSymb3 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex && maxSymb3 != dixeIndex) {
							maxSymb = j;
							maxSymb4 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex && maxSymb3 != dixeIndex && maxSymb4 != dixeIndex) {
							maxSymb = j;
							maxSymb5 = dixeIndex;
						}
						dixeIndex++;
					}
					dixeIndex = 0;
					maxSymb = 0;
					for (int j : symb) {
						if (maxSymb < j && maxSymb1 != dixeIndex && maxSymb2 != dixeIndex && maxSymb3 != dixeIndex && maxSymb4 != dixeIndex && maxSymb5 != dixeIndex) {
							maxSymb = j;
							maxSymb6 = dixeIndex;
						}
						dixeIndex++;
					}

					Log.d("GameRollActivity", "max symb1 : " + String.valueOf(maxSymb1));
					Log.d("GameRollActivity", "max symb2 : " + String.valueOf(maxSymb2));
					Log.d("GameRollActivity", "max symb3 : " + String.valueOf(maxSymb3));
					Log.d("GameRollActivity", "max symb4 : " + String.valueOf(maxSymb4));
					// list holds pick index plus one, boxed as Integer. contains compares it by
					// equals against the Integer face values stored in each dixe.
					Vector list = new Vector();
					Boolean done = false;
					int count = 0;
					// Each pass redraws every dixe against the current list, counts how many dixes
					// could show a listed symbol, and stops once that count reaches maxSymbRef.
					// When the count falls short, the next pass widens the list by one more of the
					// six picks.
					while (!done) {
						// Get the 6 most frequents symbols until we have enough
						// dixes.

						if (list.size() == 0) {
							// The starting list depends on the roll. Roll 1, 3 and 5 use the top
							// three picks. Roll 2 and 4 use picks two to four and leave out the
							// most frequent symbol. Roll 6 uses four picks, roll 7 five, and roll
							// 8 and up all six. Every entry is the pick index plus one. With the
							// example counts above, roll 2 gives 4, 2, 1. A roll below 1 matches
							// no branch and adds nothing.
							if (roll == 1) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
							} else if (roll == 2) {
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
							} else if (roll == 3) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
							} else if (roll == 4) {
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
							} else if (roll == 5) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
							} else if (roll == 6) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
							} else if (roll == 7) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
								list.add(maxSymb5 + 1);
							} else if (roll >= 8) {
								list.add(maxSymb1 + 1);
								list.add(maxSymb2 + 1);
								list.add(maxSymb3 + 1);
								list.add(maxSymb4 + 1);
								list.add(maxSymb5 + 1);
								list.add(maxSymb6 + 1);
							}
						} else {
							// Widening goes from the least frequent pick upward. Each pass adds
							// only the first of maxSymb6 to maxSymb1 that is not already listed.
							// When all six are present, nothing more is added.
							if (!list.contains(maxSymb6 + 1)) {
								list.add(maxSymb6 + 1);
							} else {
								if (!list.contains(maxSymb5 + 1)) {
									list.add(maxSymb5 + 1);
								} else {
									if (!list.contains(maxSymb4 + 1)) {
										list.add(maxSymb4 + 1);
									} else {
										if (!list.contains(maxSymb3 + 1)) {
											list.add(maxSymb3 + 1);
										} else {
											if (!list.contains(maxSymb2 + 1)) {
												list.add(maxSymb2 + 1);
											} else {
												if (!list.contains(maxSymb1 + 1)) {
													list.add(maxSymb1 + 1);
												}
											}
										}
									}
								}
							}
						}
						Log.d("GameRollActivity", "max symbs list : " + list.toString());

						// Shuffle a copy of the chosen dixes.

						Log.d("GameRollActivity", "intArray0 : " + intArray[0]);
						Log.d("GameRollActivity", "intArray1 : " + intArray[1]);
						Log.d("GameRollActivity", "intArray2 : " + intArray[2]);
						// The symbols are reset on every pass. A dixe that matches nothing in the
						// list stays at 0, and 0 means no symbol for that slot.
						dixe1Symb = 0;
						dixe2Symb = 0;
						dixe3Symb = 0;
						dixe4Symb = 0;
						dixe5Symb = 0;
						dixe6Symb = 0;
						// A copy is shuffled so that intArray keeps its order across passes and
						// rounds. Each pass gets a fresh random order.
						List intList = new ArrayList();
						for (int j : intArray)
							intList.add(j);
						Collections.shuffle(intList);
						// The shuffled order decides which dixe feeds which dixeNSymb. The copy
						// has six slots, so intArray may hold at most six entries. Any unfilled
						// trailing slot stays 0 and reads vDixes entry 0.
						int[] intArray2 = new int[6];
						for (int j = 0; j < intList.size(); j++)
							intArray2[j] = (Integer) intList.get(j);
						Log.d("GameRollActivity", "intArray20 : " + intArray2[0]);
						Log.d("GameRollActivity", "intArray21 : " + intArray2[1]);
						Log.d("GameRollActivity", "intArray22 : " + intArray2[2]);
						// count and dixeIndex restart on every pass, because a whole new draw is
						// made against the widened list.
						count = 0;
						dixeIndex = 0;
						for (int j : intArray2) {

							// Loop on all chosen dixes.

							Log.d("GameRollActivity", "current i : " + String.valueOf(j));
							// dixeIndex runs from 1 to 6 and selects which dixeNSymb receives this
							// dixe's symbol.
							dixeIndex++;
							Hashtable dixe = (Hashtable) vDixes.get(j);

							// Verify if we need to find any symbol on this
							// one.

							if (list.contains(dixe.get("symb1")) || list.contains(dixe.get("symb2")) || list.contains(dixe.get("symb3")) || list.contains(dixe.get("symb4")) || list.contains(dixe.get("symb5"))) {
								count++;

								// Yes : pick randomly one of the dixe symbols
								// that is in the list.

								if (dixeIndex == 1) {
									// This is rejection sampling. A face from 0 to 4 is drawn
									// uniformly until it holds a listed symbol. The enclosing if
									// guarantees at least one such face, so the loop ends. Each
									// matching face is equally likely. If two faces match, each is
									// chosen with probability 1/2, and a symbol printed on both is
									// always chosen.
									while (dixe1Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe1Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe1Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe1Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe1Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe1Symb = (Integer) dixe.get("symb5");
									}
									Log.d("GameRollActivity", "dixe1 : " + dixe.get("dixeId"));
									Log.d("GameRollActivity", "dixe1 symb1 : " + dixe.get("symb1"));
									Log.d("GameRollActivity", "dixe1 symb2 : " + dixe.get("symb2"));
									Log.d("GameRollActivity", "dixe1 symb3 : " + dixe.get("symb3"));
									Log.d("GameRollActivity", "dixe1 symb4 : " + dixe.get("symb4"));
									Log.d("GameRollActivity", "dixe1 symb5 : " + dixe.get("symb5"));
									Log.d("GameRollActivity", "symb1 found : " + String.valueOf(dixe1Symb));
								} else if (dixeIndex == 2) {
									while (dixe2Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe2Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe2Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe2Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe2Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe2Symb = (Integer) dixe.get("symb5");
									}
									Log.d("GameRollActivity", "dixe2 : " + dixe.get("dixeId"));
									Log.d("GameRollActivity", "dixe2 symb1 : " + dixe.get("symb1"));
									Log.d("GameRollActivity", "dixe2 symb2 : " + dixe.get("symb2"));
									Log.d("GameRollActivity", "dixe2 symb3 : " + dixe.get("symb3"));
									Log.d("GameRollActivity", "dixe2 symb4 : " + dixe.get("symb4"));
									Log.d("GameRollActivity", "dixe2 symb5 : " + dixe.get("symb5"));
									Log.d("GameRollActivity", "symb2 found : " + String.valueOf(dixe2Symb));
								} else if (dixeIndex == 3) {
									while (dixe3Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe3Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe3Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe3Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe3Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe3Symb = (Integer) dixe.get("symb5");
									}
									Log.d("GameRollActivity", "dixe3 : " + dixe.get("dixeId"));
									Log.d("GameRollActivity", "dixe3 symb1 : " + dixe.get("symb1"));
									Log.d("GameRollActivity", "dixe3 symb2 : " + dixe.get("symb2"));
									Log.d("GameRollActivity", "dixe3 symb3 : " + dixe.get("symb3"));
									Log.d("GameRollActivity", "dixe3 symb4 : " + dixe.get("symb4"));
									Log.d("GameRollActivity", "dixe3 symb5 : " + dixe.get("symb5"));
									Log.d("GameRollActivity", "symb3 found : " + String.valueOf(dixe3Symb));
								} else if (dixeIndex == 4) {
									while (dixe4Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe4Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe4Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe4Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe4Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe4Symb = (Integer) dixe.get("symb5");
									}
								} else if (dixeIndex == 5) {
									while (dixe5Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe5Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe5Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe5Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe5Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe5Symb = (Integer) dixe.get("symb5");
									}
								} else if (dixeIndex == 6) {
									while (dixe6Symb == 0) {
										int iword = new Random().nextInt(5);
										if (iword == 0 && list.contains(dixe.get("symb1")))
											dixe6Symb = (Integer) dixe.get("symb1");
										if (iword == 1 && list.contains(dixe.get("symb2")))
											dixe6Symb = (Integer) dixe.get("symb2");
										if (iword == 2 && list.contains(dixe.get("symb3")))
											dixe6Symb = (Integer) dixe.get("symb3");
										if (iword == 3 && list.contains(dixe.get("symb4")))
											dixe6Symb = (Integer) dixe.get("symb4");
										if (iword == 4 && list.contains(dixe.get("symb5")))
											dixe6Symb = (Integer) dixe.get("symb5");
									}
								}
							}
						}

						// Get out of the loop.

						done = (count >= maxSymbRef);
						if (done) {
							// Slots beyond maxSymbRef are never shown, so their flags are preset
							// to true. The all-validated check then only needs the visible slots.
							// For example, roll 3 gives maxSymbRef 5, symb6Validated starts true,
							// and five clicks can unlock the roll button.
							if (maxSymbRef == 4) {
								symb5Validated = true;
								symb6Validated = true;
							} else if (maxSymbRef == 5)
								symb6Validated = true;
						}
					}

					// Stop the wheel and display results.

					wheel1.stopWheel();
					wheel2.stopWheel();
					wheel3.stopWheel();
					wheel4.stopWheel();
					if (roll >= 3)
						wheel5.stopWheel();
					if (roll >= 5)
						wheel6.stopWheel();
					// All six rolling images are hidden, including any that were never shown this
					// round. This is harmless for those.
					ivSymb1Roll.setVisibility(View.INVISIBLE);
					ivSymb2Roll.setVisibility(View.INVISIBLE);
					ivSymb3Roll.setVisibility(View.INVISIBLE);
					ivSymb4Roll.setVisibility(View.INVISIBLE);
					ivSymb5Roll.setVisibility(View.INVISIBLE);
					ivSymb6Roll.setVisibility(View.INVISIBLE);
					// dixeIndex now counts filled display slots rather than dixes. Each non-zero
					// dixeNSymb goes into the next free ivSymb view, so the shown symbols sit in
					// order with no gaps. For example, with dixe1Symb = 0 and dixe2Symb = 7, the
					// symbol from dixe 2 appears in ivSymb1 and is toggled through symb1Validated.
					dixeIndex = 0;
					if (dixe1Symb != 0) {
						// Each slot gets its own mutated copy of the shared symbol drawable.
						// Because of that, the colour filter set on click tints only this slot and
						// not other views showing the same symbol.
						final Drawable dSymb1 = DataHolder.symboles[dixe1Symb - 1].getConstantState().newDrawable().mutate();
						ivSymb1.setImageDrawable(dSymb1);
						ivSymb1.setVisibility(View.VISIBLE);
						// Each click toggles the slot. Validating adds 10 points and applies the
						// opaque highlight tint, and un-validating removes 10 and tints it black.
						// addScore is not reset here. Starting at 30, validating two slots gives
						// 50, and un-validating one of them gives 40.
						ivSymb1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (symb1Validated) {
									addScore = addScore - 10;
									tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
									tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
									dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
								} else {
									addScore = addScore + 10;
									tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
									tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
									dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
								}
								symb1Validated = !symb1Validated;
								// Only when all six flags are true does the orange roll button
								// replace the stop and fail buttons. Any un-validation brings the
								// stop and fail buttons back and hides roll again.
								if (symb1Validated
										&& symb2Validated
										&& symb3Validated
										&& symb4Validated
										&& symb5Validated
										&& symb6Validated) {
									// Only this branch ever shows the orange roll button.
									ivRoll.setImageResource(R.drawable.bouton_orange);
									ivRoll.setVisibility(View.VISIBLE);
									tvRoll.setVisibility(View.VISIBLE);
									ivStop.setVisibility(View.INVISIBLE);
									tvStop.setVisibility(View.INVISIBLE);
									ivFail.setVisibility(View.INVISIBLE);
									tvFail.setVisibility(View.INVISIBLE);
								} else {
									ivRoll.setVisibility(View.INVISIBLE);
									tvRoll.setVisibility(View.INVISIBLE);
									ivStop.setImageResource(R.drawable.bouton_vert);
									ivStop.setVisibility(View.VISIBLE);
									tvStop.setVisibility(View.VISIBLE);
									ivFail.setImageResource(R.drawable.bouton_rouge);
									ivFail.setVisibility(View.VISIBLE);
									tvFail.setVisibility(View.VISIBLE);
								}
							}
						});
						dixeIndex++;
					}
					if (dixe2Symb != 0) {
						if (dixeIndex == 0) {
							final Drawable dSymb1 = DataHolder.symboles[dixe2Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb1.setImageDrawable(dSymb1);
							ivSymb1.setVisibility(View.VISIBLE);
							ivSymb1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb1Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb1Validated = !symb1Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							final Drawable dSymb2 = DataHolder.symboles[dixe2Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb2.setImageDrawable(dSymb2);
							ivSymb2.setVisibility(View.VISIBLE);
							ivSymb2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb2Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb2Validated = !symb2Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						dixeIndex++;
					}
					if (dixe3Symb != 0) {
						if (dixeIndex == 0) {
							final Drawable dSymb1 = DataHolder.symboles[dixe3Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb1.setImageDrawable(dSymb1);
							ivSymb1.setVisibility(View.VISIBLE);
							ivSymb1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb1Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb1Validated = !symb1Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else if (dixeIndex == 1) {
							final Drawable dSymb2 = DataHolder.symboles[dixe3Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb2.setImageDrawable(dSymb2);
							ivSymb2.setVisibility(View.VISIBLE);
							ivSymb2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb2Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb2Validated = !symb2Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							final Drawable dSymb3 = DataHolder.symboles[dixe3Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb3.setImageDrawable(dSymb3);
							ivSymb3.setVisibility(View.VISIBLE);
							ivSymb3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb3Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb3Validated = !symb3Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						dixeIndex++;
					}
					if (dixe4Symb != 0) {
						if (dixeIndex == 0) {
							final Drawable dSymb1 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb1.setImageDrawable(dSymb1);
							ivSymb1.setVisibility(View.VISIBLE);
							ivSymb1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb1Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb1Validated = !symb1Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else if (dixeIndex == 1) {
							final Drawable dSymb2 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb2.setImageDrawable(dSymb2);
							ivSymb2.setVisibility(View.VISIBLE);
							ivSymb2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb2Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb2Validated = !symb2Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else if (dixeIndex == 2) {
							final Drawable dSymb3 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb3.setImageDrawable(dSymb3);
							ivSymb3.setVisibility(View.VISIBLE);
							ivSymb3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb3Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb3Validated = !symb3Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							final Drawable dSymb4 = DataHolder.symboles[dixe4Symb - 1].getConstantState().newDrawable().mutate();
							ivSymb4.setImageDrawable(dSymb4);
							ivSymb4.setVisibility(View.VISIBLE);
							ivSymb4.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (symb4Validated) {
										addScore = addScore - 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb4.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
									} else {
										addScore = addScore + 10;
										tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
										tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
										dSymb4.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
									}
									symb4Validated = !symb4Validated;
									if (symb1Validated
											&& symb2Validated
											&& symb3Validated
											&& symb4Validated
											&& symb5Validated
											&& symb6Validated) {
										ivRoll.setImageResource(R.drawable.bouton_orange);
										ivRoll.setVisibility(View.VISIBLE);
										tvRoll.setVisibility(View.VISIBLE);
										ivStop.setVisibility(View.INVISIBLE);
										tvStop.setVisibility(View.INVISIBLE);
										ivFail.setVisibility(View.INVISIBLE);
										tvFail.setVisibility(View.INVISIBLE);
									} else {
										ivRoll.setVisibility(View.INVISIBLE);
										tvRoll.setVisibility(View.INVISIBLE);
										ivStop.setImageResource(R.drawable.bouton_vert);
										ivStop.setVisibility(View.VISIBLE);
										tvStop.setVisibility(View.VISIBLE);
										ivFail.setImageResource(R.drawable.bouton_rouge);
										ivFail.setVisibility(View.VISIBLE);
										tvFail.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						dixeIndex++;
					}
					// The fifth and sixth symbols are only placed while fewer than maxSymbRef
					// slots are filled. With maxSymbRef 4 and dixes one to four all matched,
					// dixe5Symb is not shown even when it is non-zero.
					if (dixeIndex < maxSymbRef) {
						if (dixe5Symb != 0) {
							if (dixeIndex == 0) {
								final Drawable dSymb1 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb1.setImageDrawable(dSymb1);
								ivSymb1.setVisibility(View.VISIBLE);
								ivSymb1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb1Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb1Validated = !symb1Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 1) {
								final Drawable dSymb2 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb2.setImageDrawable(dSymb2);
								ivSymb2.setVisibility(View.VISIBLE);
								ivSymb2.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb2Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb2Validated = !symb2Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 2) {
								final Drawable dSymb3 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb3.setImageDrawable(dSymb3);
								ivSymb3.setVisibility(View.VISIBLE);
								ivSymb3.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb3Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb3Validated = !symb3Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 3) {
								final Drawable dSymb4 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb4.setImageDrawable(dSymb4);
								ivSymb4.setVisibility(View.VISIBLE);
								ivSymb4.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb4Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb4Validated = !symb4Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivRoll.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else {
								final Drawable dSymb5 = DataHolder.symboles[dixe5Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb5.setImageDrawable(dSymb5);
								ivSymb5.setVisibility(View.VISIBLE);
								ivSymb5.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb5Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb5Validated = !symb5Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							}
							dixeIndex++;
						}
					}
					// This uses the same cap as for the fifth symbol. The sixth symbol is shown
					// only if earlier zeros left a slot free below maxSymbRef.
					if (dixeIndex < maxSymbRef) {
						if (dixe6Symb != 0) {
							if (dixeIndex == 0) {
								final Drawable dSymb1 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb1.setImageDrawable(dSymb1);
								ivSymb1.setVisibility(View.VISIBLE);
								ivSymb1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb1Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb1.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb1Validated = !symb1Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 1) {
								final Drawable dSymb2 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb2.setImageDrawable(dSymb2);
								ivSymb2.setVisibility(View.VISIBLE);
								ivSymb2.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb2Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb2.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb2Validated = !symb2Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 2) {
								final Drawable dSymb3 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb3.setImageDrawable(dSymb3);
								ivSymb3.setVisibility(View.VISIBLE);
								ivSymb3.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb3Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb3.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb3Validated = !symb3Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 3) {
								final Drawable dSymb4 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb4.setImageDrawable(dSymb4);
								ivSymb4.setVisibility(View.VISIBLE);
								ivSymb4.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb4Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb4.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb4Validated = !symb4Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else if (dixeIndex == 4) {
								final Drawable dSymb5 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb5.setImageDrawable(dSymb5);
								ivSymb5.setVisibility(View.VISIBLE);
								ivSymb5.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb5Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb5.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb5Validated = !symb5Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							} else {
								final Drawable dSymb6 = DataHolder.symboles[dixe6Symb - 1].getConstantState().newDrawable().mutate();
								ivSymb6.setImageDrawable(dSymb6);
								ivSymb6.setVisibility(View.VISIBLE);
								ivSymb6.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (symb6Validated) {
											addScore = addScore - 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb6.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
										} else {
											addScore = addScore + 10;
											tvAddScore.setText(DataHolder.res.getString(R.string.msg_games_points) + " : " + String.valueOf(addScore));
											tvStop.setText(String.valueOf(addScore) + " " + DataHolder.res.getString(R.string.msg_games_pointsShort));
											dSymb6.setColorFilter(0xffd7af0d, PorterDuff.Mode.SRC_ATOP);
										}
										symb6Validated = !symb6Validated;
										if (symb1Validated
												&& symb2Validated
												&& symb3Validated
												&& symb4Validated
												&& symb5Validated
												&& symb6Validated) {
											ivRoll.setImageResource(R.drawable.bouton_orange);
											ivRoll.setVisibility(View.VISIBLE);
											tvRoll.setVisibility(View.VISIBLE);
											ivStop.setVisibility(View.INVISIBLE);
											tvStop.setVisibility(View.INVISIBLE);
											ivFail.setVisibility(View.INVISIBLE);
											tvFail.setVisibility(View.INVISIBLE);
										} else {
											ivRoll.setVisibility(View.INVISIBLE);
											tvRoll.setVisibility(View.INVISIBLE);
											ivStop.setImageResource(R.drawable.bouton_vert);
											ivStop.setVisibility(View.VISIBLE);
											tvStop.setVisibility(View.VISIBLE);
											ivFail.setImageResource(R.drawable.bouton_rouge);
											ivFail.setVisibility(View.VISIBLE);
											tvFail.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						}
					}

					// Increment the roll counter.

					roll++;
				}
			}, 2000);
		} catch (Exception e) {
			// Even when building or showing the dialog fails, the error path still ends in
			// goHistory.
			e.printStackTrace();
			// The OK button leads to goHistory, so the round is abandoned after any setup error.
			try {
				new AlertDialog.Builder(GameRollActivity.this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goHistory(GameRollActivity.this);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info).show();
			} catch (Exception e2) {
				e2.printStackTrace();
				goHistory(GameRollActivity.this);
			}
		}
	}

}
