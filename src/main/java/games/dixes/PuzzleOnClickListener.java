/*
 * Opens a dialog that steps through the pieces of a puzzle one at a time, starting at piece index
 * cpt2. For each piece, setView matches its id against the dixes array and shows five symbol
 * images and a figure image. It colours the faces from the piece's orientation fields and
 * position, and queues an isometric redraw of every piece with the current one drawn in a
 * different bitmap. The Suivant and Précédent buttons clear the old highlights and cube views,
 * shift incr by one and call setView again; dismissing the dialog does the same cleanup and
 * releases the shared DataHolder.working lock. Image2CallTask fetches the figure image off the UI
 * thread, caches it in a private app directory and sets it on the view afterwards.
 */
package games.dixes;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one puzzle and one start index, and its fields carry the dialog state
 * from one button click to the next.
 */
public class PuzzleOnClickListener implements View.OnClickListener {
    Context mContext;
    /**
     * x, y and z hold the current piece's grid coordinates, read by setView. incr is the offset
     * from cpt2 to the piece shown; the buttons move it by one and setView wraps it.
     */
    int x, y, z, incr =  0;
    private ProgressBar pbGlobal;
    private JSONObject jDixes;
    View vActions;
    private JSONArray jPuzzle;
    ConstraintLayout rootContainer;
    /**
     * Static, so each constructor call replaces the array for every instance. setView maps a
     * symbol number n to iSymboles[n - 1], so symb1 "3" loads resource iSymboles[2].
     */
    public static int[] iSymboles;
    /**
     * Index 0 is never used. Slots 1 to 5 hold the symbol views and slot 6 the figure view, so
     * face indexes 1..6 from the orientation mapping index the array directly.
     */
    ImageView[] ivSymbs = new ImageView[7];
    /**
     * Cube views that the pre-draw pass adds to the dialog_puzzle container. They are kept here so
     * the navigation and dismiss handlers can remove exactly these views before the next draw.
     */
    List<ImageView> ivDixes = new ArrayList<>();
    /**
     * Local guard against overlapping navigation clicks. The buttons set it, and setView clears it
     * at its end, including when it throws.
     */
    boolean working = false;
    /**
     * Largest x, y and z over all pieces, computed in setView. They start at 1 and only ever grow,
     * so an empty puzzle still gives loop bounds of 1.
     */
    int maxX = 1;
    int maxY = 1;
    int maxZ = 1;
    /**
     * Index in jPuzzle of the piece shown first; the piece shown is always jPuzzle[cpt2 + incr].
     */
    int cpt2;




    /**
     * Looks up the global progress bar inside rootContainer, so the container must include
     * global_progressbar or the visibility calls in onClick will fail.
     */
    public PuzzleOnClickListener(Context context, int[] iSymboles, JSONObject jDixes, int cpt2, JSONArray jPuzzle, ConstraintLayout rootContainer) {
        this.mContext = context;
        this.iSymboles = iSymboles;
        this.cpt2 = cpt2;
        this.jDixes = jDixes;
        this.jPuzzle = jPuzzle;
        this.rootContainer = rootContainer;
        this.pbGlobal = rootContainer.findViewById(R.id.global_progressbar);
    }



