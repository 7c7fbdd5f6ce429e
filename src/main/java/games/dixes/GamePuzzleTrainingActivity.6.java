package games.dixes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;

/**
 * Training screen that frames the puzzle with three interchangeable sets of 30 answer tiles. Only
 * one set is visible at a time, and tapping a tile submits it as the proposed answer.
 */
public class GamePuzzleTrainingActivity extends ParentActivity {
    /**
     * Drawable resource ids for the symbol tiles. Index 0 is used by content index 27 and indices
     * 1 to 8 by content indices 3 to 24, so at least 9 entries must be set before showResponse
     * runs.
     */
    public static int[] iSymboles = null;
	/**
	 * Holds objects whose "figure" string is compared with figure ids. It is only read when
	 * bonus104 is non-null.
	 */
	public static JSONArray jDixes = null;
	/**
	 * When non-null, switching sets hides every figure tile whose id has no match in jDixes.
	 */
	public static Date bonus104 = null;

    ZoomableConstraintLayout clPuzzle;
    private int iBorderHeight;
    private int iBorderWidth;
    ConstraintLayout rootContainer;
    /**
     * Three blocks of 30: 0-29, 30-59 and 60-89. The first view of each block is the button that
     * switches sets, and the other 29 are the tiles around the frame.
     */
    private ImageView[] ivResponse = new ImageView[90];
    /**
     * Figure id shown by each view, or 0 for a symbol tile. The set-switch handlers read it to
     * decide which figures to hide.
     */
    private int[] idResponse = new int[90];
    /**
     * Figure bitmaps keyed by id as a decimal string. A missing key gives null, and the tile then
     * shows no image.
     */
    private HashMap<String,Bitmap> hmFigures = new HashMap<String,Bitmap>();

