package games.dixes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;

/**
 * Shows three sets of 30 clickable cells around the puzzle border; only one set is visible at a
 * time. In each set, slot 0 is the toggle symbol that switches sets, and slots 1..29 are response
 * cells that submit a "proposed" value through ResponseCallTask.
 */
public class GamePuzzleDiscoverActivity extends ParentActivity {
    private JSONArray jDixes = null;
    ZoomableConstraintLayout clPuzzle;
    ConstraintLayout rootContainer;
    private int iBorderWidth;
    private int iBorderHeight;
    /**
     * Frame bitmaps keyed by their id as a string, e.g. "3000001". A missing key gives null, and
     * the cell shows no image.
     */
    private HashMap<String, Bitmap> hmFigures = new HashMap<>();
    /**
     * Three sets of 30 views: 0..29, 30..59 and 60..89. Slots 0, 30 and 60 are the set toggles.
     */
    private ImageView[] ivResponse = new ImageView[90];
    /**
     * Parallel to ivResponse. It holds a frame cell's id, or 0 for a symbol cell, and the bonus
     * filter matches on it.
     */
    private int[] idResponse = new int[90];
    /**
     * Must be set before showResponse. It holds drawable ids, and indices 0..8 are read.
     */
    public static int[] iSymboles = null;
    /**
     * When true, switching sets hides frame cells whose id has no matching "figure" in jDixes.
     */
    private boolean bonus104 = false;


