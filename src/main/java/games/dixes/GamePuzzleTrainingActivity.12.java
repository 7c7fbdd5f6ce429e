package games.dixes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public  class GamePuzzleTrainingActivity extends ParentActivity   {

    /**
     * Effect bitmaps from the puzzle_effects directory, keyed by file name.
     */
    private  HashMap<String,Bitmap> hmEffects = new HashMap<String, Bitmap>();
    /**
     * Figure bitmaps keyed by their numeric id written as a string.
     */
    private  HashMap<String,Bitmap> hmFigures = new HashMap<String, Bitmap>();

    /**
     * Number of random candidates tried for each link of the chain before the whole attempt is
     * discarded.
     */
    private static  int iMaxRound = 30;
    /**
     * Static, set from the "puzzle_music" option each time the task finishes loading options.
     */
    public static  Boolean bMusic = false;

    /**
     * Dixes selected from the profile, shared as static state and rebuilt on every run.
     */
    public static  JSONArray jDixes=null;
    /**
     * The six placed dixes of the current puzzle, each holding its position, id and orientation
     * values.
     */
    public static  JSONArray jPuzzle=null;

    /**
     * gameId selects the deck file, named "deck_" followed by the id, in the jsons directory.
     */
    private String gameId;
    /**
     * gameKey is passed unchanged to GamePuzzleTrainingService.
     */
    private String gameKey;

    BroadcastReceiver receiver;

    private Intent serviceIntent;
    private int size;


    // Background task that loads the saved deck, profile and options, decodes the figure and
    // effect images, builds the puzzle sequence and starts the training service.
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        /**
         * mContext must be set before the task is executed. All private directories are resolved
         * through it.
         */
        private Context mContext;

        @Override
        protected Hashtable doInBackground(String... urls) {

            Log.d("GamePuzzleRraining","NetworkCall");

            // h stays empty except for "puzzle_found", which is set only when every step up to the
            // effects has completed without throwing.
            Hashtable h = new Hashtable();

            JSONObject jDeck=null;
            JSONObject jProfile=null;

            try {

                //check for interruption:
                if (isCancelled()) return h;

                //load deck:
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                File filename = new File(directory,"deck_"+gameId);

                // jDixes and jPuzzle are static and shared by every instance. They are replaced at
                // the start of each run so that entries from an earlier run do not carry over.
                jDixes = new JSONArray();
                jPuzzle = new JSONArray();


                if (filename.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(filename));
                    // Only the first line is read, so the deck must be stored as JSON on a single
                    // line. A missing file or an empty first line leaves jDeck null.
                    String sDeck=br.readLine();

                    if (! (sDeck==null || sDeck.equals(""))) {
                        jDeck = new JSONObject(sDeck);
                    }
                }


                //load profile:
                directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                filename = new File(directory,"profile");
                // There is no existence check for the profile. A missing file throws, and the task
                // returns h without "puzzle_found".
                BufferedReader br = new BufferedReader(new FileReader(filename));
                String sProfile=br.readLine();

                if (! (sProfile==null || sProfile.equals(""))) {
                    jProfile = new JSONObject(sProfile);
                }


                String[] dixesId=null;
                // dixesId holds the deck's comma-separated dixeId values. It stays null when there
                // is no deck, and then every profile dixe is used.
                if (jDeck!=null) dixesId = jDeck.getString("dixesId").split(",");


                // Each selected profile dixe is copied into jDixes under new keys: figureId
                // becomes "figure", dixeId becomes "id" and figureImage becomes "figure_image".
                // The five symbols are copied as strings and read back later with getInt, so they
                // must hold integer text.
                for (int i = 0; i < jProfile.getJSONArray("dixes").length(); i++) {

                    //check for interruption:
                    if (isCancelled()) continue;

                    //profile only need:
                    Boolean add = false;
                    // A profile dixe is kept when its dixeId appears in the deck's list. Duplicate
                    // ids in the list still add it only once, because add is just a flag.
                    if (dixesId!=null) {

                        // An empty id list keeps every profile dixe.
                        if (dixesId.length == 0) add = true;
                        for (int n = 0; n < dixesId.length; n++) {
                            if (jProfile.getJSONArray("dixes").getJSONObject(i).getString("dixeId").equals(dixesId[n]))
                                add = true;
                        }
                    } else {
                        add=true;
                    }

                    if (add) {
                        JSONObject jDixe = new JSONObject();
                        Log.d("GamePuzzleTraining", "add symb1 : " + jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb1"));
                        jDixe.put("symb1", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb1"));
                        jDixe.put("symb2", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb2"));
                        jDixe.put("symb3", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb3"));
                        jDixe.put("symb4", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb4"));
                        jDixe.put("symb5", jProfile.getJSONArray("dixes").getJSONObject(i).getString("symb5"));

                        Log.d("GamePuzzleTraining", "add figure : " + jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"));
                        jDixe.put("figure", jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"));

                        jDixe.put("id", jProfile.getJSONArray("dixes").getJSONObject(i).getString("dixeId"));
                        jDixe.put("figure_image", jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureImage"));

                        jDixes.put(jDixe);
                    }
                }


                Log.d("GamePuzzleRraining","NetworkCall 2");

                int iNextSymb1 = -1;
                int iNextSymb2 = -1;
                int iNextSymb3 = -1;
                int iNextSymb4 = -1;
                int iNextSymb5 = -1;

                Vector dixe2Symbs =null;
                Vector dixe3Symbs =null;
                Vector dixe4Symbs =null;
                Vector dixe5Symbs =null;
                Vector dixe6Symbs =null;

                Boolean puzzle_found = false;

                int iDixe1=-1;
                int iDixe2=-1;
                int iDixe3=-1;
                int iDixe4=-1;
                int iDixe5=-1;

                // Each pass builds a complete chain of six dixes, each linked to the one before
                // it, or discards it. The loop ends only when a chain succeeds or the task is
                // cancelled. With an empty jDixes, nextInt(0) throws IllegalArgumentException,
                // which the catch below turns into a result without "puzzle_found".
                while ( (!isCancelled()) && (!puzzle_found)) {

                    JSONObject jDixe1 = new JSONObject();

                    JSONObject jDixe2 = new JSONObject();
                    JSONObject jDixe3 = new JSONObject();
                    JSONObject jDixe4 = new JSONObject();
                    JSONObject jDixe5 = new JSONObject();
                    JSONObject jDixe6 = new JSONObject();


                    //------------------------
                    //dixe 1:
                    //------------------------

                    Random rnd = new Random();
                    // The first dixe can be any entry. Its type and dir then set the first, second
                    // and up values and choose which of its symbols the second dixe has to match.
                    iDixe1 = rnd.nextInt(jDixes.length()-0);
                    JSONObject jTmpDixe = jDixes.getJSONObject(iDixe1);

                    // Dixe n is placed at x = n, y = 1, z = 1, so the six dixes form a single row
                    // along x.
                    jDixe1.put("x",1);
                    jDixe1.put("y",1);
                    jDixe1.put("z",1);
                    jDixe1.put("id",jTmpDixe.getString("id"));

                    int type = rnd.nextInt(3-0);
                    int dir = rnd.nextInt(3-0);

                    // Type 0 carries symb1 to the next dixe. It is the only path by which symb1
                    // enters the chain.
                    if (type==0) {
                        jDixe1.put("first", 5);

                        iNextSymb1 = jTmpDixe.getInt("symb1");

                        if (dir == 0) {
                            jDixe1.put("up", 1);
                            jDixe1.put("second", 2);
                        }
                        if (dir == 1) {
                            jDixe1.put("up", 2);
                            jDixe1.put("second", 3);
                        }
                        if (dir == 2) {
                            jDixe1.put("up", 3);
                            jDixe1.put("second", 4);
                        }
                        if (dir == 3) {
                            jDixe1.put("up", 4);
                            jDixe1.put("second", 1);
                        }
                    }

                    if (type==1) {
                        jDixe1.put("second",5);
                        if (dir==0) {
                            jDixe1.put("first", 1);
                            jDixe1.put("up", 2);

                            iNextSymb1 = jTmpDixe.getInt("symb4");
                        }
                        if (dir==1) {
                            jDixe1.put("first", 2);
                            jDixe1.put("up", 3);

                            iNextSymb1 = jTmpDixe.getInt("symb5");
                        }
                        if (dir==2) {
                            jDixe1.put("first", 3);
                            jDixe1.put("up", 4);

                            iNextSymb1 = jTmpDixe.getInt("symb2");
                        }
                        if (dir==3) {
                            jDixe1.put("first", 4);
                            jDixe1.put("up", 1);

                            iNextSymb1 = jTmpDixe.getInt("symb3");
                        }
                    }

                    if (type==2) {
                        jDixe1.put("up", 5);

                        if (dir == 0) {
                            iNextSymb1 = jTmpDixe.getInt("symb5");
                            jDixe1.put("second", 1);
                            jDixe1.put("first", 2);
                        }
                        if (dir == 1) {
                            iNextSymb1 = jTmpDixe.getInt("symb2");
                            jDixe1.put("second", 2);
                            jDixe1.put("first", 3);
                        }
                        if (dir == 2) {
                            iNextSymb1 = jTmpDixe.getInt("symb3");
                            jDixe1.put("second", 3);
                            jDixe1.put("first", 4);
                        }
                        if (dir == 3) {
                            iNextSymb1 = jTmpDixe.getInt("symb4");
                            jDixe1.put("second", 4);
                            jDixe1.put("first", 1);
                        }

                    }

                    //------------------------
                    //dixe 2:
                    //------------------------

                    Log.d("GamePuzzleRraining","NetworkCall 3");
                    Log.d("GamePuzzleRraining","iNextSymb1 : "+String.valueOf(iNextSymb1));

                    Boolean dixe2symbFound = false;
                    int ic = 0;
                    // Each link gets at most iMaxRound random candidates. ic is reset before every
                    // link so that each one has its own budget.
                    while ( (!isCancelled()) && (!dixe2symbFound) && (ic<iMaxRound) ) {

                        ic++;

                        iDixe2 = rnd.nextInt(jDixes.length()-0);

                        // The index is redrawn until it differs from the first dixe's, so no dixe
                        // is used twice in one puzzle. This needs at least two entries in jDixes.
                        while (iDixe2==iDixe1)
                            iDixe2 = rnd.nextInt(jDixes.length()-0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe2);
                        Log.d("GamePuzzleRraining","dixe2 id : "+jDixe.getString("id"));

                        // A candidate qualifies only if one of its side symbols symb2..symb5
                        // equals the symbol left exposed by the previous dixe. symb1 is never
                        // compared here; only the first dixe's type 0 puts it into the chain.
                        if ((jDixe.getInt("symb2") == iNextSymb1) ||
                                (jDixe.getInt("symb3") == iNextSymb1) ||
                                (jDixe.getInt("symb4") == iNextSymb1) ||
                                (jDixe.getInt("symb5") == iNextSymb1)) {

                            if (dixe2Symbs!=null) dixe2Symbs.clear();
                            // Every matching side is collected, so a dixe carrying the same symbol
                            // on two sides picks one of them at random below. The list is never
                            // empty here because the test above already found at least one match.
                            dixe2Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb1) dixe2Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb1) dixe2Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb1) dixe2Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb1) dixe2Symbs.add("symb5");

                            String dixe2symb = (String) dixe2Symbs.get(rnd.nextInt(dixe2Symbs.size() - 0));
                            int dir2 = rnd.nextInt(2 - 0);

                            // The matched side and the side carried to the next dixe always form
                            // an opposite pair: symb2 passes on symb4, symb4 passes on symb2,
                            // symb3 passes on symb5 and symb5 passes on symb3. For example, with
                            // iNextSymb1 = 7 and a candidate whose symb3 = 7 and symb5 = 9,
                            // iNextSymb2 becomes 9 whichever dir2 is drawn. dir2 only changes the
                            // first, second and up values stored for the dixe.
                            if (dixe2symb.equals("symb2") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb4");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 1);
                                jDixe2.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb4");
                                jDixe2.put("second", 4);
                                jDixe2.put("first", 1);
                                jDixe2.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb5");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 2);
                                jDixe2.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb5");
                                jDixe2.put("second", 1);
                                jDixe2.put("first", 2);
                                jDixe2.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb2");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 3);
                                jDixe2.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb2");
                                jDixe2.put("second", 2);
                                jDixe2.put("first", 3);
                                jDixe2.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {
                                iNextSymb2 = jDixe.getInt("symb3");
                                jDixe2.put("second", 5);
                                jDixe2.put("first", 4);
                                jDixe2.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {
                                iNextSymb2 = jDixe.getInt("symb3");
                                jDixe2.put("second", 3);
                                jDixe2.put("first", 4);
                                jDixe2.put("up", 5);
                            }

                            jDixe2.put("x", 2);
                            jDixe2.put("y", 1);
                            jDixe2.put("z", 1);
                            jDixe2.put("id", jDixe.getString("id"));

                            dixe2symbFound = true;
                        }
                    }

                    Log.d("GamePuzzleRraining","NetworkCall 4");
                    Log.d("GamePuzzleRraining","iNextSymb2 : "+String.valueOf(iNextSymb2));

                    // A link that used all iMaxRound tries fails this attempt. The later links
                    // then skip drawing through their puzzle_found guard, nothing is added to
                    // jPuzzle, and the outer loop starts over from a new first dixe.
                    if (ic==iMaxRound) puzzle_found = false;
                    else puzzle_found=true;

                    //------------------------
                    //dixe 3:
                    //------------------------

                    Boolean dixe3symbFound = false;
                    ic = 0;
                    // This link and each one after it also require puzzle_found, so one failed
                    // link makes the rest of the attempt fall through without drawing.
                    while ( (!isCancelled()) && (!dixe3symbFound) && (ic<iMaxRound) && (puzzle_found)) {
                        ic++;
                        iDixe3 = rnd.nextInt(jDixes.length() - 0);
                        // The index must differ from dixes 1 and 2, which needs at least three
                        // entries in jDixes.
                        while ( (iDixe3 == iDixe1) || (iDixe3 == iDixe2) )
                            iDixe3 = rnd.nextInt(jDixes.length() - 0);

                        Log.d("GamePuzzleRraining","NetworkCall 4.1");

                        JSONObject jDixe = jDixes.getJSONObject(iDixe3);

                        if ((jDixe.getInt("symb2") == iNextSymb2) ||
                                (jDixe.getInt("symb3") == iNextSymb2) ||
                                (jDixe.getInt("symb4") == iNextSymb2) ||
                                (jDixe.getInt("symb5") == iNextSymb2))
                        {
                            Log.d("GamePuzzleRraining","NetworkCall 4.2");
                            Log.d("GamePuzzleRraining","dixe3 id : "+jDixe.getString("id"));

                            if (dixe3Symbs!=null) dixe3Symbs.clear();
                            dixe3Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb2) dixe3Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb2) dixe3Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb2) dixe3Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb2) dixe3Symbs.add("symb5");


                            String dixe2symb = (String) dixe3Symbs.get(rnd.nextInt(dixe3Symbs.size() - 0));
                            int dir2 = rnd.nextInt(2 - 0);

                            if (dixe2symb.equals("symb2") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb4");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 1);
                                jDixe3.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb4");
                                jDixe3.put("second", 4);
                                jDixe3.put("first", 1);
                                jDixe3.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb5");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 2);
                                jDixe3.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb5");
                                jDixe3.put("second", 1);
                                jDixe3.put("first", 2);
                                jDixe3.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb2");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 3);
                                jDixe3.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb2");
                                jDixe3.put("second", 2);
                                jDixe3.put("first", 3);
                                jDixe3.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {
                                iNextSymb3 = jDixe.getInt("symb3");
                                jDixe3.put("second", 5);
                                jDixe3.put("first", 4);
                                jDixe3.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {
                                iNextSymb3 = jDixe.getInt("symb3");
                                jDixe3.put("second", 3);
                                jDixe3.put("first", 4);
                                jDixe3.put("up", 5);
                            }


                            jDixe3.put("x", 3);
                            jDixe3.put("y", 1);
                            jDixe3.put("z", 1);
                            jDixe3.put("id", jDixe.getString("id"));

                            dixe3symbFound = true;
                        }

                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    //------------------------
                    //dixe 4:
                    //------------------------

                    Boolean dixe4symbFound = false;
                    ic=0;
                    while ( (!isCancelled()) && (!dixe4symbFound) && (ic<iMaxRound) && (puzzle_found)) {

                        Log.d("GamePuzzleRraining","NetworkCall 5");

                        ic++;
                        iDixe4 = rnd.nextInt(jDixes.length() - 0);
                        // The index must differ from dixes 1 to 3, which needs at least four
                        // entries in jDixes.
                        while ( (iDixe4 == iDixe1) || (iDixe4 == iDixe2) || (iDixe4 == iDixe3) )
                            iDixe4 = rnd.nextInt(jDixes.length() - 0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe4);

                        Log.d("GamePuzzleRraining","dixe4 id : "+jDixe.getString("id"));

                        if ((jDixe.getInt("symb2") == iNextSymb3) ||
                                (jDixe.getInt("symb3") == iNextSymb3) ||
                                (jDixe.getInt("symb4") == iNextSymb3) ||
                                (jDixe.getInt("symb5") == iNextSymb3))
                        {
                            if (dixe4Symbs!=null) dixe4Symbs.clear();
                            dixe4Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb3) dixe4Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb3) dixe4Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb3) dixe4Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb3) dixe4Symbs.add("symb5");


                            String dixesymb = (String) dixe4Symbs.get(rnd.nextInt(dixe4Symbs.size() - 0));
                            int dir2 = rnd.nextInt(2 - 0);

                            if (dixesymb.equals("symb2") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb4");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 1);
                                jDixe4.put("up", 2);
                            }
                            if (dixesymb.equals("symb2") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb4");
                                jDixe4.put("second", 4);
                                jDixe4.put("first", 1);
                                jDixe4.put("up", 5);
                            }
                            if (dixesymb.equals("symb3") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb5");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 2);
                                jDixe4.put("up", 3);
                            }
                            if (dixesymb.equals("symb3") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb5");
                                jDixe4.put("second", 1);
                                jDixe4.put("first", 2);
                                jDixe4.put("up", 5);
                            }
                            if (dixesymb.equals("symb4") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb2");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 3);
                                jDixe4.put("up", 4);
                            }
                            if (dixesymb.equals("symb4") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb2");
                                jDixe4.put("second", 2);
                                jDixe4.put("first", 3);
                                jDixe4.put("up", 5);
                            }
                            if (dixesymb.equals("symb5") && dir2 == 0) {
                                iNextSymb4 = jDixe.getInt("symb3");
                                jDixe4.put("second", 5);
                                jDixe4.put("first", 4);
                                jDixe4.put("up", 1);
                            }
                            if (dixesymb.equals("symb5") && dir2 == 1) {
                                iNextSymb4 = jDixe.getInt("symb3");
                                jDixe4.put("second", 3);
                                jDixe4.put("first", 4);
                                jDixe4.put("up", 5);
                            }


                            jDixe4.put("x", 4);
                            jDixe4.put("y", 1);
                            jDixe4.put("z", 1);
                            jDixe4.put("id", jDixe.getString("id"));

                            dixe4symbFound = true;
                        }

                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    //------------------------
                    //dixe 5:
                    //------------------------

                    Boolean dixe5symbFound = false;
                    ic=0;
                    while ( (!isCancelled()) && (!dixe5symbFound) && (ic<iMaxRound) && (puzzle_found)) {

                        Log.d("GamePuzzleRraining","NetworkCall 6");

                        ic++;
                        iDixe5 = rnd.nextInt(jDixes.length() - 0);
                        // The index must differ from dixes 1 to 4, which needs at least five
                        // entries in jDixes.
                        while ( (iDixe5 == iDixe1) || (iDixe5 == iDixe2) || (iDixe5 == iDixe3) || (iDixe5 == iDixe4) )
                            iDixe5 = rnd.nextInt(jDixes.length() - 0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe5);
                        Log.d("GamePuzzleRraining","dixe5 id : "+jDixe.getString("id"));

                        if ((jDixe.getInt("symb2") == iNextSymb4) ||
                                (jDixe.getInt("symb3") == iNextSymb4) ||
                                (jDixe.getInt("symb4") == iNextSymb4) ||
                                (jDixe.getInt("symb5") == iNextSymb4))
                        {
                            if (dixe5Symbs!=null) dixe5Symbs.clear();
                            dixe5Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb4) dixe5Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb4) dixe5Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb4) dixe5Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb4) dixe5Symbs.add("symb5");


                            String dixe2symb = (String) dixe5Symbs.get(rnd.nextInt(dixe5Symbs.size()));
                            int dir2 = rnd.nextInt(2);

                            if (dixe2symb.equals("symb2") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb4");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 1);
                                jDixe5.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb4");
                                jDixe5.put("second", 4);
                                jDixe5.put("first", 1);
                                jDixe5.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb5");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 2);
                                jDixe5.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb5");
                                jDixe5.put("second", 1);
                                jDixe5.put("first", 2);
                                jDixe5.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb2");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 3);
                                jDixe5.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb2");
                                jDixe5.put("second", 2);
                                jDixe5.put("first", 3);
                                jDixe5.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {
                                iNextSymb5 = jDixe.getInt("symb3");
                                jDixe5.put("second", 5);
                                jDixe5.put("first", 4);
                                jDixe5.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {
                                iNextSymb5 = jDixe.getInt("symb3");
                                jDixe5.put("second", 3);
                                jDixe5.put("first", 4);
                                jDixe5.put("up", 5);
                            }


                            jDixe5.put("x", 5);
                            jDixe5.put("y", 1);
                            jDixe5.put("z", 1);
                            jDixe5.put("id", jDixe.getString("id"));

                            dixe5symbFound = true;
                        }
                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    //------------------------
                    //dixe 6:
                    //------------------------

                    Boolean dixe6symbFound = false;
                    ic=0;
                    while ( (!isCancelled()) && (!dixe6symbFound) && (ic<iMaxRound) && (puzzle_found)) {
                        ic++;
                        int iDixe6 = rnd.nextInt(jDixes.length() - 0);
                        // The index must differ from dixes 1 to 5, which needs at least six
                        // entries in jDixes.
                        while ((iDixe6 == iDixe1) || (iDixe6 == iDixe2) || (iDixe6 == iDixe3) || (iDixe6 == iDixe4) || (iDixe6 == iDixe5))
                            iDixe6 = rnd.nextInt(jDixes.length() - 0);

                        JSONObject jDixe = jDixes.getJSONObject(iDixe6);
                        Log.d("GamePuzzleRraining","dixe6 id : "+jDixe.getString("id"));

                        if ((jDixe.getInt("symb2") == iNextSymb5) ||
                                (jDixe.getInt("symb3") == iNextSymb5) ||
                                (jDixe.getInt("symb4") == iNextSymb5) ||
                                (jDixe.getInt("symb5") == iNextSymb5))
                        {

                            if (dixe6Symbs!=null) dixe6Symbs.clear();
                            dixe6Symbs = new Vector();

                            if (jDixe.getInt("symb2") == iNextSymb5) dixe6Symbs.add("symb2");
                            if (jDixe.getInt("symb3") == iNextSymb5) dixe6Symbs.add("symb3");
                            if (jDixe.getInt("symb4") == iNextSymb5) dixe6Symbs.add("symb4");
                            if (jDixe.getInt("symb5") == iNextSymb5) dixe6Symbs.add("symb5");


                            String dixe2symb = (String) dixe6Symbs.get(rnd.nextInt(dixe6Symbs.size()));
                            int dir2 = rnd.nextInt(2);

                            // The last dixe only needs an orientation. No symbol is carried
                            // further, so no iNextSymb value is set in these branches.
                            if (dixe2symb.equals("symb2") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 1);
                                jDixe6.put("up", 2);
                            }
                            if (dixe2symb.equals("symb2") && dir2 == 1) {

                                jDixe6.put("second", 4);
                                jDixe6.put("first", 1);
                                jDixe6.put("up", 5);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 2);
                                jDixe6.put("up", 3);
                            }
                            if (dixe2symb.equals("symb3") && dir2 == 1) {

                                jDixe6.put("second", 1);
                                jDixe6.put("first", 2);
                                jDixe6.put("up", 5);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 3);
                                jDixe6.put("up", 4);
                            }
                            if (dixe2symb.equals("symb4") && dir2 == 1) {

                                jDixe6.put("second", 2);
                                jDixe6.put("first", 3);
                                jDixe6.put("up", 5);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 0) {

                                jDixe6.put("second", 5);
                                jDixe6.put("first", 4);
                                jDixe6.put("up", 1);
                            }
                            if (dixe2symb.equals("symb5") && dir2 == 1) {

                                jDixe6.put("second", 3);
                                jDixe6.put("first", 4);
                                jDixe6.put("up", 5);
                            }

                            jDixe6.put("x", 6);
                            jDixe6.put("y", 1);
                            jDixe6.put("z", 1);
                            jDixe6.put("id", jDixe.getString("id"));

                            Log.d("GamePuzzleRraining","analyse dixe6 id : "+jDixe.getString("id") +"; first : "+jDixe6.get("first"));

                            dixe6symbFound = true;
                        }

                    }
                    if (ic==iMaxRound) puzzle_found = false;

                    // Only complete chains reach jPuzzle, in placement order from dixe 1 to dixe
                    // 6.
                    if (puzzle_found){

                        jPuzzle.put(jDixe1);
                        jPuzzle.put(jDixe2);
                        jPuzzle.put(jDixe3);
                        jPuzzle.put(jDixe4);
                        jPuzzle.put(jDixe5);
                        jPuzzle.put(jDixe6);
                    }

                }


                //load figures:
                File fDir = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                // Figures are decoded from files named by their id, for ids 3000001 to 3000020
                // here and 3000101 to 3000120 below. decodeFile returns null for a missing or
                // undecodable file, so hmFigures can hold null values under these keys. After
                // cancellation both loops run to the end but skip the decoding.
                for (int i = 3000001; i <= 3000020; i++) {


                    //check for interruption:
                    if (isCancelled()) continue;

                    File file = new File(fDir,String.valueOf(i));
                    Bitmap bmGif = BitmapFactory.decodeFile(file.toString());
                    hmFigures.put(String.valueOf(i), bmGif);

                }

                for (int i = 3000101; i <= 3000120; i++) {

                    //check for interruption:
                    if (isCancelled()) continue;

                    File file = new File(fDir,String.valueOf(i));
                    Bitmap bmGif = BitmapFactory.decodeFile(file.toString());
                    hmFigures.put(String.valueOf(i), bmGif);
                }


                //load effects:
                List<File> FFFlist = new ArrayList<File>();

                // Effect files are listed only when the task has not been cancelled. An empty list
                // leaves hmEffects unchanged.
                if (!isCancelled())
                    listf(cw.getDir("puzzle_effects", Context.MODE_PRIVATE),FFFlist);
                for (File file : FFFlist) {

                    //check for interruption:
                    if (isCancelled()) continue;

                    // Effects are keyed by bare file name. A later file with the same name
                    // replaces the bitmap stored for an earlier one.
                    String name = file.getName();
                    Bitmap bmGif = BitmapFactory.decodeFile(file.toString());
                    hmEffects.put(name, bmGif);
                }


                h.put("puzzle_found",true);


                if (!isCancelled()) {

                    //load options:
                    directory = cw.getDir("jsons", Context.MODE_PRIVATE);
                    filename = new File(directory,"options");
                    br = new BufferedReader(new FileReader(filename));
                    String sOptions=br.readLine();

                    // The options file must exist and hold one JSON line with an integer
                    // "puzzle_music". Otherwise the exception skips the service start below.
                    JSONObject jOptions = new JSONObject(sOptions);

                    int iMusic = jOptions.getInt("puzzle_music");
                    Log.d("GamePuzzleActivity", "iMusic : "+String.valueOf(iMusic));

                    // Only the value 1 turns music on. Any other value turns it off.
                    if (iMusic==1) bMusic=true;else bMusic=false;

                }

                if (!isCancelled()) {
                    // The service receives gameKey. The activity then listens for
                    // "REQUEST_PROCESSED" local broadcasts through receiver, which must already be
                    // assigned when this runs.
                    serviceIntent = new Intent(GamePuzzleTrainingActivity.this, GamePuzzleTrainingService.class);
                    serviceIntent.putExtra("gameKey", gameKey);
                    startService(serviceIntent);

                    LocalBroadcastManager.getInstance(GamePuzzleTrainingActivity.this).registerReceiver(receiver,
                            new IntentFilter("REQUEST_PROCESSED"));
                }


            } catch (Exception e) {
                e.printStackTrace();

                // Any exception, such as a missing file, malformed JSON or an absent key, ends the
                // task with h lacking "puzzle_found". Work that had already finished, such as
                // decoded bitmaps or filled static arrays, is kept.
                return h;
            }

            return h;
        }

    }
}