    @Override
    public void onClick(View view) {

        // The dialog opens only when dixe display is enabled and no other handler holds the shared
        // DataHolder.working lock. The lock stays held until the dialog's dismiss listener
        // releases it.
        if(DataHolder.puzzleShowDixes && !DataHolder.working) {
            DataHolder.working = true;
            pbGlobal.setVisibility(View.VISIBLE);

            // Each opening starts again at piece cpt2, whatever offset an earlier dialog left.
            incr = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // These three listeners are empty; attaching them is what makes the buttons appear. OK
            // keeps the default behaviour of closing the dialog, which fires the dismiss listener
            // below.
            builder.setNegativeButton("Précédent", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setPositiveButton("Suivant", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Cleanup on any dismissal: it releases both locks, forgets the slot views and removes
            // the cube views from the last draw, so the next opening starts with an empty
            // container.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DataHolder.working = false;
                    working = false;
                    ivSymbs[1] = null;
                    ivSymbs[2] = null;
                    ivSymbs[3] = null;
                    ivSymbs[4] = null;
                    ivSymbs[5] = null;
                    ivSymbs[6] = null;
                    RelativeLayout lContainer =  vActions.findViewById(R.id.dialog_puzzle);
                    for(ImageView iv : ivDixes) {
                        lContainer.removeView(iv);
                    }
                    ivDixes.clear();
                }
            });

            // Create the AlertDialog object
            AlertDialog alertDialog = builder.create();

            // The layout is inflated and set before setView, which looks up the symbol views and
            // the container inside vActions.
            vActions = LayoutInflater.from(mContext).inflate(R.layout.dialog_minigame_build_dixe, null);
            alertDialog.setView(vActions);
            setView();

            // getButton returns the button views only after show, so the overrides below must come
            // after this call.
            alertDialog.show();

            // Buttons are overridden after show() so that a click does not dismiss the dialog
            Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // While a previous setView is still in progress, the click is ignored.
                    if (!working) {
                        working = true;
                        // The six slots are filled by the previous setView only when the piece's
                        // id matched an entry in dixes, so empty slots are skipped.
                        if (ivSymbs[1] != null) ivSymbs[1].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[1] = null;
                        if (ivSymbs[2] != null) ivSymbs[2].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[2] = null;
                        if (ivSymbs[3] != null) ivSymbs[3].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[3] = null;
                        if (ivSymbs[4] != null) ivSymbs[4].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[4] = null;
                        if (ivSymbs[5] != null) ivSymbs[5].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[5] = null;
                        if (ivSymbs[6] != null) ivSymbs[6].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[6] = null;
                        // The old cube views are removed first so that the next pre-draw pass does
                        // not stack a second set of cubes over the first.
                        RelativeLayout lContainer = vActions.findViewById(R.id.dialog_puzzle);
                        for(ImageView iv : ivDixes) {
                            lContainer.removeView(iv);
                        }
                        ivDixes.clear();
                        // incr may now point past the last piece, and setView wraps it. With 5
                        // pieces, cpt2 = 3 and incr = 2, index 5 becomes incr = -3, which is index
                        // 0.
                        incr++;
                        setView();
                    }
                }

            });

            // The negative "Précédent" button steps back one piece.
            Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same cleanup as Suivant, but incr goes down and setView wraps a negative
                    // index to the end. With 5 pieces, cpt2 = 0 and incr = -1, incr becomes 4,
                    // which is index 4.
                    if (!working) {
                        working = true;
                        if (ivSymbs[1] != null) ivSymbs[1].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[1] = null;
                        if (ivSymbs[2] != null) ivSymbs[2].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[2] = null;
                        if (ivSymbs[3] != null) ivSymbs[3].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[3] = null;
                        if (ivSymbs[4] != null) ivSymbs[4].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[4] = null;
                        if (ivSymbs[5] != null) ivSymbs[5].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[5] = null;
                        if (ivSymbs[6] != null) ivSymbs[6].setBackgroundColor(Color.TRANSPARENT);
                        ivSymbs[6] = null;
                        RelativeLayout lContainer = vActions.findViewById(R.id.dialog_puzzle);
                        for(ImageView iv : ivDixes) {
                            lContainer.removeView(iv);
                        }
                        ivDixes.clear();
                        incr--;
                        setView();
                    }
                }
            });

            // The bar is hidden as soon as the dialog is shown, even though the figure image may
            // still be loading in the background.
            pbGlobal.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Draws the symbols and face colours of the piece at cpt2 + incr at once, and the cube stack
     * on the next pre-draw of the dialog view. Any exception in the synchronous part is logged and
     * leaves working cleared, so the buttons stay usable.
     */
    public void setView() {
        try {
            // Wrap around the puzzle pieces
            if(cpt2 + incr >= jPuzzle.length()) {
                incr = incr - jPuzzle.length();
            }
            if(cpt2 + incr < 0) {
                incr = incr + jPuzzle.length();
            }
            String mFigureId = jPuzzle.getJSONObject(cpt2 + incr).getString("id");
            x = jPuzzle.getJSONObject(cpt2 + incr).getInt("x");
            y = jPuzzle.getJSONObject(cpt2 + incr).getInt("y");
            z = jPuzzle.getJSONObject(cpt2 + incr).getInt("z");
            // This runs on every call, but the maxima never shrink because the fields are not
            // reset.
            for (int i = 0; i < jPuzzle.length(); i++) {
                if(maxX < jPuzzle.getJSONObject(i).getInt("x")) {
                    maxX = jPuzzle.getJSONObject(i).getInt("x");
                }
                if(maxY < jPuzzle.getJSONObject(i).getInt("y")) {
                    maxY = jPuzzle.getJSONObject(i).getInt("y");
                }
                if(maxZ < jPuzzle.getJSONObject(i).getInt("z")) {
                    maxZ = jPuzzle.getJSONObject(i).getInt("z");
                }
            }
            // Every dixe whose id matches fills the slots. With several matches the last one's
            // symbols stay and one image task starts per match. With no match the slots stay null
            // and no face colouring is done.
            for (int i = 0; i < jDixes.getJSONArray("dixes").length(); i++) {
                if (mFigureId.equals(jDixes.getJSONArray("dixes").getJSONObject(i).getString("id"))) {
                    ivSymbs[1] = vActions.findViewById(R.id.image_symb1);
                    // The symbol value is parsed as a number and used 1-based. A value of 0, or
                    // one above the array length, throws and sends the rest of setView to the
                    // catch.
                    ivSymbs[1].setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), iSymboles[Integer.parseInt(jDixes.getJSONArray("dixes").getJSONObject(i).getString("symb1")) - 1]));
                    ivSymbs[2] = vActions.findViewById(R.id.image_symb2);
                    ivSymbs[2].setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), iSymboles[Integer.parseInt(jDixes.getJSONArray("dixes").getJSONObject(i).getString("symb2")) - 1]));
                    ivSymbs[3] = vActions.findViewById(R.id.image_symb3);
                    ivSymbs[3].setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), iSymboles[Integer.parseInt(jDixes.getJSONArray("dixes").getJSONObject(i).getString("symb3")) - 1]));
                    ivSymbs[4] = vActions.findViewById(R.id.image_symb4);
                    ivSymbs[4].setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), iSymboles[Integer.parseInt(jDixes.getJSONArray("dixes").getJSONObject(i).getString("symb4")) - 1]));
                    ivSymbs[5] = vActions.findViewById(R.id.image_symb5);
                    ivSymbs[5].setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), iSymboles[Integer.parseInt(jDixes.getJSONArray("dixes").getJSONObject(i).getString("symb5")) - 1]));
                    // Slot 6 holds the figure image that Image2CallTask fills later, but it also
                    // takes part in face colouring as face 6.
                    ivSymbs[6] = vActions.findViewById(R.id.image_figure);

                    int maxUp = jPuzzle.getJSONObject(cpt2 + incr).getInt("maxUp");
                    int maxFront = jPuzzle.getJSONObject(cpt2 + incr).getInt("maxFront");

                    // s1 is the face index, s2 the opposite face
                    int s1;
                    int s2;

                    // Maps the up code 0..5 to a slot and its opposite: 0 gives 1/6, 1 gives 2/4,
                    // 2 gives 3/5, 3 gives 4/2, 4 gives 5/3 and 5 gives 6/1. Any other code gives
                    // 0, which turns off the up colouring.
                    if (jPuzzle.getJSONObject(cpt2 + incr).getString("up").equals("0")) {
                        s1 = 1;
                        s2 = 6;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("up").equals("1")) {
                        s1 = 2;
                        s2 = 4;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("up").equals("2")) {
                        s1 = 3;
                        s2 = 5;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("up").equals("3")) {
                        s1 = 4;
                        s2 = 2;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("up").equals("4")) {
                        s1 = 5;
                        s2 = 3;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("up").equals("5")) {
                        s1 = 6;
                        s2 = 1;
                    } else {
                        s1 = 0;
                        s2 = 0;
                    }

                    // Up colouring applies only when the stack has more than one level. At the top
                    // level (y equals maxUp) the up face gets a translucent fill and its opposite
                    // a yellow border. At level 1 only the up face gets a blue border; in between,
                    // both borders are set.
                    if(maxUp > 1 && s1 > 0) {
                        if (y == maxUp) {
                            ivSymbs[s1].setBackgroundColor(0x90394DDE);
                            ivSymbs[s2].setBackgroundResource(R.drawable.border_large_yellow);
                        }
                        else if (y == 1) {
                            ivSymbs[s1].setBackgroundResource(R.drawable.border_large_blue);
                        }
                        else {
                            ivSymbs[s1].setBackgroundResource(R.drawable.border_large_blue);
                            ivSymbs[s2].setBackgroundResource(R.drawable.border_large_yellow);
                        }
                    }

                    // Same mapping for the second code. If no code matches, s1 and s2 keep the
                    // values from the up step.
                    if (jPuzzle.getJSONObject(cpt2 + incr).getString("second").equals("0")) {
                        s1 = 1;
                        s2 = 6;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("second").equals("1")) {
                        s1 = 2;
                        s2 = 4;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("second").equals("2")) {
                        s1 = 3;
                        s2 = 5;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("second").equals("3")) {
                        s1 = 4;
                        s2 = 2;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("second").equals("4")) {
                        s1 = 5;
                        s2 = 3;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("second").equals("5")) {
                        s1 = 6;
                        s2 = 1;
                    }

                    // Front colouring runs after up colouring, so on a shared slot it replaces the
                    // up background. Here z plays the role that y played, compared with maxFront.
                    if(maxFront > 1) {
                        if (z == maxFront) {
                            ivSymbs[s1].setBackgroundColor(0x90F3B50F);
                            ivSymbs[s2].setBackgroundResource(R.drawable.border_large_black);
                        }
                        else if (z == 1) {
                            ivSymbs[s1].setBackgroundResource(R.drawable.border_large_orange);
                        }
                        else {
                            ivSymbs[s1].setBackgroundResource(R.drawable.border_large_orange);
                            ivSymbs[s2].setBackgroundResource(R.drawable.border_large_black);
                        }
                    }

                    // Same mapping for the first code, which again keeps the earlier values if no
                    // code matches.
                    if (jPuzzle.getJSONObject(cpt2 + incr).getString("first").equals("0")) {
                        s2 = 6;
                        s1 = 1;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("first").equals("1")) {
                        s2 = 4;
                        s1 = 2;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("first").equals("2")) {
                        s2 = 5;
                        s1 = 3;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("first").equals("3")) {
                        s2 = 2;
                        s1 = 4;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("first").equals("4")) {
                        s2 = 3;
                        s1 = 5;
                    } else if (jPuzzle.getJSONObject(cpt2 + incr).getString("first").equals("5")) {
                        s2 = 1;
                        s1 = 6;
                    }

                    // First-axis colouring applies only to pieces at y = 1 and z = 1, and compares
                    // x with the global maxX. Because it comes last, it overrides earlier
                    // backgrounds on the same slots.
                    if (y == 1 && z == 1) {
                        if (x == maxX) {
                            ivSymbs[s1].setBackgroundResource(R.drawable.border_large_red);
                            ivSymbs[s2].setBackgroundColor(0x9063C04E);
                        } else if (x == 1) {
                            ivSymbs[s1].setBackgroundColor(0x90D43428);
                            ivSymbs[s2].setBackgroundResource(R.drawable.border_large_green);
                        } else {
                            ivSymbs[s1].setBackgroundResource(R.drawable.border_large_red);
                            ivSymbs[s2].setBackgroundResource(R.drawable.border_large_green);
                        }
                    }

                    // The download or cache read runs on the thread-pool executor, so several
                    // tasks may run in parallel. The result is set on slot 6 when the task
                    // finishes.
                    Image2CallTask image2CallTask = new Image2CallTask(mContext);
                    Hashtable data = new Hashtable();
                    // perso_skills is the remote file name and identifiant the cache file name.
                    data.put("figureImage", jDixes.getJSONArray("dixes").getJSONObject(i).getString("perso_skills"));
                    data.put("figureId", jDixes.getJSONArray("dixes").getJSONObject(i).getString("identifiant"));
                    data.put("imageView", ivSymbs[6]);
                    image2CallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

                }
            }

            // The cubes are placed in a pre-draw callback so that the container and root widths
            // and heights are measured before the positions use them.
            ViewTreeObserver vto               = vActions.getViewTreeObserver();
            ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        ViewTreeObserver obs2 = vActions.getViewTreeObserver();
                        if(obs2.isAlive()) {
                            // The listener removes itself on its first call, so the stack is built
                            // once per setView; each setView registers a new listener.
                            obs2.removeOnPreDrawListener(this);
                        }

                        RelativeLayout lContainer =  vActions.findViewById(R.id.dialog_puzzle);

                        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.minigames_cubes);
                        Bitmap b2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.minigames_cubes2);

                        // Aspect factor of the cube bitmap: a 100 by 100 image gives 250 / 350 ≈
                        // 0.714.
                        float scaledHeight = (float) (b.getHeight() * 2.5);
                        float percent = scaledHeight / (float) (b.getWidth() * 3.5);
                        Log.d("PuzzleOnClickListener", "percent: " + percent);

                        float propY = 0.2f;
                        // Vertical step unit. With a 1000 px wide container and percent 0.714,
                        // height = 1000 × 0.2 × 0.714 ≈ 143 px.
                        float height = lContainer.getWidth() * propY * percent;
                        Log.d("PuzzleOnClickListener", "height: " + height);

                        // One params object is shared by all cubes, sized at 7 % of the root
                        // container's width and height.
                        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int) (rootContainer.getWidth() * 0.07F), (int) (rootContainer.getHeight() * 0.07F));

                        // Draw every piece as an isometric stack of cubes, the current one highlighted
                        for(int z = 1 ; z <= maxZ ; z++) {
                            for (int y = 1; y <= maxY ; y++) {
                                for (int x = maxX; x >= 1; x--) {
                                    // The whole puzzle is scanned for each cell, so a cell holding
                                    // several pieces gets one cube per piece.
                                    for (int i = 0; i < jPuzzle.length(); i++) {
                                        if (jPuzzle.getJSONObject(i).getInt("x") == x && jPuzzle.getJSONObject(i).getInt("y") == y && jPuzzle.getJSONObject(i).getInt("z") == z) {
                                            ImageView img = new ImageView(mContext);
                                            ivDixes.add(img);
                                            img.setScaleType(ImageView.ScaleType.FIT_START);
                                            img.setLayoutParams(layoutParams);
                                            if(PuzzleOnClickListener.this.x == x && PuzzleOnClickListener.this.y == y && PuzzleOnClickListener.this.z == z) {
                                                img.setImageBitmap(b2);
                                            }
                                            else {
                                                img.setImageBitmap(b);
                                            }
                                           // Example with root width 1000, container height 800,
                                           // height 143 and a piece at x = y = z = 1: X = (0.35 −
                                           // 0.036 − 0.035) × 1000 = 279, and Y = 400 + (−0.14 +
                                           // 1.8 + 0.14) × 143 ≈ 657. Each step in y raises the
                                           // cube by 0.36 × height; a higher x moves it left and
                                           // up, a higher z left and down.
                                           img.setX((float) (0.35 - x * 0.036 - z * 0.035) * rootContainer.getWidth());
                                           img.setY((float) (0.5 * lContainer.getHeight() + (-x * 0.14 + (6 - y) * 0.36 + z * 0.14) * height));
                                            // Appending at the end keeps insertion order as
                                            // drawing order.
                                            lContainer.addView(img, lContainer.getChildCount());
                                        }
                                    }
                                }
                            }
                        }


                    } catch (Exception e) {

                    }
                    // Returning false cancels this drawing pass, so the next frame is drawn with
                    // the newly added cubes. Exceptions above are swallowed, so a failed layout
                    // simply shows no cubes.
                    return false;
                }
            };

            vto.addOnPreDrawListener(onPreDrawListener);

            // This is reached before the pre-draw pass runs, so the buttons accept the next click
            // while the cube stack is still pending.
            working = false;
        } catch (Exception e) {
            working = false;
            Log.e("PuzzleOnClickListener", "setView failed", e);
        }
    }


    /**
     * Loads a figure bitmap in the background and sets it on the given ImageView in onPostExecute.
     * Input and output travel in Hashtables keyed by name.
     */
    private class Image2CallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;


        public Image2CallTask(Context activityContext) {
            mContext = activityContext;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable data = new Hashtable();
            Hashtable temp = params[0];
            // String.valueOf turns a missing key into the text "null", which then becomes part of
            // the file or URL name.
            String mFigureId = String.valueOf(temp.get("figureId"));
            String mFigureImage = String.valueOf(temp.get("figureImage"));
            data.put("imageView", (ImageView) temp.get("imageView"));
            Bitmap bitmap = null;

            // Images are cached in the app's private directory
            ContextWrapper cw = new ContextWrapper(mContext);
            // The cache file is named by figure id only, so once a file exists for an id it is
            // reused and never fetched again.
            File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
            File mypath = new File(directory, mFigureId);
            if(!mypath.exists()) {
                try {
                    // Fetches from DataHolder.dixeIO. On any failure the stack trace is printed,
                    // bitmap stays null and nothing is written, so the next call tries again.
                    InputStream is = (InputStream) new URL(DataHolder.dixeIO + "/dixes-media/" + mFigureImage).getContent();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // Only a decoded bitmap is written, so a response that does not decode leaves
                    // no cache file.
                    if (bitmap != null) {
                        OutputStream fOut = null;
                        fOut = new FileOutputStream(mypath);
                        // PNG is lossless, so the quality value 100 has no effect here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(mypath.toString());
            }

            // Hashtable rejects null values, so img is stored only when decoding succeeded. In
            // onPostExecute a missing img reads back as null and clears the image.
            if (bitmap != null) {
                data.put("img", bitmap);
            }
            if (bitmap == null) {
                Log.d("MiniGameBuildActivity", "img null - figureid : " + mFigureId + "; figureImage : " + mFigureImage);
            }
            data.put("figureId", mFigureId);
            return data;

        }

        protected void onProgressUpdate(String... values)
        {
        }

        /**
         * Runs on the UI thread. If setting the image throws, the app opens LoginActivity instead.
         */
        @Override
        protected void onPostExecute(Hashtable hashtable) {
            try {
                ((ImageView) hashtable.get("imageView")).setImageBitmap((Bitmap) hashtable.get("img"));
            }
            catch (Exception e) {

                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            }


        }
    }


}
