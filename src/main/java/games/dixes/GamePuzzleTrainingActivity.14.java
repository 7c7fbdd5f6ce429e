package games.dixes;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleTrainingActivity extends ParentActivity {
	
	public static JSONArray jPuzzle = null;
	public static Vector bonusEffects;
	public static int minX = 1;
	public static Date bonus305 = null;
	public static boolean bonus402started = false, bonus502started = false, 
			bonus501started = false;
	
	public static int goods = 0, error = 0;
	// guide
	private int yToFind = 1, zToFind = 1;
	private Date last_good = null;
	
	private String last_response = null;
	
	
	private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {

		@Override
		protected Hashtable doInBackground(Tag... params) {
			Tag tag = params[0];

			Ndef ndef = Ndef.get(tag);

			if (ndef == null) {
				// NDEF is not supported by this Tag.
				return null;
			}

			byte[] id = tag.getId();
			Hashtable retObj = new Hashtable();
			retObj.put("dixeId", bytesToHex(id));

			Log.d("GamePuzzleTraining", "proposed : "+bytesToHex(id));
			
			JSONObject json = null, result = null;
			try {
				// While working is set, the tag is answered with "working" and not checked.
				if(DataHolder.working) {
					retObj.put("result", "working");
					Log.d("GamePuzzleActivity", "working");
				} else {
					DataHolder.working = true;
					result = new JSONObject();
					String dixeId = bytesToHex(id);
					retObj.put("result", "ok");
					int i=0;
					while(json == null && i<5) {
						for(int j=0; j<jPuzzle.length(); j++) {
							Log.d("GamePuzzleTraining", "cur x : "+jPuzzle.getJSONObject(j).getInt("x")+"; cur y :"+jPuzzle.getJSONObject(j).getInt("y")+"; cur z : "+jPuzzle.getJSONObject(j).getInt("z"));
							if(jPuzzle.getJSONObject(j).getInt("x") == minX && jPuzzle.getJSONObject(j).getInt("y") == yToFind && jPuzzle.getJSONObject(j).getInt("z") == zToFind) {
								json = jPuzzle.getJSONObject(j);
								Log.d("GamePuzzleTraining", "dixe to find found : "+json.getString("id"));
							}
						}
						minX++;
						i++;
					}
					minX--;
					
					// on s'assure que le même dixeId n'est pas traité deux fois de suite
					if (!dixeId.equals(last_response)) {

						last_response = dixeId;
						
						if(dixeId.equals(json.getString("id"))) {
				    		minX++;
				            result.put("found", "true");
				            
				            // si l'on n'a plus les x-1, on passe au x suivant
				            boolean ok = false;
				            for(int j=jPuzzle.length()-1; j>=0; j--) {
				            	if(jPuzzle.getJSONObject(j).getInt("x") == minX)
				            		ok = true;
				            }
				            if(!ok)
				            	minX++;
				            
				        	// on enlève les x qui sont trop petits pour libérer de la place
				            for(int k=jPuzzle.length()-1; k>=0; k--) {
					        	// Drops entries more than three levels behind, e.g. minX 7 removes
					        	// x of 3 and below; walking k downward keeps lower indexes valid
					        	// after each rebuild.
					        	if(jPuzzle.getJSONObject(k).getInt("x") < minX-3) {
					        		JSONArray jArr = new JSONArray();
					        		for(int l=0; l<jPuzzle.length(); l++) {
					        			if(l!=k)
					        				jArr.put(jPuzzle.getJSONObject(l));
					        		}
					        		jPuzzle = jArr;
					        	}
				            }
				            
				            // si ce n'est pas le premier puzzle, on vérifie si l'intervalle depuis le precedent n est pas trop long
				            if(last_good != null) {
	        	        		Date now = new Date();
	        	        		// The streak restarts after 10 seconds or more between hits unless
	        	        		// bonus305 is set or 204 is in bonusEffects; bonus502 always
	        	        		// restarts it.
	        	        		if(now.getTime() - last_good.getTime() >= 10 * 1000 && bonus305 == null && bonusEffects.indexOf(Integer.valueOf(204)) <= -1)
	        	        			goods = 1;
	        	        		else if(bonus502started)
	        	        			goods = 1;
	        	        		else
	        	        			goods++;
				            } else
				            	goods = 1;
				            last_good = new Date();

            	        	// calcul de la position du prochain dixe
                	        if(bonus501started) {
               	        		int yFound = 1, zFound = 1;
               	            
               	        		// Picks an entry at the new minX other than (1,1); scanning
               	        		// downward, the lowest index wins, and (1,1) stays if none exists.
               	        		for(int j=jPuzzle.length()-1; j>=0; j--) {
                            		if(jPuzzle.getJSONObject(j).getInt("x") == minX && !(jPuzzle.getJSONObject(j).getInt("y") == 1 && jPuzzle.getJSONObject(j).getInt("z") == 1)) {
               	        				yFound =  jPuzzle.getJSONObject(j).getInt("y");
               	        				zFound =  jPuzzle.getJSONObject(j).getInt("z");
               	        			}
               	        		}
               	        		yToFind = yFound; zToFind = zFound;
	        	        	} else {
	        	        		yToFind = 1; zToFind = 1;
	        	        	}

						} else {

							if(bonus305 != null) {
								result.put("found", "bonus305");
							} else if (bonusEffects.indexOf(Integer.valueOf(103)) > -1) {
								// Bonus 103 absorbs a single miss and is used up.
								bonusEffects.remove(bonusEffects.indexOf(Integer.valueOf(103)));
								result.put("found", "bonus103");
							} else {
								error ++;
								// With bonus402 a miss counts double.
								if(bonus402started)
									error++;
								goods = 0;
								result.put("found", "false");
							}
						}
						retObj.put("json", result);
					} else {
						Log.d("GamePuzzleActivity", "===> already");
						// A repeat read returns "already" without a "json" entry.
						retObj.put("already", "true");
						retObj.put("result", "ok");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any exception during the check reports "ko".
				retObj.put("result", "ko");
			}

	    	return retObj;

		}
	}

}
