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
 * This is the puzzle screen. It lays out three groups of 30 answer views (0..29, 30..59, 60..89)
 * around the board. Slot 0 of each group is a switch button, and slots 1..29 hold symbols or
 * figures.
 */
public class GamePuzzleActivity extends ParentActivity
{

    //root display layout
    ConstraintLayout rootContainer;
    //Table size and position
    private int iBorderWidth, iBorderHeight;

    //Table of symbol drawables
    public static int[] iSymboles = null;


    //Table of answers views
    private ImageView[] ivResponse;
    //Figure picture
    private HashMap<String, Bitmap> hmFigures;
    //puzzle zoomable
    ZoomableConstraintLayout clPuzzle;
    //Game variant
    private boolean bonus104;

    //Figure id shown by each answer view
    private int[] idResponse;

    //Figures list
    private JSONArray jDixes;

    //Display of answers
    public void showResponse(boolean bMixed) {
        //current bonus selected: 1000001 Wakantanka, 1000002 Hortuserbarius, 0 Dix figures
        int iBonus = 0;
        // This rebuilds all 90 views and keeps whichever group was visible before. bMixed rotates
        // which symbol or figure lands in each ring slot. ivResponse and idResponse must hold at
        // least 90 entries.
        int iIndex;

        //if exist we store previous choose before remove views
        if(ivResponse[0] != null) {
            //if Wakantanka views are visible
            if(ivResponse[0].getVisibility() == View.VISIBLE) {
                iBonus = 1000001;
            } else {
                //keep in memory current selection for new view
                iBonus = 0;
            }
            //if hortuserbarius is visible
            if(ivResponse[30].getVisibility() == View.VISIBLE) {
                // Group 30 is checked last, so it wins if both groups are visible. If neither is
                // visible, the Dix group (0) is kept.
                iBonus = 1000002;
            }
            //remove previous views
            for (iIndex = 0; iIndex < 90; iIndex++) {
                // Old views are removed before new ones are made, so repeated calls do not stack
                // views. Whenever slot 0 is set, all 90 slots are expected to be filled from the
                // previous call.
                rootContainer.removeView(ivResponse[iIndex]);
            }
        }
        //compute table empty case size
        iBorderWidth = (int) Math.floor(clPuzzle.getWidth() / 8);
        // getWidth and getHeight return ints, so the division already truncates. A 1000 by 1000
        // puzzle gives cells of 125 by 111. Before layout both are 0, and every view gets size 0.
        iBorderHeight = (int) Math.floor(clPuzzle.getHeight() / 9);

        //random offset used when answers are mixed
        int iInitViewIndex = new Random().nextInt(30);

        //add two boutons Wakantanka/Hortuserbarius

        iIndex=0;
        ivResponse[iIndex] = new ImageView(this);
        if(iBonus == 1000001){
            ivResponse[iIndex].setVisibility(View.VISIBLE);
        }
        else{
            ivResponse[iIndex].setVisibility(View.INVISIBLE);
        }
        // Buttons are square at three quarters of a cell height. One params object is shared by
        // all three buttons.
        int iViewWidth=iBorderHeight*3/4;
        int iViewHeight=iBorderHeight*3/4;
        ConstraintLayout.LayoutParams CLLayoutParams = new ConstraintLayout.LayoutParams(iViewWidth, iViewHeight);
        // The math is integer and left to right, so a 125 px cell gives a 15 px inset. Y adds the
        // same 10% top margin the ring uses.
        ivResponse[iIndex].setX(iBorderWidth * 1/8);
        ivResponse[iIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*1/8);
        ivResponse[iIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_wakantanka));
        ivResponse[iIndex].setOnClickListener(new View.OnClickListener() {
            public void onClick (View p1) {
                try{
                    // Hiding 0..29 also hides this button, and showing 30..59 brings up the
                    // Hortuserbarius button at the same spot, so clicking here switches to the
                    // Hortuserbarius group.
                    for (int iViewIndex = 0; iViewIndex < 30; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                    }
                    for (int iViewIndex = 30; iViewIndex < 60; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.VISIBLE);
                    }
                    // With bonus104, a figure whose id matches no "figure" entry of jDixes stays
                    // hidden after the switch. Each of the 20 ids scans the whole array.
                    if(bonus104){
                        for (int iResponseIndex=3000101;iResponseIndex<=3000120;iResponseIndex++){
                            boolean bFound=false;
                            for(int y=0;y<jDixes.length();y++){
                                if(jDixes.getJSONObject(y).getString("figure").equals(String.valueOf(iResponseIndex))){
                                    bFound=true;
                                }
                            }
                            if(!bFound){
                                for (int iViewIndex = 30; iViewIndex < 60; iViewIndex++) {
                                    if(idResponse[iViewIndex]==iResponseIndex){
                                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        });
        ivResponse[iIndex].setLayoutParams(CLLayoutParams);
        rootContainer.addView(ivResponse[iIndex]);

        // This button sits at the same spot as button 0 and shares its params. Only visibility
        // tells which one shows.
        iIndex=30;
        ivResponse[iIndex] = new ImageView(this);
        if(iBonus == 1000002){
            ivResponse[iIndex].setVisibility(View.VISIBLE);
        }
        else{
            ivResponse[iIndex].setVisibility(View.INVISIBLE);
        }
        ivResponse[iIndex].setX(iBorderWidth*1/8);
        ivResponse[iIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*1/8);
        ivResponse[iIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuserbarius));
        ivResponse[iIndex].setOnClickListener(new View.OnClickListener() {
            public void onClick (View p1) {
                try{
                    // This mirrors the Wakantanka button. It hides 30..59 and shows 0..29, then
                    // filters ids 3000001..3000020 in that group.
                    for (int iViewIndex = 30; iViewIndex < 60; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                    }
                    for (int iViewIndex = 0; iViewIndex < 30; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.VISIBLE);
                    }
                    if(bonus104){
                        for (int iResponseIndex=3000001;iResponseIndex<=3000020;iResponseIndex++){
                            boolean bFound=false;
                            for(int y=0;y<jDixes.length();y++){
                                if(jDixes.getJSONObject(y).getString("figure").equals(String.valueOf(iResponseIndex))){
                                    bFound=true;
                                }
                            }
                            if(!bFound){
                                for (int iViewIndex = 0; iViewIndex<30; iViewIndex++) {
                                    if(idResponse[iViewIndex]==iResponseIndex){
                                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        });
        ivResponse[iIndex].setLayoutParams(CLLayoutParams);
        rootContainer.addView(ivResponse[iIndex]);
        //Add boutton Dix figure
        iIndex=60;
        // This button is visible on the first call, or when the Dix group was showing before.
        ivResponse[iIndex] = new ImageView(this);
        if(iBonus == 0){
            ivResponse[iIndex].setVisibility(View.VISIBLE);
        }
        else{
            ivResponse[iIndex].setVisibility(View.INVISIBLE);
        }
        ivResponse[iIndex].setX(iBorderWidth * 1/8);
        ivResponse[iIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*1/8);
        ivResponse[iIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.symbole_hortuswakan));
        ivResponse[iIndex].setOnClickListener(new View.OnClickListener() {
            public void onClick (View p1) {
                try{
                    // This hides the Dix group and shows the Wakantanka group. Neither of the
                    // other two buttons shows 60..89.
                    for (int iViewIndex = 60; iViewIndex < 90; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                    }
                    for (int iViewIndex = 0; iViewIndex < 30; iViewIndex++) {
                        ivResponse[iViewIndex].setVisibility(View.VISIBLE);
                    }
                    if(bonus104){
                        for (int iResponseIndex=3000001;iResponseIndex<=3000020;iResponseIndex++){
                            boolean bFound=false;
                            for(int y=0;y<jDixes.length();y++){
                                if(jDixes.getJSONObject(y).getString("figure").equals(String.valueOf(iResponseIndex))){
                                    bFound=true;
                                }
                            }
                            if(!bFound){
                                for (int iViewIndex = 0; iViewIndex<30; iViewIndex++) {
                                    if(idResponse[iViewIndex]==iResponseIndex){
                                        ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        });
        ivResponse[iIndex].setLayoutParams(CLLayoutParams);
        rootContainer.addView(ivResponse[iIndex]);
        //model x,y and init for Wakantanka for mix selected
        iIndex=0;
        // Slots 1..29 form the ring of the 8 by 9 board.
        for (int iViewIndex = 1;iViewIndex<30;iViewIndex++) {
            int iViewIndexBonus;
            //If mixed is selected
            if(bMixed) {
                // Wrapping subtracts 29, not 30, so the value stays in 1..29 and never lands on 0,
                // the button's slot. For example, slot 20 with offset 15 gives 35, which wraps to
                // 6. The same offset is used in all three loops, so the three groups rotate alike.
                iViewIndexBonus = iViewIndex + iInitViewIndex;
                if (iViewIndexBonus>=30) {
                    iViewIndexBonus = iViewIndexBonus - 29;
                }
            } else{
                iViewIndexBonus=iViewIndex;
            }
            //add a view
            ivResponse[iViewIndex] = new ImageView(this);
            //if visibility for existing symbole is true
            if(iBonus==1000001){
                ivResponse[iViewIndex].setVisibility(View.VISIBLE);
            }
            else{
                ivResponse[iViewIndex].setVisibility(View.INVISIBLE);
            }
            //if extended or short
            if (iViewIndex <15) {
                // Slots 1..14 are sized from the cell height and 15..29 from the cell width, both
                // at 90%. Slot 15 sits in the bottom row but takes the width rule.
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9), (int)(iBorderHeight*0.9));
            } else {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9), (int)(iBorderWidth*0.9));
            }
            //model x,y
            if (iViewIndex <=7) {
                // Slots 1..7 fill columns 1..7 of the top row, since column 0 holds the button.
                // Slots 8..15 fill columns 0..7 of row 8. Slots 16..22 fill the left column at
                // rows 1..7, and 23..29 the right column at rows 1..7. All sit below a top margin
                // of 10% of the root height. For example, slot 18 is at x 0, row 3.
                ivResponse[iViewIndex].setX(iBorderWidth * iViewIndex);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f);
            } else if (iViewIndex <= 15) {
                ivResponse[iViewIndex].setX((iViewIndex-8)*iBorderWidth);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*8);
            } else if (iViewIndex <= 22) {
                ivResponse[iViewIndex].setX(0);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-15)*iBorderHeight);
            } else {
                // The right column is measured from the root width, while the cell width comes
                // from the puzzle width.
                ivResponse[iViewIndex].setX(rootContainer.getWidth() - iBorderWidth);
                ivResponse[iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-22)*iBorderHeight);
            }
            //if main box
            if (iViewIndexBonus % 3 == 0) {
                //null id response
                idResponse[iViewIndex] = 0;
                //If center of the box
                if (iViewIndexBonus == 27) {
                    //Set symbole
                    ivResponse[iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    // Slot value 27 would give symbol index 9, so it reuses iSymboles[0] and
                    // proposes "1". The other multiples of 3 propose value/3+1, so the nine symbol
                    // cells propose 1 to 9 once each, and iSymboles needs indices 0..8.
                    ivResponse[iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View p1) {
                            Hashtable<String, String> hParams = new Hashtable<>();
                            hParams.put("proposed", "1");
                            // THREAD_POOL_EXECUTOR runs tasks in parallel rather than on
                            // AsyncTask's default serial executor, so quick clicks can send
                            // several proposals at once.
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else {
                    //if not symbole
                    ivResponse[iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iViewIndexBonus / 3]));
                    // The listener can only capture a final local, so cpt holds the slot value.
                    // For example, value 6 shows iSymboles[2] and proposes "3".
                    final int cpt = iViewIndexBonus;
                    ivResponse[iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View p1) {
                            Hashtable<String, String> hParams = new Hashtable<>();
                            hParams.put("proposed", String.valueOf(cpt / 3 + 1));
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            } else {
                // Each slot value not divisible by 3 gets its own figure id from 3000001 to
                // 3000020. For example, 1 gives 3000001, 2 gives 3000002, 4 gives 3000003 and 29
                // gives 3000020. The division is integer, so the floor changes nothing. This range
                // matches the one the bonus104 filter scans for views 0..29.
                int iBaseIndex = (int) (3000000 + 1 + Math.floor(iViewIndexBonus * 2 / 3));
                Log.d("GamePuzzleActivity", "id for cadre " + iViewIndex + " : " + String.valueOf(iBaseIndex));
                // HashMap.get returns null for a figure id that was never loaded into hmFigures.
                ivResponse[iViewIndex].setImageBitmap(hmFigures.get(String.valueOf(iBaseIndex)));
                final int cpt = iViewIndexBonus;
                // The figure id is stored so the bonus104 filter in the buttons can find which
                // view to hide. Symbol cells store 0, which is outside both filtered ranges.
                idResponse[iViewIndex] = iBaseIndex;
                ivResponse[iViewIndex].setOnClickListener(new View.OnClickListener() {
                    public void onClick (View p1) {
                        Hashtable<String,String> hParams = new Hashtable<>();
                        hParams.put("proposed",String.valueOf((int)(3000001+Math.floor(cpt*2/3))));
                        new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                    }
                });
            }
            ivResponse[iViewIndex].setLayoutParams(CLLayoutParams);
            rootContainer.addView(ivResponse[iViewIndex]);
        }
        //model x,y and init for Hortuserbarius for mix selected
        iIndex=30;
        for (int iViewIndex = 1;iViewIndex<30;iViewIndex++) {
            int iViewIndexBonus;
            //If mixed is selected
            if(bMixed){
                iViewIndexBonus=iViewIndex+iInitViewIndex;
                if (iViewIndexBonus>=30) {
                    iViewIndexBonus=iViewIndexBonus-29;
                }
            } else{
                iViewIndexBonus=iViewIndex;
            }
            //add a view
            ivResponse[iIndex+iViewIndex] = new ImageView(this);
            //if visibility for existing symbole is true
            if(iBonus==1000002){
                ivResponse[iIndex+iViewIndex].setVisibility(View.VISIBLE);
            }
            else{
                ivResponse[iIndex+iViewIndex].setVisibility(View.INVISIBLE);
            }
            //if extended or short
            if (iViewIndex <15) {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9), (int)(iBorderHeight*0.9));
            } else {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9), (int)(iBorderWidth*0.9));
            }
            //model x,y
            if (iViewIndex <=7) {
                ivResponse[iIndex+iViewIndex].setX(iBorderWidth * iViewIndex);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f);
            } else if (iViewIndex <= 15) {
                ivResponse[iIndex+iViewIndex].setX((iViewIndex-8)*iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*8);
            } else if (iViewIndex <= 22) {
                ivResponse[iIndex+iViewIndex].setX(0);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-15)*iBorderHeight);
            } else {
                ivResponse[iIndex+iViewIndex].setX(rootContainer.getWidth() - iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-22)*iBorderHeight);
            }

            //if main box
            if (iViewIndexBonus % 3 == 0) {
                //null id response
                idResponse[iIndex+iViewIndex] = 0;
                //If center of the box
                if (iViewIndexBonus == 27) {
                    //Set symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","1");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else {
                    //if not symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iViewIndexBonus / 3]));
                    final int cpt = iViewIndexBonus;
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed",String.valueOf((int)(cpt/3+1)));
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            } else {
                // This is the same mapping shifted by 100, so this group covers 3000101..3000120,
                // which is the range the Wakantanka button filters for views 30..59.
                int iBaseIndex = (int) (3000100 + 1 + Math.floor(iViewIndexBonus * 2 / 3));
                Log.d("GamePuzzleActivity", "id for cadre " + iViewIndex + " : " + String.valueOf((int) (3000000 + 1 + Math.floor(iViewIndexBonus * 2 / 3))));
                ivResponse[iIndex + iViewIndex].setImageBitmap(hmFigures.get(String.valueOf(iBaseIndex)));
                idResponse[iIndex + iViewIndex] = iBaseIndex;
                final int cpt = iViewIndexBonus;
                //Add click event
                ivResponse[iIndex + iViewIndex].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View p1) {
                        Hashtable<String, String> hParams = new Hashtable<>();
                        hParams.put("proposed", String.valueOf((int) (3000101 + Math.floor(cpt * 2 / 3))));
                        new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                    }
                });
            }
            ivResponse[iIndex + iViewIndex].setLayoutParams(CLLayoutParams);
            //add it to the layout
            rootContainer.addView(ivResponse[iIndex + iViewIndex]);
        }
        //model x,y and init square for Dixes figures for mix selected
        iIndex=60;
        // The Dix group uses the same ring, sizes and rotation as the other two groups. Only the
        // figure ids differ.
        for (int iViewIndex = 1;iViewIndex<30;iViewIndex++) {
            int iViewIndexBonus;
            //If mixed is selected
            if(bMixed){
                iViewIndexBonus=iViewIndex+iInitViewIndex;
                if (iViewIndexBonus>=30) {
                    iViewIndexBonus=iViewIndexBonus-29;
                }
            } else{
                iViewIndexBonus=iViewIndex;
            }
            //add a view
            ivResponse[iIndex+iViewIndex] = new ImageView(this);
            //if visibility for existing symbole is true
            if(iBonus==0){
                ivResponse[iIndex+iViewIndex].setVisibility(View.VISIBLE);
            }
            else{
                ivResponse[iIndex+iViewIndex].setVisibility(View.INVISIBLE);
            }
            //if extended or short
            if (iViewIndex <15) {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderHeight*0.9), (int)(iBorderHeight*0.9));
            } else {
                CLLayoutParams = new ConstraintLayout.LayoutParams((int)(iBorderWidth*0.9), (int)(iBorderWidth*0.9));
            }
            //model x,y
            if (iViewIndex <=7) {
                ivResponse[iIndex+iViewIndex].setX(iBorderWidth * iViewIndex);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f);
            } else if (iViewIndex <= 15) {
                ivResponse[iIndex+iViewIndex].setX((iViewIndex-8)*iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+iBorderHeight*8);
            } else if (iViewIndex <= 22) {
                ivResponse[iIndex+iViewIndex].setX(0);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-15)*iBorderHeight);
            } else {
                ivResponse[iIndex+iViewIndex].setX(rootContainer.getWidth() - iBorderWidth);
                ivResponse[iIndex+iViewIndex].setY(rootContainer.getHeight() * 0.1f+(iViewIndex-22)*iBorderHeight);
            }
            //if main box
            if (iViewIndexBonus % 3 == 0) {
                //null id response
                idResponse[iIndex+iViewIndex] = 0;
                //If center of the box
                if (iViewIndexBonus == 27) {
                    //Set symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[0]));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","1");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else {
                    //if not symbole
                    ivResponse[iIndex+iViewIndex].setImageBitmap(BitmapFactory.decodeResource(getResources(), iSymboles[iViewIndexBonus / 3]));
                    //Add click event
                    final int cpt = iViewIndexBonus;
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed",String.valueOf(cpt/3+1));
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            } else{
                int iBaseIndex;
                if (iViewIndexBonus==1){
                    // The Dix group uses a fixed table instead of the formula. Values 1, 2, 4, 5,
                    // 7 and 23 map to 3000001, 3000006, 3000010, 3000013, 3000016 and 3000020.
                    // Values 8, 10, 11, 13, 14 and 22 map to 3000104, 3000109, 3000111, 3000114,
                    // 3000116 and 3000120. Each proposed string equals the id stored in
                    // idResponse.
                    iBaseIndex=3000001;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000001"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000001");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==2){
                    iBaseIndex=3000006;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000006"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000006");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==4){
                    iBaseIndex=3000010;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000010"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000010");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==5){
                    iBaseIndex=3000013;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000013"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000013");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==7){
                    iBaseIndex=3000016;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000016"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000016");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==23){
                    iBaseIndex=3000020;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000020"));
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000020");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==8){
                    iBaseIndex=3000104;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000104"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000104");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==10){
                    iBaseIndex=3000109;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000109"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000109");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==11){
                    iBaseIndex=3000111;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000111"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000111");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==13){
                    iBaseIndex=3000114;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000114"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000114");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==14){
                    iBaseIndex=3000116;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000116"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000116");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                } else if (iViewIndexBonus==22){
                    iBaseIndex=3000120;
                    //save id of response
                    idResponse[iIndex+iViewIndex] = iBaseIndex;
                    //add image to view
                    ivResponse[iIndex+iViewIndex].setImageBitmap(hmFigures.get("3000120"));
                    //Add click event
                    ivResponse[iIndex+iViewIndex].setOnClickListener(new View.OnClickListener() {
                        public void onClick (View p1) {
                            Hashtable<String,String> hParams = new Hashtable<>();
                            hParams.put("proposed","3000120");
                            new ResponseCallTask(GamePuzzleActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hParams);
                        }
                    });
                }
            }
            ivResponse[iIndex+iViewIndex].setLayoutParams(CLLayoutParams);
            //add it to the layout
            rootContainer.addView(ivResponse[iIndex+iViewIndex]);
        }
    }
}