    /**
     * Rebuilds all 90 views and adds them to rootContainer. clPuzzle and rootContainer must
     * already be laid out, otherwise the cell sizes are 0 and every tile lands at the origin.
     * bShuffle rotates the tile contents, and all three sets use the same rotation.
     */
    public void showResponse(boolean bShuffle){
        int idxEx = 0;
        // On the first call the array is still empty, so there is nothing to remember or detach.
        // On later calls the old views must be removed before the array is overwritten, or they
        // would stay in the layout with no reference left to them.
        if(ivResponse[0]!=null) {
            if(ivResponse[0].getVisibility()==View.VISIBLE) {
                idxEx = 1000001;
            }
            // This is checked after block 0, so block 30 wins if both were visible. If neither was
            // visible, block 60 is shown again.
            if(ivResponse[30].getVisibility()==View.VISIBLE) {
                idxEx = 1000002;
            }

            // Detach the element from the layout.
            for(int i=0;i<90;i++)rootContainer.removeView(ivResponse[i]);

        }

        // The frame grid is 8 columns by 9 rows. getWidth returns an int, so the division already
        // truncates: 725 px wide gives 90.
        iBorderWidth = (int)Math.floor(clPuzzle.getWidth()/8);
        iBorderHeight = (int)Math.floor(clPuzzle.getHeight()/9);

        int idx = 0;
        Random rnd = new Random();
        // Rotation offset from 0 to 29. An offset of 0 leaves the order unchanged even when
        // shuffling.
        int iRnd = rnd.nextInt(30);

        // REPONSE WAKANTANKA
        ivResponse[0] = new ImageView(this);
        if(idxEx==1000001){
            ivResponse[0].setVisibility(ImageView.VISIBLE);
        }
        else{
            ivResponse[0].setVisibility(ImageView.INVISIBLE);
        }

        // Square of three quarters of a row height, in integer math: 100 gives 75. The same params
        // object is also given to views 30 and 60.
        ConstraintLayout.LayoutParams clLayoutParams5 = new ConstraintLayout.LayoutParams((int)(iBorderHeight*3/4),(int)(iBorderHeight*3/4));
        // The toggle sits in the top-left corner cell, inset by an eighth of a cell.
        ivResponse[0].setX((int)(iBorderWidth*1/8));
        ivResponse[0].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*1/8);
        ivResponse[0].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_wakantanka));
        ivResponse[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Any exception, such as jDixes being null while bonus104 is set, is swallowed.
				// The visibility switch already done stays in effect, and the remaining ids are
				// not filtered.
				try{
	                // Shows block 30 in place of block 0. The toggles in blocks 30 and 60 both
	                // lead back to block 0.
	                for(int a=0;a<30;a++)ivResponse[a].setVisibility(ImageView.INVISIBLE);
	                for(int a=30;a<60;a++)ivResponse[a].setVisibility(ImageView.VISIBLE);
					if(bonus104!=null){
						// Ids 3000101 to 3000120 are the block 30 figures. Each one with no
						// "figure" match in jDixes is hidden again.
						for(int d=3000101;d<=3000120;d++){
							boolean bDixed = false;
							for(int a=0;a<jDixes.length();a++) {
								if (jDixes.getJSONObject(a).getString("figure").equals(String.valueOf(d))) {
									bDixed = true;
								}
							}
							if(!bDixed){
								for(int a=30;a<60;a++){
									if(idResponse[a]==d) {
										ivResponse[a].setVisibility(ImageView.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch(Exception e){

				}
            }
        });
        ivResponse[0].setLayoutParams(clLayoutParams5);
        rootContainer.addView(ivResponse[0]);
        // REPONSE HORTUSERBARIUS
        ivResponse[30] = new ImageView(this);
        if(idxEx==1000002){
            ivResponse[30].setVisibility(ImageView.VISIBLE);
        }
        else{
            ivResponse[30].setVisibility(ImageView.INVISIBLE);
        }
        ivResponse[30].setX((int)(iBorderWidth*1/8));
        ivResponse[30].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*1/8);
        ivResponse[30].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuserbarius));
        ivResponse[30].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try{
	                // Shows block 0 in place of block 30, then applies the same filter to ids
	                // 3000001 to 3000020 in block 0.
	                for(int a=30;a<60;a++)ivResponse[a].setVisibility(ImageView.INVISIBLE);
	                for(int a=0;a<30;a++)ivResponse[a].setVisibility(ImageView.VISIBLE);
					if(bonus104!=null){
						for(int c=3000001;c<=3000020;c++){
							boolean bDixed = false;
							for(int a=0;a<jDixes.length();a++) {
								if (jDixes.getJSONObject(a).getString("figure").equals(String.valueOf(c))) {
									bDixed = true;
								}
							}
							if(!bDixed){
								for(int a=0;a<30;a++){
									if(idResponse[a]==c) {
										ivResponse[a].setVisibility(ImageView.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch(Exception e){

				}
            }
        });
        ivResponse[30].setLayoutParams(clLayoutParams5);
        rootContainer.addView(ivResponse[30]);


        // REPONSE HORTUSWAKAN
        ivResponse[60] = new ImageView(this);
        // When neither earlier block was visible, including on the first call, block 60 is the one
        // shown.
        if(idxEx==0){
            ivResponse[60].setVisibility(ImageView.VISIBLE);
        }
        else{
            ivResponse[60].setVisibility(ImageView.INVISIBLE);
        }

        ivResponse[60].setX((int)(iBorderWidth*1/8));
        ivResponse[60].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*1/8);
        ivResponse[60].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuswakan));
        ivResponse[60].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try{
	                // Shows block 0 in place of block 60, with the same filter on the block 0
	                // figures.
	                for(int a=60;a<90;a++)ivResponse[a].setVisibility(ImageView.INVISIBLE);
	                for(int a=0;a<30;a++)ivResponse[a].setVisibility(ImageView.VISIBLE);
					if(bonus104!=null){
						for(int c=3000001;c<=3000020;c++){
							boolean bDixed = false;
							for(int a=0;a<jDixes.length();a++) {
								if (jDixes.getJSONObject(a).getString("figure").equals(String.valueOf(c))) {
									bDixed = true;
								}
							}
							if(!bDixed){
								for(int a=0;a<30;a++){
									if(idResponse[a]==c) {
										ivResponse[a].setVisibility(ImageView.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch(Exception e){

				}
            }
        });
        ivResponse[60].setLayoutParams(clLayoutParams5);
        rootContainer.addView(ivResponse[60]);

        // Maps slot a to a content index idx from 1 to 29. When shuffling, the wrap subtracts 29
        // rather than 30, so 0 is skipped: a=20 with iRnd=15 gives 35, then 6.
        for(int a=1;a<30;a++){
            if(bShuffle){
                idx = a + iRnd;
                if(idx >= 30) idx -= 29;
            }else idx = a;
            // Final copy for the click listener, since idx changes on every iteration.
            final int iIdx = idx;

            ivResponse[a] = new ImageView(this);
            if(idxEx==1000001){
                ivResponse[a].setVisibility(ImageView.VISIBLE);
            }
            else{
                ivResponse[a].setVisibility(ImageView.INVISIBLE);
            }

            ConstraintLayout.LayoutParams clLayoutParams3;
            // Slots below 15 are sized by row height and the rest by column width, each at 90
            // percent. Slot 15 is in the bottom row but uses the width.
            if(a<15) clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderHeight*0.9),(int)((double)iBorderHeight*0.9));
            else clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderWidth*0.9),(int)((double)iBorderWidth*0.9));

            // Slots 1-7 form the top row and 8-15 the bottom row starting from the left edge.
            // Slots 16-22 form the left column and 23-29 the right column, on rows 1 to 7. The top
            // 10 percent of rootContainer is left free above the frame.
            if(a<=7){
                ivResponse[a].setX(iBorderWidth*a);
                ivResponse[a].setY((int)rootContainer.getHeight()*0.1f);
            }
            else if(a<=15){
                ivResponse[a].setX(iBorderWidth*(a-8));
                ivResponse[a].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*8);
            }
            else if(a<=22){
                ivResponse[a].setX(0);
                ivResponse[a].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*(a-15));
            }
            else {
                ivResponse[a].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[a].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*(a-22));
            }

            // Every third content index is a symbol. idx 3 shows iSymboles[1] and proposes "2",
            // while idx 27 wraps to iSymboles[0] and proposes "1".
            if(idx%3==0){
                idResponse[a] = 0;
                if(idx==27){
                    ivResponse[a].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[a].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("1"));
                            // Using the thread pool executor lets tasks from quick repeated taps
                            // run in parallel instead of one after another.
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }else{
                    ivResponse[a].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[idx/3]));
                    ivResponse[a].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf(iIdx/3+1));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }
            }
            else{
                // Integer division happens before widening to double, so floor changes nothing.
                // The 20 non-multiples of 3 map one-to-one onto 3000001-3000020: 1 gives 3000001,
                // 2 gives 3000002, 4 gives 3000003 and 29 gives 3000020.
                double value = idx*2/3;
                int id = 3000000+1+(int) Math.floor(value);
                Log.d("GamePuzzleActivity","id for cadre "+a+" : "+String.valueOf(id));
                ivResponse[a].setImageBitmap(hmFigures.get(String.valueOf(id)));
                idResponse[a] = id;
                ivResponse[a].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // send the proposed answer
                        Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                        // Recomputes the same id from iIdx, so this must stay in step with the id
                        // stored in idResponse.
                        hDataPost.put("proposed", String.valueOf(3000000+1+(int)Math.floor(iIdx*2/3)));
                        new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                    }
                });
            }

            ivResponse[a].setLayoutParams(clLayoutParams3);
            rootContainer.addView(ivResponse[a]);

        }

        // Same layout and rotation as the first block, but the figure ids are offset by 100,
        // covering 3000101 to 3000120.
        for(int a=1;a<30;a++){
            if(bShuffle){
                idx = a + iRnd;
                if(idx >= 30) idx -= 29;
            }else idx = a;
            final int iIdx = idx;

            ivResponse[a+30] = new ImageView(this);
            if(idxEx==1000002){
                ivResponse[a+30].setVisibility(ImageView.VISIBLE);
            }
            else{
                ivResponse[a+30].setVisibility(ImageView.INVISIBLE);
            }

            ConstraintLayout.LayoutParams clLayoutParams3;
            if(a<15) clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderHeight*0.9),(int)((double)iBorderHeight*0.9));
            else clLayoutParams3
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderWidth*0.9),(int)((double)iBorderWidth*0.9));

            if(a<=7){
                ivResponse[a+30].setX(iBorderWidth*a);
                ivResponse[a+30].setY((int)rootContainer.getHeight()*0.1f);
            }
            else if(a<=15){
                ivResponse[a+30].setX(iBorderWidth*(a-8));
                ivResponse[a+30].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*8);
            }
            else if(a<=22){
                ivResponse[a+30].setX(0);
                ivResponse[a+30].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*(a-15));
            }
            else {
                ivResponse[a+30].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[a+30].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*(a-22));
            }

            if(idx%3==0){
                idResponse[a+30] = 0;
                if(idx==27){
                    ivResponse[a+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[a+30].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("1"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }else{
                    ivResponse[a+30].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[idx/3]));
                    ivResponse[a+30].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf(iIdx/3+1));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }
            }
            else{
                double value = idx*2/3;
                Log.d("GamePuzzleActivity","id for cadre "+a+" : "+String.valueOf(3000000+(int) Math.floor(value)+1));
                ivResponse[a+30].setImageBitmap(hmFigures.get(String.valueOf(3000100+(int) Math.floor(value)+1)));
                idResponse[a+30] = 3000100+(int) Math.floor(value)+1;
                ivResponse[a+30].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // send the proposed answer
                        Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                        hDataPost.put("proposed", String.valueOf(3000100+(int)Math.floor(iIdx*2/3)+1));
                        new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                    }
                });
            }

            ivResponse[a+30].setLayoutParams(clLayoutParams3);
            rootContainer.addView(ivResponse[a+30]);
        }

        // Third block: symbols work as in the first two blocks, but figures are given only for the
        // listed content indices.
        for(int a=1;a<30;a++){
            if(bShuffle){
                idx = a + iRnd;
                if(idx >= 30) idx -= 29;
            }else idx = a;
            final int iIdx = idx;

            ivResponse[a+60] = new ImageView(this);
            if(idxEx==0){
                ivResponse[a+60].setVisibility(ImageView.VISIBLE);
            }
            else{
                ivResponse[a+60].setVisibility(ImageView.INVISIBLE);
            }

            ConstraintLayout.LayoutParams clLayoutParams4;
            if(a<15) clLayoutParams4
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderHeight*0.9),(int)((double)iBorderHeight*0.9));
            else clLayoutParams4
        	        	= new ConstraintLayout.LayoutParams((int)((double)iBorderWidth*0.9),(int)((double)iBorderWidth*0.9));

            if(a<=7){
                ivResponse[a+60].setX(iBorderWidth*a);
                ivResponse[a+60].setY((int)rootContainer.getHeight()*0.1f);
            }
            else if(a<=15){
                ivResponse[a+60].setX(iBorderWidth*(a-8));
                ivResponse[a+60].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*8);
            }
            else if(a<=22){
                ivResponse[a+60].setX(0);
                ivResponse[a+60].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*(a-15));
            }
            else {
                ivResponse[a+60].setX(rootContainer.getWidth()-iBorderWidth);
                ivResponse[a+60].setY((int)rootContainer.getHeight()*0.1f+iBorderHeight*(a-22));
            }

            if(idx%3==0){
                idResponse[a+60] = 0;
                if(idx==27){
                    ivResponse[a+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("1"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }else{
                    ivResponse[a+60].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[idx/3]));
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf(iIdx/3+1));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
                }
            }
            else{
            	// Each listed idx gets a fixed id. Any other non-multiple of 3 leaves the tile
            	// with no image and no click listener, and its idResponse entry keeps whatever
            	// value it held before.
            	if(idx==1){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000001"));
                    idResponse[a+60] = 3000001;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000001"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==2){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000006"));
                    idResponse[a+60] = 3000006;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000006"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==4){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000010"));
                    idResponse[a+60] = 3000010;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000010"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==5){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000013"));
                    idResponse[a+60] = 3000013;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000013"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==7){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000016"));
                    idResponse[a+60] = 3000016;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000016"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==23){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000020"));
                    idResponse[a+60] = 3000020;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000020"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==8){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000104"));
                    idResponse[a+60] = 3000104;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000104"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==10){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000109"));
                    idResponse[a+60] = 3000109;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000109"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==11){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000111"));
                    idResponse[a+60] = 3000111;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000111"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==13){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000114"));
                    idResponse[a+60] = 3000114;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000114"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==14){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000116"));
                    idResponse[a+60] = 3000116;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000116"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            	else if(idx==22){
                    ivResponse[a+60].setImageBitmap(hmFigures.get("3000120"));
                    idResponse[a+60] = 3000120;
                    ivResponse[a+60].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // send the proposed answer
                            Hashtable<String, String> hDataPost = new Hashtable<String, String>();
                            hDataPost.put("proposed", String.valueOf("3000120"));
                            new ResponseCallTask(GamePuzzleTrainingActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hDataPost);
                        }
                    });
            	}
            }

            ivResponse[a+60].setLayoutParams(clLayoutParams4);
            rootContainer.addView(ivResponse[a+60]);
        }
    }


}
