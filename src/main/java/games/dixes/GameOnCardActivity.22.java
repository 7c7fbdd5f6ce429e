package games.dixes;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {

    private String deckname;
    private ConstraintLayout rootContainer;
    private AppCompatTextView tvMessage;
    private int duration = 1500;
    private boolean bGameFinished;
    /**
     * Time budget of one game in ms. The effective time played is compared against this.
     */
    private long lTotalTime = 10 * 60 * 1000; //(10 min)
    /**
     * millisUntilFinished from the last tick. It stays 0 until the first tick.
     */
    private long lTimeToPlay = 0;
    private int iMode, iDifficulty, iRandom, iFirstLogin, iWithDiXes, iHelp, iNbPowers, iNbRolls, iNbTurns, iNbFails;
    private CountDownTimer cT;
    private TimerLiquidJauge tjJauge;
    private ImageView ivBaseJauge, ivErrorJauge;
    /**
     * Total ms spent paused. It is subtracted from elapsed time both for the loss check and for
     * the displayed game time.
     */
    private long lPause = 0;
    private boolean bGameWon, bSolo, bWithDixes, bStartedWithoutLoad, bEndGame;
    /**
     * Penalty in ms added to the elapsed time in the loss check. It is not part of the displayed
     * game time.
     */
    private long lMalus;
    private ImageView ivMask4, ivHelper, ivDialog1, ivDialog2, ivDialog3;
    private TextView tvDialog1, tvDialog2, tvDialog3;
    private AsyncTask updateCall;
    private JSONObject[] jRollDixe;
    private ImageView ivEndReturn, ivEndReplay, ivEndCards;
    private TextView tvEndCards;

    private void startCountDownTimer() {
        final ImageView ivj = new ImageView(this);
        ivj.setImageResource(R.drawable.jauge);
        tjJauge = new TimerLiquidJauge(this);
        tjJauge.setClickable(false);
        tjJauge.setAutoPlay(true);
        tjJauge.setFillAfter(true);
        tjJauge.setPourFinishListener(new TimerLiquidJauge.PourFinishListener() {
            @Override
            public void onPourFinish() {
                // Nothing to do here yet...
            }

            @Override
            public void onProgressUpdate(float mProgress) {
                // Nothing to do here yet...
            }
        });
        // Sizes come from rootContainer's current width and height, so this must run after the
        // layout has been measured. Otherwise every gauge view gets zero size.
        ConstraintLayout.LayoutParams clp1 = new ConstraintLayout.LayoutParams((int) Math.floor(rootContainer.getWidth() * 0.3f), rootContainer.getHeight());
        ConstraintLayout.LayoutParams clp1bis = new ConstraintLayout.LayoutParams((int) Math.floor(rootContainer.getWidth() * 0.156f), rootContainer.getHeight());
        // clp2 is one LayoutParams instance shared by ivBaseJauge and ivErrorJauge. Changing it
        // resizes both.
        ConstraintLayout.LayoutParams clp2 = new ConstraintLayout.LayoutParams((int) Math.floor(rootContainer.getWidth() * 0.15f), rootContainer.getHeight());
        tjJauge.setLayoutParams(clp1);
        ivj.setLayoutParams(clp1bis);
        tjJauge.setX(rootContainer.getWidth() * 0.0025f);
        tjJauge.setY(0f);
        ivj.setX(-rootContainer.getWidth() * 0.001f);
        ivj.setY(0f);
        ivj.setScaleType(ImageView.ScaleType.FIT_XY);
        // Child indices set the drawing order: liquid at 1, base at 2, error at 3, and the frame
        // image ivj at 4, drawn over the others.
        rootContainer.addView(tjJauge, 1);
        ivBaseJauge = new ImageView(this);
        ivBaseJauge.setLayoutParams(clp2);
        ivBaseJauge.setBackgroundColor(Color.parseColor("#70c9cb"));
        ivBaseJauge.setX(rootContainer.getWidth() * 0.003f);
        // At 99.9% of the height the base sits just at the bottom edge. endGame slides it up by
        // 10% of the height. Example: with height 1000 it moves from 999 to 899.
        ivBaseJauge.setY(rootContainer.getHeight() * 0.999f);
        rootContainer.addView(ivBaseJauge, 2);
        ivErrorJauge = new ImageView(this);
        ivErrorJauge.setLayoutParams(clp2);
        ivErrorJauge.setX(rootContainer.getWidth() * 0.003f);
        ivErrorJauge.setY(0f);
        ivErrorJauge.setVisibility(View.INVISIBLE);
        rootContainer.addView(ivErrorJauge, 3);
        rootContainer.addView(ivj, 4);
        tjJauge.startPour();
        tjJauge.setVisibility(View.VISIBLE);

        // The timer runs for six times lTotalTime (60 min) and ticks every 500 ms. The game
        // normally ends earlier, through lPercent in onTick. onFinish fires only after 60 min of
        // wall time, for example when long pauses kept lPercent low.
        cT = new CountDownTimer(lTotalTime * 6, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (DataHolder.gameOnCardPause) {
                    // While paused, the time since the previous tick goes into lPause, so it does
                    // not count toward lPercent. This must use the old lTimeToPlay, so it has to
                    // run before lTimeToPlay is updated below.
                    lPause += lTimeToPlay - millisUntilFinished;
                    // The paused share of the budget is also removed from the liquid modifier.
                    // Example: one 500 ms tick gives 500/600000, about 0.00083.
                    float lDiff = (float) (lTimeToPlay - millisUntilFinished) / (float) lTotalTime;
                    DataHolder.oncard_liquid_modif -= lDiff;
                }
                lTimeToPlay = millisUntilFinished;
                // Effective elapsed time is wall time since start, plus lMalus, minus lPause, as a
                // percentage of lTotalTime. Integer division means ">100" needs at least 606000 ms
                // effective. Example: 540000 elapsed + 90000 malus - 0 pause gives
                // 630000*100/600000 = 105, so the game is lost.
                long lPercent = (((lTotalTime * 6 - lTimeToPlay) + lMalus - lPause) * 100) / lTotalTime;
                Log.d("GameOnCardActivity", "onTick - lTimeToPlay : " + lTimeToPlay + "; lPercent : " + lPercent + "; lPause : " + lPause + "; liquid_modif : " + DataHolder.oncard_liquid_modif);
                // ">97" means at least 98 percent, so from 588000 ms of effective time the gauge
                // flashes on every tick, every 500 ms.
                if (lPercent > 97) {
                    flashJauge(Color.BLACK);
                }
                if (lPercent > 100) {
                    bGameFinished = true;
                    // Cancelling stops further ticks, so the end sequence below is started only
                    // once.
                    cT.cancel();
                    final Runnable endAction4 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tvMessage.setVisibility(View.INVISIBLE);
                                endGame();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    final Runnable endAction2 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The scale is already 0.3 after the first animation, so this step
                                // only holds the message for 500 ms before endGame runs.
                                tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction4).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    tvMessage.setText(DataHolder.res.getString(R.string.msg_games_lost4));
                    tvMessage.setVisibility(View.VISIBLE);
                    tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction2).start();
                }
            }

            @Override
            public void onFinish() {
                bGameFinished = true;
                cT.cancel();
                final Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvMessage.setVisibility(View.INVISIBLE);
                            endGame();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                final Runnable endAction2 = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvMessage.animate().setDuration(500).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction4).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                tvMessage.setText(DataHolder.res.getString(R.string.msg_games_lost4));
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.animate().setDuration(duration).scaleX(0.3f).scaleY(0.3f).withEndAction(endAction2).start();
            }
        };
        cT.start();
    }


    /**
     * Builds the end screen: it hides the help dialogs, raises the end views and fills in the
     * stats. Everything runs in one try block. Any exception, such as a bad "level" value, stops
     * the remaining setup and only prints a stack trace.
     */
    void endGame() {
        try {
            bEndGame = true;
            // iHelp is reset here, so the replay intent below always passes 0.
            iHelp = 0;
            ivHelper.setVisibility(View.INVISIBLE);
            ivDialog1.setVisibility(View.INVISIBLE);
            tvDialog1.setVisibility(View.INVISIBLE);
            ivDialog2.setVisibility(View.INVISIBLE);
            tvDialog2.setVisibility(View.INVISIBLE);
            ivDialog3.setVisibility(View.INVISIBLE);
            tvDialog3.setVisibility(View.INVISIBLE);
            ivBaseJauge.animate().translationYBy(rootContainer.getHeight() * -0.1f).setDuration(3000).start();
            tjJauge.animate().translationYBy(rootContainer.getHeight() * -0.1f).setDuration(3000).start();
            TextView tvEndStatus = findViewById(R.id.textView_end_status);
            tvEndStatus.bringToFront();
            TextView tvEndTime = findViewById(R.id.textView_end_time);
            tvEndTime.bringToFront();
            TextView tvEndTurns = findViewById(R.id.textView_end_turns);
            tvEndTurns.bringToFront();
            TextView tvEndFails = findViewById(R.id.textView_end_fails);
            tvEndFails.bringToFront();
            TextView tvEndDifficulty = findViewById(R.id.textView_end_difficulty);
            tvEndDifficulty.bringToFront();
            TextView tvEndRandom = findViewById(R.id.textView_end_random);
            tvEndRandom.bringToFront();
            ivEndReturn = findViewById(R.id.button_end_return);
            ivEndReturn.bringToFront();
            TextView tvEndReturn = findViewById(R.id.button_end_return_txt);
            tvEndReturn.bringToFront();
            ivEndReplay = findViewById(R.id.button_end_replay);
            ivEndReplay.bringToFront();
            TextView tvEndReplay = findViewById(R.id.button_end_replay_txt);
            tvEndReplay.bringToFront();
            TextView tvEndLevel = findViewById(R.id.textView_end_level);
            tvEndLevel.bringToFront();
            TextView tvEndPowers = findViewById(R.id.textView_end_powers);
            tvEndPowers.bringToFront();
            TextView tvEndRolls = findViewById(R.id.textView_end_rolls);
            tvEndRolls.bringToFront();
            ivEndCards = findViewById(R.id.button_end_cards);
            ivEndCards.bringToFront();
            tvEndCards = findViewById(R.id.button_end_cards_txt);
            tvEndCards.bringToFront();
            // Helper and dialogs are raised after the end views, so a stat explanation opened
            // later is drawn above them.
            ivHelper.bringToFront();
            ivDialog1.bringToFront();
            tvDialog1.bringToFront();
            ivDialog2.bringToFront();
            tvDialog2.bringToFront();
            ivDialog3.bringToFront();
            tvDialog3.bringToFront();

            tvEndReturn.setTypeface(font_grunge);
            tvEndReturn.setTextColor(Color.parseColor("#ffffff"));
            tvEndReturn.setVisibility(View.VISIBLE);
            if (bGameWon && iMode == 1 && bSolo && !bStartedWithoutLoad) {
                // Runs only for a won solo game in mode 1 that was not started without load.
                updateCall = new OnCardEndGameCallTask(GameOnCardActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // A stricter condition than the one above, so when this task runs the first one has
            // also been started. updateCall keeps only this last task. The && short-circuits, so
            // deckname is only read when every earlier test passes.
            if (bGameWon && iMode == 1 && bSolo && !bWithDixes && !bStartedWithoutLoad && iDifficulty >= 2 && !deckname.equals("000start_wakan") && !deckname.equals("000start_hortus")) {
                updateCall = new UpdateCardsCallTask(GameOnCardActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                tvEndCards.setTypeface(font_grunge);
                tvEndCards.setTextColor(Color.parseColor("#ffffff"));
            }
            // On a first login the return button is never shown. FirstLoginActivity is started at
            // once with step 20 instead.
            if (iFirstLogin == 0) {
                ivEndReturn.setVisibility(View.VISIBLE);
                ivEndReturn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ivEndReturn.setImageResource(R.drawable.bouton_vert_clicked);
                        Intent i2 = new Intent(GameOnCardActivity.this, GameInitOnCardActivity.class);
                        startActivity(i2);
                    }
                });
            } else {
                Intent i = new Intent(this, FirstLoginActivity.class);
                i.putExtra("step", 20);
                startActivity(i);
            }

            tvEndReplay.setTypeface(font_grunge);
            tvEndReplay.setTextColor(Color.parseColor("#ffffff"));
            tvEndReplay.setVisibility(View.VISIBLE);
            ivEndReplay.setVisibility(View.VISIBLE);
            ivEndReplay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ivEndReplay.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent i = new Intent(GameOnCardActivity.this, GameOnCardActivity.class);
                    i.putExtra("deckname", deckname);
                    i.putExtra("mode", iMode);
                    i.putExtra("difficulty", iDifficulty);
                    i.putExtra("random", iRandom);
                    i.putExtra("firstlogin", iFirstLogin);
                    i.putExtra("withDiXes", iWithDiXes);
                    i.putExtra("iHelp", iHelp);
                    startActivity(i);
                }
            });

            ivMask4.setVisibility(View.VISIBLE);

            tvEndStatus.setTypeface(font_grunge);
            tvEndStatus.setTextColor(Color.parseColor("#ffffff"));
            if (bGameWon) {
                tvEndStatus.setText(DataHolder.res.getString(R.string.msg_games_gameWon));
            } else {
                tvEndStatus.setText(DataHolder.res.getString(R.string.msg_games_lost4));
            }
            tvEndStatus.setVisibility(View.VISIBLE);

            String lIntMinute = "";
            int lIntSecond = 0;
            Log.d("GameOnCardActivity", "lTotalTime : " + lTotalTime + "; lTimeToPlay : " + lTimeToPlay);

            // A loss with no malus always shows 10:00. Otherwise the shown time is wall time minus
            // pauses, without the malus. Example: lTimeToPlay 3150000 and lPause 30000 give
            // 3600000 - 3150000 - 30000 = 420000 ms, shown as "07:00".
            if (lMalus == 0 && !bGameWon) {
                lIntMinute = "10";
            } else {
                long lGameDuration = (lTotalTime * 6) - lTimeToPlay - lPause;
                lIntMinute = String.format("%02d", lGameDuration / (60 * 1000));
                lIntSecond = (int) ((lGameDuration % (60 * 1000)) / 1000);
            }
            // Final copies so the click listener shows the same values as the label.
            final String fIntMinute = lIntMinute;
            final int fIntSecond = lIntSecond;

            tvEndTime.setText(DataHolder.res.getString(R.string.msg_info_gameTime) + " : " + lIntMinute + ":" + String.format("%02d", lIntSecond));
            tvEndTime.setTypeface(font_quicksand);
            tvEndTime.setVisibility(View.VISIBLE);
            tvEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_info_gameTime) + " : " + fIntMinute + ":" + String.format("%02d", fIntSecond);
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_next)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            int lTeamsLevel = 0;
            // Expects exactly six entries in jRollDixe, indices 0 to 5, each with an integer
            // "level" string. A missing entry or unparsable value throws and ends the end-screen
            // setup here.
            for (int k = 0; k <= 5; k++) {
                lTeamsLevel += Integer.valueOf(jRollDixe[k].getString("level"));
            }
            final int fTeamsLevel = lTeamsLevel;
            tvEndLevel.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_level_title) + " : " + fTeamsLevel);
            tvEndLevel.setTypeface(font_quicksand);
            tvEndLevel.setVisibility(View.VISIBLE);
            tvEndLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_level_title) + " : " + fTeamsLevel;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_level)
                            + "\n\n";
                    // All stat labels share tvDialog1 and ivDialog1. Each click replaces the text
                    // shown by the previous one.
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            tvEndPowers.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_powers_title) + " : " + iNbPowers);
            tvEndPowers.setTypeface(font_quicksand);
            tvEndPowers.setVisibility(View.VISIBLE);
            tvEndPowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    // iNbPowers is read when the label is clicked, not copied when endGame runs.
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_powers_title) + " : " + iNbPowers;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_powers)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
            tvEndRolls.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_rolls_title) + " : " + iNbRolls);
            tvEndRolls.setTypeface(font_quicksand);
            tvEndRolls.setVisibility(View.VISIBLE);
            tvEndRolls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_rolls_title) + " : " + iNbRolls;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_rolls)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
            tvEndTurns.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_rounds_title) + " : " + iNbTurns);
            tvEndTurns.setTypeface(font_quicksand);
            tvEndTurns.setVisibility(View.VISIBLE);
            tvEndTurns.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_rounds_title) + " : " + iNbTurns;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_rounds)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
            tvEndFails.setText(DataHolder.res.getString(R.string.msg_games_oncard_final_missed_title) + " : " + iNbFails);
            tvEndFails.setTypeface(font_quicksand);
            tvEndFails.setVisibility(View.VISIBLE);
            tvEndFails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_oncard_final_missed_title) + " : " + iNbFails;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_missed)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            String lDifficulty = "";
            // Only difficulties 0 to 3 have a label. Any other value leaves the text empty.
            if (iDifficulty == 0) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyVeryEasy);
            } else if (iDifficulty == 1) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyEasy);
            } else if (iDifficulty == 2) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyNormal);
            } else if (iDifficulty == 3) {
                lDifficulty = DataHolder.res.getString(R.string.msg_games_difficultyHard);
            }
            final String fDifficulty = lDifficulty;
            tvEndDifficulty.setText(DataHolder.res.getString(R.string.msg_games_difficulty_title) + " : " + lDifficulty);
            tvEndDifficulty.setTypeface(font_quicksand);
            tvEndDifficulty.setVisibility(View.VISIBLE);
            tvEndDifficulty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_difficulty_title) + " : " + fDifficulty;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_difficulty)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });

            String lRandom = "";
            // Only 0 and 1 are mapped. Any other value leaves the text empty.
            if (iRandom == 0) {
                lRandom = DataHolder.res.getString(R.string.msg_popupButton_no);
            } else if (iRandom == 1) {
                lRandom = DataHolder.res.getString(R.string.msg_popupButton_yes);
            }
            final String fRandom = lRandom;
            tvEndRandom.setText(DataHolder.res.getString(R.string.msg_games_on_card_random) + " : " + lRandom);
            tvEndRandom.setTypeface(font_quicksand);
            tvEndRandom.setVisibility(View.VISIBLE);
            tvEndRandom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivHelper.bringToFront();
                    ivHelper.setVisibility(View.VISIBLE);
                    String lTmpMsg = DataHolder.res.getString(R.string.msg_games_on_card_random) + " : " + fRandom;
                    lTmpMsg += "\n\n" + DataHolder.res.getString(R.string.msg_games_oncard_final_random_cards)
                            + "\n\n";
                    tvDialog1.setText(lTmpMsg);
                    tvDialog1.setVisibility(View.VISIBLE);
                    ivDialog1.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
