package games.dixes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class GameInitPuzzleActivity extends ParentMenuActivity {

    private TextView tvTraining;
    private TextView tvSkillElite;
    private TextView tvSkillRare;
    private TextView tvSkillEliteTxt;
    private TextView tvSkillRareTxt;
    private TextView tvSkillTxt;
    private CheckBox cbDiscoverRare;
    private CheckBox cbDiscoverElite;
    private CheckBox cbMasterChallenge;
    private CheckBox cbMasterVersus;
    private CheckBox cbBonusChallenge;
    private CheckBox cbBonusVersus;
    private ProgressBar firstBar;
    private RadioGroup rgShared;
    private ImageView ivRank;
    private TextView tvRank;
    private ImageView ivHistory;
    private TextView tvHistory;
    private ImageView bCreate;
    private TextView tvCreate;
    private ImageView bPlay;
    private ImageView bPlayGrey;
    private TextView tvPlay;
    private ImageView bJoin;
    private EditText etKey;
    private TextView tvJoin;
    private ConstraintLayout clLevels;
    private ConstraintLayout clGames;
    private ImageView ivRefresh;
    private RadioGroup rgVisible;
    private AppCompatTextView tvChallengeMsg;
    private ImageView ivChallengeAccept;
    private TextView tvChallengeAccept;
    private ImageView ivChallengeRefuse;
    private TextView tvChallengeRefuse;
    private ImageView ivChallengeDismiss;
    private TextView tvChallengeDismiss;

    private RadioGroup rgMode;

    private CheckBox cbSound;

    public void onModified(View v) {
        // The sound option is sent as "1" or "0", never null, which Hashtable would reject. The
        // update runs on the thread pool and does not wait for other tasks.
        String sound = (cbSound.isChecked()) ? "1" : "0";

        Hashtable<String, String> param = new Hashtable<>();
        param.put("sound", sound);

        UpdateOptionCallTask updateOptionCallTask = new UpdateOptionCallTask(this);
        updateOptionCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    public void onModeModified(View v) {
        // Changing mode clears any stored puzzle status before the new mode is applied.
        DataHolder.puzzleStatus = "";

        // This requires a checked button in rgMode. With none, the lookup finds no view and getId
        // throws. Each branch sets every view explicitly, so nothing from the previous mode stays
        // on screen.
        if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.discover) {
            // puzzleGame runs 1 to 4 in the same order as type runs 0 to 3. Discover is 1 and 0,
            // challenge 2 and 1, versus 3 and 2, training 4 and 3.
            DataHolder.puzzleGame = 1;
            tvTraining.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            rgShared.setVisibility(View.INVISIBLE);
            ivRank.setVisibility(View.INVISIBLE);
            tvRank.setVisibility(View.INVISIBLE);
            ivHistory.setVisibility(View.INVISIBLE);
            tvHistory.setVisibility(View.INVISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.INVISIBLE);
            bPlay.setVisibility(View.INVISIBLE);
            bPlayGrey.setVisibility(View.INVISIBLE);
            tvPlay.setVisibility(View.INVISIBLE);
            bJoin.setVisibility(View.INVISIBLE);
            etKey.setVisibility(View.INVISIBLE);
            tvJoin.setVisibility(View.INVISIBLE);
            clLevels.setVisibility(View.VISIBLE);
            clGames.setVisibility(View.INVISIBLE);
            ivRefresh.setVisibility(View.INVISIBLE);
            rgVisible.setVisibility(View.INVISIBLE);
            tvChallengeMsg.setVisibility(View.INVISIBLE);
            ivChallengeAccept.setVisibility(View.INVISIBLE);
            tvChallengeAccept.setVisibility(View.INVISIBLE);
            ivChallengeRefuse.setVisibility(View.INVISIBLE);
            tvChallengeRefuse.setVisibility(View.INVISIBLE);
            ivChallengeDismiss.setVisibility(View.INVISIBLE);
            tvChallengeDismiss.setVisibility(View.INVISIBLE);
            type = 0;
        } else if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
            DataHolder.puzzleGame = 2;
            tvTraining.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.VISIBLE);
            tvSkillRare.setVisibility(View.VISIBLE);
            tvSkillEliteTxt.setVisibility(View.VISIBLE);
            tvSkillRareTxt.setVisibility(View.VISIBLE);
            tvSkillTxt.setVisibility(View.VISIBLE);
            cbDiscoverRare.setVisibility(View.VISIBLE);
            cbDiscoverElite.setVisibility(View.VISIBLE);
            cbMasterChallenge.setVisibility(View.VISIBLE);
            cbMasterVersus.setVisibility(View.VISIBLE);
            cbBonusChallenge.setVisibility(View.VISIBLE);
            cbBonusVersus.setVisibility(View.VISIBLE);
            firstBar.setVisibility(View.VISIBLE);
            rgShared.setVisibility(View.INVISIBLE);
            ivRank.setVisibility(View.VISIBLE);
            tvRank.setVisibility(View.VISIBLE);
            ivHistory.setVisibility(View.INVISIBLE);
            tvHistory.setVisibility(View.INVISIBLE);
            // Play is enabled only when connected and updated are both true, and bPlayGrey stands
            // in otherwise. Exactly one of the two buttons is visible. updated must be non-null
            // here, since unboxing null throws.
            if ((DataHolder.connected) && (updated)) {
                bPlay.setVisibility(View.VISIBLE);
                bPlayGrey.setVisibility(View.INVISIBLE);
            } else {
                bPlay.setVisibility(View.INVISIBLE);
                bPlayGrey.setVisibility(View.VISIBLE);
            }
            tvPlay.setVisibility(View.VISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.INVISIBLE);
            bJoin.setVisibility(View.INVISIBLE);
            etKey.setVisibility(View.INVISIBLE);
            tvJoin.setVisibility(View.INVISIBLE);
            clLevels.setVisibility(View.INVISIBLE);
            clGames.setVisibility(View.INVISIBLE);
            ivRefresh.setVisibility(View.INVISIBLE);
            rgVisible.setVisibility(View.INVISIBLE);
            tvChallengeMsg.setVisibility(View.INVISIBLE);
            ivChallengeAccept.setVisibility(View.INVISIBLE);
            tvChallengeAccept.setVisibility(View.INVISIBLE);
            ivChallengeRefuse.setVisibility(View.INVISIBLE);
            tvChallengeRefuse.setVisibility(View.INVISIBLE);
            ivChallengeDismiss.setVisibility(View.INVISIBLE);
            tvChallengeDismiss.setVisibility(View.INVISIBLE);
            // setOnClickListener replaces the previous listener, so the rank button always opens
            // the ranking for the mode chosen last. In challenge mode that is the challenge
            // ranking.
            ivRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivRank.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent intention = new Intent(GameInitPuzzleActivity.this, GamePuzzleRankActivity.class);
                    startActivity(intention);
                }
            });
            type = 1;
        } else if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.versus) {
            DataHolder.puzzleGame = 3;
            tvTraining.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            rgShared.setVisibility(View.VISIBLE);
            ivRank.setVisibility(View.VISIBLE);
            tvRank.setVisibility(View.VISIBLE);
            ivHistory.setVisibility(View.VISIBLE);
            tvHistory.setVisibility(View.VISIBLE);
            bPlayGrey.setVisibility(View.INVISIBLE);
            bPlay.setVisibility(View.INVISIBLE);
            tvPlay.setVisibility(View.INVISIBLE);
            // Versus mode swaps the rank target to the versus ranking.
            ivRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivRank.setImageResource(R.drawable.bouton_orange_clicked);
                    Intent intention = new Intent(GameInitPuzzleActivity.this, GamePuzzleVersusRankActivity.class);
                    startActivity(intention);
                }
            });
            // This also requires a checked button in rgShared. A private game offers create and
            // join-by-key. Any other choice shows the shared game list with refresh and the
            // rgVisible filter.
            if (findViewById(rgShared.getCheckedRadioButtonId()).getId() == R.id.radio_private) {
                clGames.setVisibility(View.INVISIBLE);
                ivRefresh.setVisibility(View.INVISIBLE);
                bJoin.setVisibility(View.VISIBLE);
                etKey.setVisibility(View.VISIBLE);
                tvJoin.setVisibility(View.VISIBLE);
                bCreate.setVisibility(View.VISIBLE);
                tvCreate.setVisibility(View.VISIBLE);
                rgVisible.setVisibility(View.INVISIBLE);
            } else {
                clGames.setVisibility(View.VISIBLE);
                ivRefresh.setVisibility(View.VISIBLE);
                bJoin.setVisibility(View.INVISIBLE);
                etKey.setVisibility(View.INVISIBLE);
                tvJoin.setVisibility(View.INVISIBLE);
                bCreate.setVisibility(View.INVISIBLE);
                tvCreate.setVisibility(View.INVISIBLE);
                rgVisible.setVisibility(View.VISIBLE);
            }
            clLevels.setVisibility(View.INVISIBLE);
            type = 2;
        } else if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.training) {
            DataHolder.puzzleGame = 4;
            tvTraining.setVisibility(View.VISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            rgShared.setVisibility(View.INVISIBLE);
            ivRank.setVisibility(View.INVISIBLE);
            tvRank.setVisibility(View.INVISIBLE);
            ivHistory.setVisibility(View.INVISIBLE);
            tvHistory.setVisibility(View.INVISIBLE);
            bCreate.setVisibility(View.INVISIBLE);
            tvCreate.setVisibility(View.INVISIBLE);
            // Training mode needs no connection, so Play depends only on updated.
            if (updated) {
                bPlay.setVisibility(View.VISIBLE);
                bPlayGrey.setVisibility(View.INVISIBLE);
            } else {
                bPlay.setVisibility(View.INVISIBLE);
                bPlayGrey.setVisibility(View.VISIBLE);
            }
            tvPlay.setVisibility(View.VISIBLE);
            bJoin.setVisibility(View.INVISIBLE);
            etKey.setVisibility(View.INVISIBLE);
            tvJoin.setVisibility(View.INVISIBLE);
            clLevels.setVisibility(View.INVISIBLE);
            clGames.setVisibility(View.INVISIBLE);
            ivRefresh.setVisibility(View.INVISIBLE);
            rgVisible.setVisibility(View.INVISIBLE);
            tvChallengeMsg.setVisibility(View.INVISIBLE);
            ivChallengeAccept.setVisibility(View.INVISIBLE);
            tvChallengeAccept.setVisibility(View.INVISIBLE);
            ivChallengeRefuse.setVisibility(View.INVISIBLE);
            tvChallengeRefuse.setVisibility(View.INVISIBLE);
            ivChallengeDismiss.setVisibility(View.INVISIBLE);
            tvChallengeDismiss.setVisibility(View.INVISIBLE);
            tvSkillElite.setVisibility(View.INVISIBLE);
            tvSkillRare.setVisibility(View.INVISIBLE);
            tvSkillEliteTxt.setVisibility(View.INVISIBLE);
            tvSkillRareTxt.setVisibility(View.INVISIBLE);
            tvSkillTxt.setVisibility(View.INVISIBLE);
            cbDiscoverRare.setVisibility(View.INVISIBLE);
            cbDiscoverElite.setVisibility(View.INVISIBLE);
            cbMasterChallenge.setVisibility(View.INVISIBLE);
            cbMasterVersus.setVisibility(View.INVISIBLE);
            cbBonusChallenge.setVisibility(View.INVISIBLE);
            cbBonusVersus.setVisibility(View.INVISIBLE);
            firstBar.setVisibility(View.INVISIBLE);
            type = 3;
        }
    }

    /**
     * Mode index set by onModeModified: 0 discover, 1 challenge, 2 versus, 3 training.
     */
    private int type;
    private JSONObject jPuzzleInfo;
    private JSONObject jPuzzleEffects;
    private File fPuzzleInfo;
    private File fPuzzleEffects;
    private Boolean loading;
    /**
     * updated and loading are boxed Booleans. Every unboxing read above needs a non-null value.
     */
    private Boolean updated;
    private AsyncTask optionsCall;
    private AsyncTask gamesCall;
    private AsyncTask networkCall;
    private Context mContext;
    private String gameId;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // This runs on every focus gain, unlike the load sequence below, which the loading
            // flag limits to once.
            super.onMenuCreate(this);
            try {
                // loading is set before any work that can throw, so a failed load is not retried
                // on a later focus gain. Unboxing a null loading here would throw into the catch
                // below, so it must be set before the window first gains focus.
                if (!loading) {
                    loading = true;
                    LoadCallTask loadCallTask = new LoadCallTask(mContext);
                    loadCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                    Date date = new Date();

                    if ((fPuzzleInfo != null) && (fPuzzleInfo.exists()) && (fPuzzleEffects != null) && (fPuzzleEffects.exists())) {
                        Log.d("GameInitPuzzleActivity", "loadGameInitPuzzle 1");
                        // Only the first line of each cached file is read, so each file must hold
                        // its whole JSON object on one line. Both files must exist and be
                        // non-empty, or the cached state is not applied at all.
                        BufferedReader br = new BufferedReader(new FileReader(fPuzzleInfo));
                        String sPuzzleInfo = br.readLine();
                        BufferedReader br2 = new BufferedReader(new FileReader(fPuzzleEffects));
                        String sPuzzleEffects = br2.readLine();

                        if ((sPuzzleInfo != null) && (!sPuzzleInfo.equals("")) && (sPuzzleEffects != null) && (!sPuzzleEffects.equals(""))) {
                            jPuzzleInfo = new JSONObject(sPuzzleInfo);
                            jPuzzleEffects = new JSONObject(sPuzzleEffects);
                            Log.d("GameInitPuzzleActivity", "loadGameInitPuzzle 2");
                            loadGameInitPuzzle();
                            Log.d("GameInitPuzzleActivity", "loadGameInitPuzzle 3");
                            // Play is re-evaluated after loadGameInitPuzzle. Challenge needs both
                            // a connection and updated data; training needs only updated data.
                            if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                                if ((DataHolder.connected) && (updated)) {
                                    bPlay.setVisibility(View.VISIBLE);
                                    bPlayGrey.setVisibility(View.INVISIBLE);
                                } else {
                                    bPlay.setVisibility(View.INVISIBLE);
                                    bPlayGrey.setVisibility(View.VISIBLE);
                                }
                            }
                            if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.training) {
                                if (updated) {
                                    bPlay.setVisibility(View.VISIBLE);
                                    bPlayGrey.setVisibility(View.INVISIBLE);
                                } else {
                                    bPlay.setVisibility(View.INVISIBLE);
                                    bPlayGrey.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    if (DataHolder.connected) {
                        // The three task handles are kept in fields. NetworkCallTask receives the
                        // current gameId, which may still be null at this point.
                        optionsCall = new OptionsCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        gamesCall = new GamesCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameId);
                    } else {
                        // This branch runs only when connected was read as false just above, so in
                        // challenge mode it always shows the greyed Play button.
                        if (findViewById(rgMode.getCheckedRadioButtonId()).getId() == R.id.challenge) {
                            if ((DataHolder.connected) && (updated)) {
                                bPlay.setVisibility(View.VISIBLE);
                                bPlayGrey.setVisibility(View.INVISIBLE);
                            } else {
                                bPlay.setVisibility(View.INVISIBLE);
                                bPlayGrey.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
