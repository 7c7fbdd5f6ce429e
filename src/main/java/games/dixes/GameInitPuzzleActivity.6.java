package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Screen showing puzzle mode, visibility, bonuses, skills and the level grid, all built from the
 * JSON held in jPuzzleInfo and jPuzzleEffects.
 */
public class GameInitPuzzleActivity extends ParentMenuActivity {

    //variables globales
    private Context mContext;
    private RadioGroup rgMode;
    private RadioGroup rgVisible;
    private TableLayout tlLevels;
    private JSONObject jPuzzleInfo;
    private JSONObject jPuzzleEffects;
    private TextView tvSkillRare;
    private TextView tvSkillElite;
    private CheckBox cbBonusChallenge;
    private CheckBox cbBonusVersus;
    private CheckBox cbDiscoverRare;
    private CheckBox cbDiscoverElite;
    private CheckBox cbMasterChallenge;
    private CheckBox cbMasterVersus;
    private ProgressBar firstBar;
    private Boolean startFromNotif;
    private Boolean nextLevelFound;
    private int skillRare, skillElite;

    // LOAD GameInitPuzzle
    private void loadGameInitPuzzle() {
        // Fills the screen from jPuzzleInfo and jPuzzleEffects, which must both be set before the
        // call. It sets the visibility and mode buttons, the bonus checkboxes, and the skill
        // figures and bar. It then builds the level grid in three sections (discover, challenge,
        // versus): each is a header followed by pairs of rows, one of level icons and one of stars
        // or times.
        try {
            int maxLevels1, rows1, cols1, discoverCompute, bonusChallenge = 0, bonusVersus = 0;
            int maxLevels2, rows2, cols2;
            int maxLevels3, rows3, cols3;
            int playerLevel = 0;

            //charge skill de base
            skillRare = 20;
            // Base skills before bonuses are 20 rare and 10 elite. They are reset on every load so
            // bonuses are not added on top of a previous run.
            skillElite = 10;

            nextLevelFound = false;
            //charge visibilité
            if (jPuzzleInfo.getString("visible").equals("0")) {
                // visibilité invisible
                rgVisible.check(R.id.invisible);
            } else {
                // visibilité visible
                rgVisible.check(R.id.visible);
            }

            //charge mode jeu
            if (startFromNotif) {
                rgMode.check(R.id.versus);
                DataHolder.puzzleGame = 3;
            } else {
                // charge depuis menu
                Log.d("GameInitPuzzle","puzzleGame : "+DataHolder.puzzleGame);
                // Values other than 1 to 4 leave both the radio group and DataHolder.puzzleGame as
                // they were.
                if (DataHolder.puzzleGame == 1) {
                    // mode puzzle discover
                    rgMode.check(R.id.discover);
                    DataHolder.puzzleGame = 1;
                } else if (DataHolder.puzzleGame == 2) {
                    // mode puzzle challenge
                    rgMode.check(R.id.challenge);
                    DataHolder.puzzleGame = 2;
                } else if (DataHolder.puzzleGame == 3) {
                    // mode puzzle versus
                    rgMode.check(R.id.versus);
                    DataHolder.puzzleGame = 3;
                } else if (DataHolder.puzzleGame == 4) {
                    // mode puzzle training
                    rgMode.check(R.id.training);
                    DataHolder.puzzleGame = 4;
                }
            }

            //charge les bonus
            int discoverRare=0,discoverElite=0,masterChallenge=0,masterVersus=0;
            if (jPuzzleInfo.get("bonus")==null) {
                //no bonus
            } else {
                // Each bonus key only needs to be present; its value is never read. discover_rare
                // and discover_elite each add 2 to their own skill, while challenge_master and
                // versus_master add 2 to both.
                if (jPuzzleInfo.getJSONObject("bonus").has("discover_rare")) {
                    // discover rare
                    discoverRare = 1;
                    skillRare = skillRare + 2;
                }
                if (jPuzzleInfo.getJSONObject("bonus").has("discover_elite")) {
                    // discover elite
                    discoverElite = 1;
                    skillElite = skillElite + 2;
                }
                if (jPuzzleInfo.getJSONObject("bonus").has("challenge_master")) {
                    // challenge master
                    masterChallenge = 1;
                    skillRare = skillRare + 2;
                    skillElite = skillElite + 2;
                    Log.d("GameInitPuzzleA","challenge_master ");
                }
                if (jPuzzleInfo.getJSONObject("bonus").has("versus_master")) {
                    // versus master
                    masterVersus = 1;
                    skillRare = skillRare + 2;
                    skillElite = skillElite + 2;
                    Log.d("GameInitPuzzleA","versus_master ");
                }
            }

            //charge les checkbox bonus rare, elite, master challenge, master versus
            Log.d("GameInitPuzzleA","skillRare : "+skillRare);
            // Each checkbox is set both ways, so the state from a previous load is always
            // overwritten.
            if (discoverRare != 0) {
                cbDiscoverRare.setChecked(true);
            } else {
                cbDiscoverRare.setChecked(false);
            }
            if (discoverElite != 0) {
                cbDiscoverElite.setChecked(true);
            } else {
                cbDiscoverElite.setChecked(false);
            }
            if (masterChallenge != 0) {
                cbMasterChallenge.setChecked(true);
            } else {
                cbMasterChallenge.setChecked(false);
            }
            if (masterVersus != 0) {
                cbMasterVersus.setChecked(true);
            } else {
                cbMasterVersus.setChecked(false);
            }

            //charge bonus challenge et versus
            int valChallengeRank = Integer.parseInt(jPuzzleInfo.getString("challenge_rank"));
            // The rank and total fields arrive as strings and are parsed to int. A missing key or
            // non-numeric text throws before the grid is built and ends in the error dialog below.
            int valVersusRank = Integer.parseInt(jPuzzleInfo.getString("versus_rank"));
            int valChallengeTotal = Integer.parseInt(jPuzzleInfo.getString("challenge_total"));
            int valVersusTotal = Integer.parseInt(jPuzzleInfo.getString("versus_total"));
            // A rank or total of 0 means no bonus, and this check also keeps the division below
            // from dividing by zero.
            if ((valChallengeRank != 0) && (valChallengeTotal != 0)) {
                // The bonus scales from 0 to 5 by position, using integer division. Rank 1 of 10
                // gives 5 * 10 / 10 = 5, rank 3 of 4 gives 5 * 2 / 4 = 2, and rank 10 of 10 gives
                // 5 * 1 / 10 = 0.
                bonusChallenge = 5 * (valChallengeTotal - valChallengeRank + 1) / valChallengeTotal;
            }
            Log.d("GameInitPuzzleA","bonnusChallenge : "+bonusChallenge);
            Log.d("GameInitPuzzleA",">versusRank : "+valVersusRank);
            if ((valVersusRank != 0) && (valVersusTotal != 0)) {
                // Same scale for versus: rank 2 of 5 gives 5 * 4 / 5 = 4.
                bonusVersus = 5 * (valVersusTotal - valVersusRank + 1) / valVersusTotal;
            }
            Log.d("GameInitPuzzleA",">bonnusVersus : "+bonusVersus);
            if (bonusChallenge == 0) {
                // A bonus that rounds down to 0 leaves its checkbox unchecked and its label
                // unchanged, even when a rank exists.
                cbBonusChallenge.setChecked(false);
            } else {
                cbBonusChallenge.setChecked(true);
                String withPercentage=cbBonusChallenge.getText()+" : +"+String.valueOf(bonusChallenge) + " %";
                cbBonusChallenge.setText(withPercentage);
            }
            if (bonusVersus == 0) {
                cbBonusVersus.setChecked(false);
            } else {
                cbBonusVersus.setChecked(true);
                String withPercentage=cbBonusVersus.getText()+" : +"+String.valueOf(bonusVersus) + " %";
                cbBonusVersus.setText(withPercentage);
            }
            Log.d("GameInitPuzzleA","bonusChallenge : "+bonusChallenge);
            Log.d("GameInitPuzzleA","bonusVersus : "+bonusVersus);
            // Rank bonuses add to both skills after the flag bonuses. When ranks stay within
            // totals, the highest values are rare 20 + 2 + 2 + 2 + 5 + 5 = 36 and elite 10 + 2 + 2
            // + 2 + 5 + 5 = 36.
            skillRare = skillRare + bonusChallenge + bonusVersus;
            skillElite = skillElite + bonusChallenge + bonusVersus;

            //met a jour skill
            tvSkillRare.setText(String.valueOf(skillRare) + "%");
            tvSkillElite.setText(String.valueOf(skillElite) + "%");
            // The bar stacks two segments: primary is elite and secondary is elite + rare, so rare
            // shows as the band between them. With rare 24 and elite 14 the bar marks 14 and 38.
            firstBar.setProgress(skillElite);
            firstBar.setSecondaryProgress(skillElite + skillRare);

            //defini parametres tableau
            // vide le tableau
            tlLevels.removeAllViews();
            // The table was just emptied, so a reload rebuilds it from scratch. Every size is a
            // fraction of the table's current width, so this must run after tlLevels has been laid
            // out; before that getWidth() is 0 and every size is 0. With a 1000 px table: cells
            // are 200 x 166, icons 83 x 83, star rows 200 x 83, and stars 43 x 43 with 6 px side
            // margins.
            TableRow.LayoutParams tablerowParams = new TableRow.LayoutParams(tlLevels.getWidth() / 5, tlLevels.getWidth() / 6);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout.LayoutParams relativeParamsImage1 = new RelativeLayout.LayoutParams(tlLevels.getWidth() / 12, tlLevels.getWidth() / 12);
            relativeParamsImage1.addRule(RelativeLayout.CENTER_IN_PARENT);
            TableRow.LayoutParams tablerowParamsLinear = new TableRow.LayoutParams(tlLevels.getWidth() / 5, tlLevels.getWidth() / 12);
            tablerowParamsLinear.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(tlLevels.getWidth() / 23, tlLevels.getWidth() / 23);
            paramsLinear.setMargins(tlLevels.getWidth() / 160, 0, tlLevels.getWidth() / 160, 0);

            //ajout le frame pour discover
            TableRow rowFrame = new TableRow(mContext);
            // Each section header spans the full table width. Its banner image is a fixed 15 px
            // tall strip.
            TableRow.LayoutParams tablerowParamsFrame = new TableRow.LayoutParams(tlLevels.getWidth(), TableRow.LayoutParams.MATCH_PARENT);
            rowFrame.setLayoutParams(tablerowParamsFrame);
            FrameLayout frameDiscover = new FrameLayout(this);
            FrameLayout.LayoutParams FLParamsTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 15);
            FLParamsTitle.gravity = Gravity.CENTER;
            frameDiscover.setLayoutParams(tablerowParamsFrame);
            ImageView iv1 = new ImageView(mContext);
            // Alpha 100 out of 255 draws the banner faint behind the title text.
            iv1.setImageAlpha(100);
            iv1.setScaleType(ImageView.ScaleType.FIT_XY);
            iv1.setLayoutParams(FLParamsTitle);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            frameDiscover.addView(iv1);
            // add tableau
            tlLevels.addView(frameDiscover);
            TextView tv1 = new TextView(this);
            FrameLayout.LayoutParams FLParamsText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FLParamsText.gravity = Gravity.CENTER;
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackgroundColor(Color.WHITE);
            tv1.setTypeface(font_quicksand_bold);
            tv1.setLayoutParams(FLParamsText);
            tv1.setText(DataHolder.res.getString(R.string.msg_games_puzzleDiscover1));
            frameDiscover.addView(tv1);
            // add tableau
            tlLevels.addView(rowFrame);

            // charge le niveau discover
            if (jPuzzleInfo.has("level")) {
                // Without a "level" key playerLevel stays 0, so no level counts as unlocked and no
                // star row gets cells.
                playerLevel = jPuzzleInfo.getInt("level");
            }
            Log.d("GameInitPuzzle","player level : "+playerLevel);

            // charge discover
            maxLevels1 = jPuzzleInfo.getInt("maxLevels1");
            // Levels go five per row. rows1 counts one extra row, and cols1 is how many cells that
            // last row holds. With maxLevels1 = 13, rows1 = 3 and cols1 = 3, giving levels 1–5,
            // 6–10 and 11–13. With maxLevels1 = 10, rows1 = 3 but cols1 = 0, so the third pass
            // adds nothing. With 0, no level rows are built.
            rows1 = (maxLevels1) / 5 + 1;
            cols1 = (maxLevels1) % 5;
            // etoiles : gardent la derniere valeur trouvee d'un niveau a l'autre
            int stars = 0;
            // stars is declared once before all three sections and never reset. An unlocked level
            // with no "stars" entry therefore shows the value of the last matched level, even one
            // from an earlier section. Before any match it shows 0.
            for (int i = 1; i <= rows1; i++) {
                // The last pass of i is the partial row. It is drawn only when cols1 is non-zero,
                // and it holds cols1 levels.
                if (i != rows1) {
                    // charge
                    // tableau
                    TableRow row = new TableRow(this);
                    TableRow rowStar = new TableRow(this);
                    // ajout 5 colones
                    for (int j = 1; j <= 5; j++) {
                        // Discover levels are numbered from 1, challenge from 101 and versus from
                        // 201. The same numbers key the "description" and "stars" arrays and are
                        // compared with playerLevel. Column j of row i is (i - 1) * 5 + j here, so
                        // row 2 column 3 is level 8.
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            // This is a linear scan of "description" for this level. If several
                            // entries match, the last one wins; if none match, the description and
                            // star texts stay empty. Every entry needs an int "level", or getInt
                            // throws. Discover levels take no skill, so skill, image, title and
                            // form reach levelIcon empty.
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        // Every level cell receives the same three LayoutParams instances.
                        row.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars
                        if (discoverCompute <= playerLevel) {
                            // This runs only for levels at or below playerLevel, so a star row can
                            // hold fewer cells than the icon row above it. Level numbers rise left
                            // to right, so the unlocked ones are always the leading columns and
                            // their stars sit under them.
                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }
                            rowStar.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                        }
                    }

                    // add tableau
                    tlLevels.addView(row);
                    // add tableau
                    tlLevels.addView(rowStar);
                } else if (cols1 != 0) {
                    // charge
                    // tableau
                    TableRow rowLast = new TableRow(this);
                    TableRow rowStarLast = new TableRow(this);
                    // ajout n columns last
                    for (int j = 1; j <= cols1; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        rowLast.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars discover last
                        if (discoverCompute <= playerLevel) {

                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }

                            // add time or stars
                            if (discoverCompute == 13) {
                                // For level 13 the stars value is shown as seconds in mm:ss. For
                                // example, 75 gives "01:15", and 3600 gives "60:00" because
                                // minutes are not capped. Only this partial-row branch checks for
                                // 13; the full-row branch always draws star icons. So 13 appears
                                // as a time only when maxLevels1 is 13 or 14.
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStarLast.addView(destroyPuzzle);
                            } else {
                                rowStarLast.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(rowLast);
                    // add tableau
                    tlLevels.addView(rowStarLast);
                }
            }

            //ajout le frame pour challenge
            rowFrame = new TableRow(mContext);
            // The challenge and versus headers reuse tablerowParamsFrame, FLParamsTitle and
            // FLParamsText, so changing one of those objects changes all three headers.
            rowFrame.setLayoutParams(tablerowParamsFrame);
            frameDiscover = new FrameLayout(this);
            frameDiscover.setLayoutParams(tablerowParamsFrame);
            iv1 = new ImageView(mContext);
            iv1.setImageAlpha(100);
            iv1.setScaleType(ImageView.ScaleType.FIT_XY);
            iv1.setLayoutParams(FLParamsTitle);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            frameDiscover.addView(iv1);
            // add tableau
            tlLevels.addView(frameDiscover);
            tv1 = new TextView(this);
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackgroundColor(Color.WHITE);
            tv1.setTypeface(font_quicksand_bold);
            tv1.setLayoutParams(FLParamsText);
            tv1.setText(DataHolder.res.getString(R.string.msg_games_puzzleDiscover2));
            frameDiscover.addView(tv1);
            // add tableau
            tlLevels.addView(rowFrame);

            // charge challenge
            maxLevels2 = jPuzzleInfo.getInt("maxLevels2");
            rows2 = (maxLevels2) / 5 + 1;
            cols2 = (maxLevels2) % 5;
            for (int i = 1; i <= rows2; i++) {
                if (i != rows2) {
                    // charge
                    // tableau
                    TableRow row = new TableRow(this);
                    TableRow rowStar = new TableRow(this);
                    // ajout 5 colones
                    for (int j = 1; j <= 5; j++) {
                        discoverCompute = (i - 1) * 5;
                        // The 100 offset makes row 1 column 1 level 101. Unlocking uses the same
                        // playerLevel comparison, so a challenge level shows stars only once
                        // playerLevel reaches its number.
                        discoverCompute += 100;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                // The skill id is looked up in the "skills" array of
                                // jPuzzleEffects, and the last entry with a matching id wins. With
                                // no match, image, title and form stay empty. Every entry needs an
                                // "id", and a matching one also needs image, title and label.
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        row.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars challenge
                        if (discoverCompute <= playerLevel) {

                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }

                            // add time or stars
                            if ((discoverCompute == 108) || (discoverCompute == 115) || (discoverCompute == 123)) {
                                // Challenge levels 108, 115 and 123 show their value as mm:ss in
                                // both branches; 90 gives "01:30".
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStar.addView(destroyPuzzle);
                            } else {
                                rowStar.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }

                    // add tableau
                    tlLevels.addView(row);
                    // add tableau
                    tlLevels.addView(rowStar);
                } else if (cols2 != 0) {
                    // charge
                    // tableau
                    TableRow rowLast = new TableRow(this);
                    TableRow rowStarLast = new TableRow(this);
                    // ajout n columns last
                    for (int j = 1; j <= cols2; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += 100;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        rowLast.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars challenge last
                        if (discoverCompute <= playerLevel) {

                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }

                            // add time or stars
                            if ((discoverCompute == 108) || (discoverCompute == 115) || (discoverCompute == 123)) {
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStarLast.addView(destroyPuzzle);
                            } else {
                                rowStarLast.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(rowLast);
                    // add tableau
                    tlLevels.addView(rowStarLast);
                }
            }

            //ajout le frame pour versus
            rowFrame = new TableRow(mContext);
            rowFrame.setLayoutParams(tablerowParamsFrame);
            frameDiscover = new FrameLayout(this);
            frameDiscover.setLayoutParams(tablerowParamsFrame);
            iv1 = new ImageView(mContext);
            iv1.setImageAlpha(100);
            iv1.setScaleType(ImageView.ScaleType.FIT_XY);
            iv1.setLayoutParams(FLParamsTitle);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            frameDiscover.addView(iv1);
            // add tableau
            tlLevels.addView(frameDiscover);
            tv1 = new TextView(this);
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackgroundColor(Color.WHITE);
            tv1.setTypeface(font_quicksand_bold);
            tv1.setLayoutParams(FLParamsText);
            tv1.setText(DataHolder.res.getString(R.string.msg_games_puzzleDiscover3));
            frameDiscover.addView(tv1);
            // add tableau
            tlLevels.addView(rowFrame);

            // charge Versus
            maxLevels3 = jPuzzleInfo.getInt("maxLevels3");
            rows3 = (maxLevels3) / 5 + 1;
            cols3 = (maxLevels3) % 5;
            for (int i = 1; i <= rows3; i++) {
                if (i != rows3) {
                    // charge
                    // tableau
                    TableRow row = new TableRow(this);
                    TableRow rowStar = new TableRow(this);
                    // ajout 5 colones
                    for (int j = 1; j <= 5; j++) {
                        discoverCompute = (i - 1) * 5;
                        // The 200 offset works the same way for versus, so row 2 column 3 is level
                        // 208.
                        discoverCompute += 200;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        row.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars versus
                        if (discoverCompute <= playerLevel) {
                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }
                            // add time or stars
                            if ((discoverCompute == 206) || (discoverCompute == 213) || (discoverCompute == 218)) {
                                // Versus levels 206, 213 and 218 show their value as mm:ss in both
                                // branches.
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStar.addView(destroyPuzzle);
                            } else {
                                rowStar.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(row);
                    // add tableau
                    tlLevels.addView(rowStar);
                } else if (cols3 != 0) {
                    // charge
                    // tableau
                    TableRow rowLast = new TableRow(this);
                    TableRow rowStarLast = new TableRow(this);
                    // ajout n columns last
                    for (int j = 1; j <= cols3; j++) {
                        discoverCompute = (i - 1) * 5;
                        discoverCompute += 200;
                        discoverCompute += j;
                        String form = "";
                        String image = "";
                        String skill = "";
                        String title = "";
                        String description = "";
                        String star1 = "", star2 = "", star3 = "";
                        for (int c = 0; c < jPuzzleInfo.getJSONArray("description").length(); c++) {
                            if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).getInt("level") == discoverCompute) {
                                description = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("description");
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("skill")) {
                                    skill = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("skill");
                                }
                                for (int c2 = 0; c2 < jPuzzleEffects.getJSONArray("skills").length(); c2++) {
                                    if (jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("id").equals(skill)) {
                                        image = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("image");
                                        title = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("title");
                                        form = jPuzzleEffects.getJSONArray("skills").getJSONObject(c2).getString("label");
                                    }
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star1")) {
                                    star1 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star1");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star2")) {
                                    star2 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star2");
                                }
                                if (jPuzzleInfo.getJSONArray("description").getJSONObject(c).has("star3")) {
                                    star3 = jPuzzleInfo.getJSONArray("description").getJSONObject(c).getString("star3");
                                }
                            }
                        }
                        rowLast.addView(levelIcon(skill, image, title, form, description, star1, star2, star3, playerLevel, discoverCompute, tablerowParams, relativeParams, relativeParamsImage1));

                        // stars versus last
                        if (discoverCompute <= playerLevel) {
                            for (int c = 0; c < jPuzzleInfo.getJSONArray("stars").length(); c++) {
                                if (jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("level") == discoverCompute) {
                                    stars = jPuzzleInfo.getJSONArray("stars").getJSONObject(c).getInt("stars");
                                }
                            }
                            // add time or stars
                            if ((discoverCompute == 206) || (discoverCompute == 213) || (discoverCompute == 218)) {
                                TextView destroyPuzzle = new TextView(this);
                                destroyPuzzle.setGravity(Gravity.CENTER);
                                destroyPuzzle.setText(String.format("%02d", stars / 60) + ":" + String.format("%02d", stars % 60));
                                rowStarLast.addView(destroyPuzzle);
                            } else {
                                rowStarLast.addView(starsIcon(stars, tablerowParamsLinear, paramsLinear));
                            }
                        }
                    }
                    // add tableau
                    tlLevels.addView(rowLast);
                    // add tableau
                    tlLevels.addView(rowStarLast);
                }
            }
        } catch (Exception e) {
            // Any failure while loading, such as a missing JSON key or an unparsable number, lands
            // here. Views already added stay in place, and the dialog's OK button goes back
            // through ParentActivity.goHistory.
            e.printStackTrace();
            // If the dialog itself cannot be shown, the screen goes back directly instead.
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameInitPuzzleActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e2) {
                e2.printStackTrace();
                ParentActivity.goHistory(GameInitPuzzleActivity.this);
            }
        }
    }
}
