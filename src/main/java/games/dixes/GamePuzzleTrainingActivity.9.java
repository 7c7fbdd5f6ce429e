package games.dixes;

import android.os.AsyncTask;
import android.util.Log;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleTrainingActivity extends ParentActivity {

	public static JSONArray jPuzzle = null;
	public static JSONArray jDixes = null;
	public static int minX = 1;
	public static Date bonus305 = null;
	public static boolean bonus402started = false;
	public static boolean bonus502started = false;
	public static boolean bonus501started = false; 
	public static int goods = 0;
	public static int error = 0;
	private Date last_good = null;
	private int yToFind = 1;
	private int zToFind = 1;
	public static Vector bonusEffects;

	

	private class ResponseCallTask extends
			AsyncTask<Hashtable, Void, Hashtable> {

		@Override
		protected Hashtable doInBackground(Hashtable... param) {

			Hashtable result = new Hashtable();
			String proposed = (String) param[0].get("proposed");
			Log.d("GamePuzzleTraining", "proposed : " + proposed);


			JSONObject retour = new JSONObject();
			
			JSONObject dixeToFind = null;
			try {
				
				if (DataHolder.working) {

					result.put("result", "working");
					Log.d("GamePuzzleActivity","working");

				} else {
					// While this flag is set, a second call only returns "working" and leaves the
					// puzzle state untouched.
					DataHolder.working = true;
					result.put("result", "ok");
					Log.d("GamePuzzleTraining", "minX before : " + minX);
					Log.d("GamePuzzleTraining", "yToFind : "
							+ String.valueOf(yToFind) + ",zToFind : "
							+ String.valueOf(zToFind));

					// look for the dixe at (minX, yToFind, zToFind), moving on along x for up to five columns
					for(int i=0;null == dixeToFind && i < 5;i++){
						for (int z = 0; z < jPuzzle.length(); z++) {
							Log.d("GamePuzzleTraining", "cur x : "
									+ String.valueOf(jPuzzle.getJSONObject(z).getInt(
											"x"))
									+ "; cur y :"
									+ String.valueOf(jPuzzle.getJSONObject(z).getInt(
											"y"))
									+ "; cur z : "
									+ String.valueOf(jPuzzle.getJSONObject(z).getInt(
											"z")));
							if (jPuzzle.getJSONObject(z).getInt("x") == minX
									&& jPuzzle.getJSONObject(z).getInt("y") == yToFind
									&& jPuzzle.getJSONObject(z).getInt("z") == zToFind) {
								Log.d("GamePuzzleTraining", "dixe to find found");
								dixeToFind = jPuzzle.getJSONObject(z);
							}
	
						}
						minX++;
					}
					
					// The search loop increments minX on every pass, including the one that finds
					// the dixe, so this undoes that extra step. For example, if the dixe is found
					// at minX 3, the loop leaves minX at 4 and this brings it back to 3.
					minX--;
					Log.d("GamePuzzleTraining", "minX after : " + minX);

					JSONObject dixe = null;
					for (int i = 0; i < jDixes.length(); i++) {
						if (jDixes.getJSONObject(i).getString("id")
								.equals(dixeToFind.getString("id"))) {
							dixe = jDixes.getJSONObject(i);
						}
					}
					

					int rightFace = -1;

					// Only "first" values 0 to 5 select a face; any other value leaves rightFace
					// at -1.
					if (dixeToFind.getInt("first") == 0) {
						rightFace = dixe.getInt(("figure"));
					}
					if (dixeToFind.getInt("first") == 1) {
						rightFace = dixe.getInt(("symb4"));
					}
					if (dixeToFind.getInt("first") == 2) {
						rightFace = dixe.getInt(("symb5"));
					}
					if (dixeToFind.getInt("first") == 3) {
						rightFace = dixe.getInt(("symb2"));
					}
					if (dixeToFind.getInt("first") == 4) {
						rightFace = dixe.getInt(("symb3"));
					}
					if (dixeToFind.getInt("first") == 5) {
						rightFace = dixe.getInt(("symb1"));
					}

					Log.d("GamePuzzleTraining",
							"dixeToFind first : " + dixeToFind.getInt("first"));
					Log.d("GamePuzzleTraining",
							"dixeToFind figure : " + dixe.getInt("figure"));
					Log.d("GamePuzzleTraining", "rightFace : " + rightFace);

					// A non-numeric proposal throws here and the request ends as "ko".
					if (Integer.valueOf(proposed).intValue() == rightFace) {
						Log.d("GamePuzzleTraining", "good answer");
						minX++;
						retour.put("found", "true");

						boolean xExists = false;

						for (int h = jPuzzle.length() - 1; h >= 0; h--) {
							if (jPuzzle.getJSONObject(h).getInt("x") == minX) {
								xExists = true;
							}
						}
						// When the next column holds no dixe, only one further column is skipped.
						if (!xExists) {
							minX++;
						}

						// drop the dixes lying more than three columns behind
						for (int h = jPuzzle.length() - 1; h >= 0; h--) {
							// The array is rebuilt without index h. Walking downward means the
							// entries not yet visited keep their indices.
							if (jPuzzle.getJSONObject(h).getInt("x") < minX - 3) {
								JSONArray newPuzzle = new JSONArray();

								for (int u = 0; u < jPuzzle.length(); u++) {
									if (u != h) {
										newPuzzle.put(jPuzzle.getJSONObject(u));
									}
								}
								jPuzzle = newPuzzle;
							}
						}

						// the streak restarts after ten seconds without a good answer, unless bonus 305 or 204 is active
						if (last_good != null) {
							Date now = new Date();
							if (((now.getTime() - last_good.getTime()) >= (10000))&&(bonus305==null)&& (bonusEffects.indexOf(204)<=-1)) {
								goods = 1;
							}else {
								if (bonus502started) {
									goods = 1;
								}else {
									goods++;
								}
							}
						} else {
							goods = 1;
						}
						last_good = new Date();

						if(bonus501started){
							int curz = 1;
							int cury = 1;
							for (int h = jPuzzle.length() - 1; h >= 0; h--) {
								// When several dixes in the new column qualify, the one with the
								// lowest index wins, because the loop walks downward. If none
								// qualifies, the target stays at (1,1).
								if (jPuzzle.getJSONObject(h).getInt("x") == minX&&(jPuzzle.getJSONObject(h).getInt("y")!=1||jPuzzle.getJSONObject(h).getInt("z")!=1)) {
									cury= jPuzzle.getJSONObject(h).getInt("y");
									curz = jPuzzle.getJSONObject(h).getInt("z");
								}
							}
							
							yToFind = cury;
							zToFind = curz;
						}else{
							yToFind = 1;
							zToFind = 1;
						}

					} else {// wrong answer

						// While bonus 305 is active, a wrong answer leaves both the error count
						// and the streak unchanged.
						if (bonus305 != null) {
							retour.put("found", "bonus305");
						} else {
							
							int bonusNegIndex = bonusEffects.indexOf(103);
							if (bonusNegIndex > -1) {// no negative
								// This removes by position, so exactly one 103 effect is consumed
								// per wrong answer.
								bonusEffects.remove(bonusNegIndex);
								retour.put("found", "bonus103");
							} else {
								error++;
								if (bonus402started) {
									// Bonus 402 doubles the penalty.
									error++;
								}
								goods = 0;
								retour.put("found", "false");
							}
						}
					}
					result.put("json", retour);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result.put("result", "ko");
			}
			return result;
		}

		

	}

}