    /**
     * Rebuilds all 90 views, keeping whichever set was visible. When color is true, the cells are
     * rotated by a fresh random offset on each call; when false, cell i shows symbol i. The
     * containers must already be laid out, since the sizes come from getWidth and getHeight.
     */
    public void showResponse(boolean color) {
        // 1000001: first set shown, 1000002: second set shown, 0: third set shown
        int color_selected=0;
        // ivResponse[0] is null only before the first build. If both the first and second toggles
        // are visible, the second wins. If neither is, 0 selects the third set, so the first build
        // always shows the third set.
        if (ivResponse[0] != null) {
            if (ivResponse[0].getVisibility()==View.VISIBLE) {
                color_selected = 1000001;
            }
            if (ivResponse[30].getVisibility()==View.VISIBLE) {
                color_selected = 1000002;
            }
            // Old views are removed before rebuilding so repeated calls don't stack duplicates.
            // This relies on the previous build having filled all 90 slots.
            for (int j = 0; j < 90; j++) {
                rootContainer.removeView(ivResponse[j]);
            }
        }

        // Integer division already truncates, so the floor has no effect. An 800×900 puzzle gives
        // cells of 100×100. Before layout the sizes are 0, and so is every cell.
        iBorderWidth = (int) Math.floor(clPuzzle.getWidth() / 8);
        iBorderHeight = (int) Math.floor(clPuzzle.getHeight() / 9);

        Random rand = new Random();
        int iRand = rand.nextInt(30);

        ConstraintLayout.LayoutParams clp;

        // Symbole wakantanka
        ivResponse[0] = new ImageView(this);
        if (color_selected==1000001) {
            ivResponse[0].setVisibility(View.VISIBLE);
        } else
            ivResponse[0].setVisibility(View.INVISIBLE);
        // The toggle is 3/4 of a cell high, e.g. 100 gives 75. This one params object is reused
        // for all three toggles.
        clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*3/4),(int)(iBorderHeight*3/4));
        ivResponse[0].setX(iBorderWidth * 1 / 8);
        // The board starts at 10% of the root height. The 1/8-cell offset insets the toggle inside
        // the corner cell, which the top row leaves free.
        ivResponse[0].setY(rootContainer.getHeight() * 0.1f + iBorderHeight * 1 / 8);
        ivResponse[0].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.symbole_wakantanka));
        ivResponse[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception silently ends the handler. It can come from a null jDixes or an
                // entry without "figure". The set switch above has already been applied by then,
                // so the bonus hiding may be skipped or left half done.
                try {
                    for (int i=0;i<30;i++) {
                        ivResponse[i].setVisibility(View.INVISIBLE);
                    }
                    // Clicking the first set's toggle switches to the second set. The second and
                    // third toggles both lead back to the first set, so the third set is reached
                    // only by a rebuild.
                    for (int i=30;i<60;i++) {
                        ivResponse[i].setVisibility(View.VISIBLE);
                    }
                    // Gestion BONUS

                    if (bonus104) {
                        // 3000101..3000120 are exactly the ids the second set assigns. A cell is
                        // hidden when no jDixes entry has that id as its "figure". This costs 20 ×
                        // jDixes.length() comparisons per click.
                        for (int i = 3000101; i <= 3000120; i++) {
                            boolean present=false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    present=true;
                                }
                            }
                            if (!present) {
                                for (int n = 30; n < 60; n++) {
                                    if (idResponse[n] == i) {
                                        ivResponse[n].setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        ivResponse[0].setLayoutParams(clp);
        rootContainer.addView(ivResponse[0]);

        // Symbole hortuserbarius
        ivResponse[30] = new ImageView(this);
        if (color_selected==1000002) {
            ivResponse[30].setVisibility(View.VISIBLE);
        } else
            ivResponse[30].setVisibility(View.INVISIBLE);
        ivResponse[30].setX(iBorderWidth * 1 / 8);
        ivResponse[30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 1 / 8);
        ivResponse[30].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.symbole_hortuserbarius));
        ivResponse[30].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    for (int i=30;i<60;i++) {
                        ivResponse[i].setVisibility(View.INVISIBLE);
                    }
                    for (int i=0;i<30;i++) {
                        ivResponse[i].setVisibility(View.VISIBLE);
                    }

                    // Gestion BONUS

                    if (bonus104) {
                        // The first set's ids are 3000001..3000020, the range this handler
                        // reveals.
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean present=false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    present=true;
                                }
                            }
                            if (!present) {
                                for (int n = 0; n < 30; n++) {
                                    if (idResponse[n] == i) {
                                        ivResponse[n].setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        ivResponse[30].setLayoutParams(clp);
        rootContainer.addView(ivResponse[30]);

        // Symbole hortuswakan
        ivResponse[60] = new ImageView(this);
        // The third set is visible on the first build and whenever neither of the other two
        // toggles was visible.
        if (color_selected==0) {
            ivResponse[60].setVisibility(View.VISIBLE);
        } else
            ivResponse[60].setVisibility(View.INVISIBLE);
        ivResponse[60].setX(iBorderWidth * 1 / 8);
        ivResponse[60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 1 / 8);
        ivResponse[60].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.symbole_hortuswakan));
        ivResponse[60].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    for (int i=60;i<90;i++) {
                        ivResponse[i].setVisibility(View.INVISIBLE);
                    }
                    for (int i=0;i<30;i++) {
                        ivResponse[i].setVisibility(View.VISIBLE);
                    }

                    // Gestion bonus

                    if (bonus104) {
                        // The third-set toggle reveals the first set, not the second, so it
                        // filters the first-set range.
                        for (int i = 3000001; i <= 3000020; i++) {
                            boolean present=false;
                            for (int j = 0; j < jDixes.length(); j++) {
                                if (jDixes.getJSONObject(j).getString("figure").equals(String.valueOf(i))) {
                                    present=true;
                                }
                            }
                            if (!present) {
                                for (int n = 0; n < 30; n++) {
                                    if (idResponse[n] == i) {
                                        ivResponse[n].setVisibility(View.INVISIBLE);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        ivResponse[60].setLayoutParams(clp);
        rootContainer.addView(ivResponse[60]);


        // i starts at 1 because slot 0 of each set is taken by the toggle.
        for (int i = 1; i < 30; i++) {
            int iSymbole = i;
            if (color){
                // The same iRand is used for all three sets, so a given position holds the same
                // iSymbole in every set. Wrapping by 29 keeps the value in 1..29. For example,
                // i=20 and iRand=15 give 35, which wraps to 6.
                iSymbole = i + iRand;
                if (iSymbole >= 30) {
                    iSymbole = iSymbole - 29;
                }
            }

            ivResponse[i] = new ImageView(this);
            if (color_selected==1000001) {
                ivResponse[i].setVisibility(View.VISIBLE);
            } else
                ivResponse[i].setVisibility(View.INVISIBLE);
            // Cells 1..14 are sized from the cell height and 15..29 from the cell width. Cell 15
            // sits in the bottom row but uses the width, e.g. 0.9 × 100 = 90.
            if (i < 15) {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9),(int)(iBorderHeight*0.9));
            } else {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9),(int)(iBorderWidth*0.9));
            }
            // Positions: 1..7 form the top row (columns 1..7), 8..15 the bottom row (columns 0..7,
            // eight cells down), 16..22 the left column and 23..29 the right column (both in rows
            // 1..7).
            if (i <= 7) {
                ivResponse[i].setX(iBorderWidth * i);
                ivResponse[i].setY(rootContainer.getHeight()*0.1f);
            }else if (i <= 15) {
                ivResponse[i].setX(iBorderWidth * (i - 8));
                ivResponse[i].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 8);
            }else if (i <= 22) {
                ivResponse[i].setX(0.0f);
                ivResponse[i].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 15));
            }else {
                // The right column is placed from the root width, while the rows use cells derived
                // from the puzzle width.
                ivResponse[i].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[i].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 22));
            }
            // A final copy is needed so the anonymous listener can capture the value.
            final int cpt = iSymbole;
            if (iSymbole % 3 == 0) {
                // Symbol cells get id 0, which never falls in a bonus range, so the bonus filter
                // never hides them.
                idResponse[i]=0;
                // 27 wraps to iSymboles[0] and proposes "1", so only indices 0..8 of iSymboles are
                // read. 3 gives iSymboles[1] and proposes "2"; 24 gives iSymboles[8] and proposes
                // "9".
                if (iSymbole==27) {
                    ivResponse[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", "1");
                            // The thread pool runs tasks concurrently instead of through the
                            // default serial queue. Each click starts its own task, so repeated
                            // taps send several proposals.
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else {
                    ivResponse[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iSymbole / 3]));
                    ivResponse[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", String.valueOf((cpt / 3)+1));
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            } else {
                // The int expression is divided before widening, so the fraction is already
                // dropped and the floor changes nothing. The 20 non-multiples of 3 map one-to-one
                // onto 3000001..3000020: 1→3000001, 2→3000002, 4→3000003, 5→3000004, 28→3000019,
                // 29→3000020.
                double dIdCadre = (3*1000000)+((2*iSymbole)/3);
                Log.d("GamePuzzleActivity","id for cadre " + String.valueOf(i) + " : "+ String.valueOf((int) Math.floor(dIdCadre+1)));
                ivResponse[i].setImageBitmap(hmFigures.get(String.valueOf((int)Math.floor(dIdCadre+1))));
                idResponse[i]=(int) (Math.floor(dIdCadre+1));
                ivResponse[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Hashtable<String,String> hash = new Hashtable<String,String>();
                        // This recomputes the same id as the displayed frame from cpt, so the
                        // proposal always matches the image in this cell.
                        hash.put("proposed", String.valueOf((int)Math.floor((2*cpt)/3)+3000000+1));
                        new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                    }
                });
            }
            ivResponse[i].setLayoutParams(clp);
            rootContainer.addView(ivResponse[i]);
        }

        // The second set follows the same layout and rotation; its frame ids are offset by 100.
        for (int i = 1; i < 30; i++) {
            int iSymbole = i;
            if (color){
                iSymbole = i + iRand;
                if (iSymbole >= 30) {
                    iSymbole = iSymbole - 29;
                }
            }

            ivResponse[i+30] = new ImageView(this);
            if (color_selected==1000002) {
                ivResponse[i+30].setVisibility(View.VISIBLE);
            } else
                ivResponse[i+30].setVisibility(View.INVISIBLE);
            if (i < 15) {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9),(int)(iBorderHeight*0.9));
            } else {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9),(int)(iBorderWidth*0.9));
            }
            if (i <= 7) {
                ivResponse[i+30].setX(iBorderWidth * i);
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f);
            }else if (i <= 15) {
                ivResponse[i+30].setX(iBorderWidth * (i - 8));
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 8);
            }else if (i <= 22) {
                ivResponse[i+30].setX(0.0f);
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 15));
            }else {
                ivResponse[i+30].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[i+30].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 22));
            }
            final int cpt = iSymbole;
            if (iSymbole % 3 == 0) {
                idResponse[i+30]=0;
                if (iSymbole==27) {
                    ivResponse[i+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));

                    ivResponse[i+30].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else {
                    ivResponse[i+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iSymbole / 3]));
                    ivResponse[i+30].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", String.valueOf((cpt / 3)+1));
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            } else {
                double dIdCadre = (3*1000000)+((2*iSymbole)/3);
                Log.d("GamePuzzleActivity","id for cadre " + String.valueOf(i) + " : "+ String.valueOf((int) Math.floor(dIdCadre+1)));
                // Figures of the second set are numbered from 3000100
                ivResponse[i+30].setImageBitmap(hmFigures.get(String.valueOf((int)Math.floor(dIdCadre+1)+100)));
                idResponse[i+30]=(int) (Math.floor(dIdCadre+1))+100;
                ivResponse[i+30].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Hashtable<String,String> hash = new Hashtable<String,String>();
                        // Proposes the same id the cell shows, including the +100 offset.
                        hash.put("proposed", String.valueOf((int)Math.floor((2*cpt)/3)+3000000+100+1));
                        new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                    }
                });
            }
            ivResponse[i+30].setLayoutParams(clp);
            rootContainer.addView(ivResponse[i+30]);
        }

        // The third set uses the same layout and symbol rule but fixed frame ids.
        for (int i = 1; i < 30; i++) {
            int iSymbole = i;
            if (color){
                iSymbole = i + iRand;
                if (iSymbole >= 30) {
                    iSymbole = iSymbole - 29;
                }
            }

            ivResponse[i+60] = new ImageView(this);
            if (color_selected==0) {
                ivResponse[i+60].setVisibility(View.VISIBLE);
            } else
                ivResponse[i+60].setVisibility(View.INVISIBLE);
            if (i < 15) {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9),(int)(iBorderHeight*0.9));
            } else {
                clp = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9),(int)(iBorderWidth*0.9));
            }
            if (i <= 7) {
                ivResponse[i+60].setX(iBorderWidth * i);
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f);
            }else if (i <= 15) {
                ivResponse[i+60].setX(iBorderWidth * (i - 8));
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * 8);
            }else if (i <= 22) {
                ivResponse[i+60].setX(0.0f);
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 15));
            }else {
                ivResponse[i+60].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[i+60].setY(rootContainer.getHeight()*0.1f + iBorderHeight * (i - 22));
            }
            final int cpt = iSymbole;
            if (iSymbole % 3 == 0) {
                idResponse[i+60]=0;
                if (iSymbole==27) {
                    ivResponse[i+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[i+60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", "1");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else {
                    ivResponse[i+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iSymbole / 3]));
                    ivResponse[i+60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String,String> hash = new Hashtable<String,String>();
                            hash.put("proposed", String.valueOf((cpt / 3)+1));
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            } else {
                // The third set maps only these twelve values, by hand, to ids from both the first
                // (30000xx) and second (30001xx) ranges. The values 16, 17, 19, 20, 25, 26, 28 and
                // 29 match no branch, so their cells get no image and no click handler.
                if (iSymbole==1) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000001"));
                    idResponse[i + 60] = 3000001;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000001");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==2) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000006"));
                    idResponse[i + 60] = 3000006;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000006");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==4) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000010"));
                    idResponse[i + 60] = 3000010;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000010");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==5) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000013"));
                    idResponse[i + 60] = 3000013;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000013");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==7) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000016"));
                    idResponse[i + 60] = 3000016;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000016");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==23) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000020"));
                    idResponse[i + 60] = 3000020;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000020");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==8) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000104"));
                    idResponse[i + 60] = 3000104;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000104");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==10) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000109"));
                    idResponse[i + 60] = 3000109;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000109");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==11) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000111"));
                    idResponse[i + 60] = 3000111;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000111");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==13) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000114"));
                    idResponse[i + 60] = 3000114;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000114");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==14) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000116"));
                    idResponse[i + 60] = 3000116;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000116");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                } else if (iSymbole==22) {
                    ivResponse[i + 60].setImageBitmap(hmFigures.get("3000120"));
                    idResponse[i + 60] = 3000120;
                    ivResponse[i + 60].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Hashtable<String, String> hash = new Hashtable<String, String>();
                            hash.put("proposed","3000120");
                            new ResponseCallTask(GamePuzzleDiscoverActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
                        }
                    });
                }
            }
            ivResponse[i+60].setLayoutParams(clp);
            rootContainer.addView(ivResponse[i+60]);
        }
    }
}
