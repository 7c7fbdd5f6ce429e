package games.dixes;
import android.widget.ImageView;
import java.util.HashMap;

import org.json.JSONObject;

public class GameOnCardActivity extends ParentActivity {
    //region Variables
    private JSONObject[] jRollDixe;
    private int[] iDixesUsage;
    private int iSelectType;
    private int curSoloCard;
    private ImageView[] curDixe;

    //symbData
    private HashMap<Integer, Boolean> hmbSymb;
    private int[] iCardCombi;
    private boolean b3000012;
    private boolean bWithDixes;
    private int iNbPowers;
    //endregion

    void do3000012(int dixeIndex) {
        try {
            // The flag is cleared at once, so a repeated call does nothing until something sets it
            // again.
            if(b3000012) {
                b3000012=false;
                iNbPowers++;
                if (!bWithDixes) {
                    curDixe[dixeIndex].setAlpha(0.5f);
                }
                // One slot per figure value 0 to 9; any other figure value throws, and the catch
                // ends the step.
                int[] figurCount = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

                //recherche la figure maxi
                if (iCardCombi[curSoloCard] == 0) {
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s1")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s2")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f1").getInt("s3")]++;
                } else if (iCardCombi[curSoloCard] == 1) {
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s1")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s2")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s3")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f2").getInt("s4")]++;
                } else if (iCardCombi[curSoloCard] == 2) {
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s1")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s2")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s3")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s4")]++;
                    figurCount[jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f3").getInt("s5")]++;
                }
                int val = 0;
                int maxFigur = 0;
                // Strict greater-than keeps the lowest figure on a tie; if no figure was counted,
                // maxFigur stays 0.
                for (int i = 0; i <= 9; i++) {
                    if (figurCount[i] > val) {
                        val = figurCount[i];
                        maxFigur = i;
                    }
                }
                //valide les symb de la combinaison courante portant la figure maxi
                int line = iCardCombi[curSoloCard] + 1;
                iDixesUsage[dixeIndex] = 3000012;
                for (int s = 1; s <= 5; s++) {
                    // The line check limits f1 to s1-s3, f2 to s1-s4 and f3 to s1-s5, so a missing
                    // key beyond that size is never read.
                    if (((line == 1 && s <= 3) || (line == 2 && s <= 4) || (line == 3 && s <= 5)) && jRollDixe[curSoloCard].getJSONObject("figures").getJSONObject("f" + line).getInt("s" + s) == maxFigur) {
                        int v = (((curSoloCard + 1) * 100) + (line * 10) + s);
                        hmbSymb.put(v, true);
                    }
                }
                // curSoloCard 2 gives 301.
                iSelectType = (((curSoloCard + 1) * 100) + 1);
                validateCombi(curSoloCard);
                validateGoodSymb();
                resetLoadedSymbs();
                iSelectType = 0;
                showSymbs();
                if (!bWithDixes) {
                    flashDixe(dixeIndex);
                }
                resetUsable();
                switchSolo();
            }
        } catch (Exception e) {
            // The flag, iNbPowers and any symbols already stored stay changed when this path is
            // taken.
            e.printStackTrace();
        }
    }
}
