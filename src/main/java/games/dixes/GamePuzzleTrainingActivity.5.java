package games.dixes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.widget.ImageView;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class GamePuzzleTrainingActivity extends ParentActivity {
    private int size;
    private ConstraintLayout.LayoutParams layoutParams410;

    private HashMap<String, Bitmap> hmFigures = new HashMap<>();

    private Bitmap mbCubes, mbCubes2;
    private Paint alphaPaint;
    public static int[] iSymboles = null;
    public static int[] iSymbolesUp = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesFirst = null;
    public static JSONArray jDixes = null;

    /**
     * Builds one die view by drawing up to three face symbols onto a copy of the cube bitmap. The
     * first, second and upper arguments are face indexes "0" to "4" for symb1 to symb5, or "5" for
     * "figure".
     */
    private ImageView createDixe(String status, String first, String second, String upper, int id, int tour, int x, int y) {

        ImageView ivDice = new ImageView(this);
        ivDice.setLayoutParams(layoutParams410);
        ivDice.setScaleX(0.1f);
        ivDice.setScaleY(0.1f);
        try {
            Bitmap b;
            switch (status) {
                case "bonus":
                    b = mbCubes2.copy(Bitmap.Config.ARGB_8888, true);
                    // The parameter x feeds the Y position and y feeds X. Bonus dice use tour - 1,
                    // so they sit one tour back from normal dice with the same x and y.
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour - 1) - 0.495 * y));
                    // Example: size 100, tour 2, x 6, y 0 gives X = 100 * (1.5 - 0.52) = 98 and Y
                    // = 100 * (-1.4 - 0.28) = -168.
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour - 1) + 0.655 * (6 - x) + 0.26 * y));
                    ivDice.setAlpha(0.9f);
                    Log.d("GamePuzzleActivity", "bonus X : " + tour + "; bonus Y : " + x);
                    break;
                case "bonus_ok":
                    // Each die gets its own mutable copy, because the Canvas draws into it and
                    // drawing on the shared mbCubes would mark every die.
                    b = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour - 1) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour - 1) + 0.655 * (6 - x) + 0.26 * y));
                    ivDice.setAlpha(0.4f);
                    break;
                case "new":
                    b = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour) + 0.655 * (6 - x) + 0.26 * y));
                    break;
                case "normal":
                    b = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                    ivDice.setX(size * (float) (1.5 - 0.52 * (tour) - 0.495 * y));
                    ivDice.setY(size * (float) (-1.4 - 0.28 * (tour) + 0.655 * (6 - x) + 0.26 * y));
                    break;
                default:
                    b = null;
            }

            Canvas canvas = new Canvas(b);

            ivDice.setScaleType(ImageView.ScaleType.FIT_XY);

            // A "new" die gets no first face, only the second and upper ones.
            if(!status.equals("new")) {

                String firstSymb = null;
                // Any other index leaves firstSymb null, so parseInt throws and the catch returns
                // the view without an image.
                if (first.equals("0")) firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb1");
                if (first.equals("1"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb2");
                if (first.equals("2"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb3");
                if (first.equals("3"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb4");
                if (first.equals("4"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb5");
                if (first.equals("5"))
                    firstSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure");

                Log.d("GamePuzzletraining", "jDixe : " + GamePuzzleTrainingActivity.jDixes.getJSONObject(id).toString());
                Log.d("GamePuzzletraining", "firstSymb : " + firstSymb);
                Log.d("GamePuzzletraining", "first : " + first);

                // Values below 100 are 1-based indexes into iSymboles. Values of 100 or more are
                // looked up in hmFigures by the "figure" string.
                Bitmap newBitmap = Integer.parseInt(firstSymb) < 100 ? BitmapFactory.decodeResource(getResources(), GamePuzzleTrainingActivity.iSymboles[Integer.parseInt(firstSymb) - 1]) : hmFigures.get(GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure"));

                // Values below 10 use a pre-drawn image from iSymbolesFirst for this face instead
                // of a skewed one.
                if (Integer.parseInt(firstSymb) < 10) {
                    Bitmap img;
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    img = BitmapFactory.decodeResource(getResources(), (GamePuzzleTrainingActivity.iSymbolesFirst[Integer.parseInt(firstSymb) - 1]));

                    matrix.postTranslate(b.getWidth() * 1.35f, b.getHeight() * 1.0f);

                    Bitmap bMatrix = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                    // The scale is post-applied, so it also scales the translation set above.
                    // Swapping these two calls moves the symbol.
                    matrix.postScale(b.getWidth() * 0.42f / bMatrix.getWidth(), b.getHeight() * 0.42f / bMatrix.getHeight());
                    canvas.drawBitmap(bMatrix, matrix, alphaPaint);
                } else {
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    // Scales the symbol to 40% of the cube's width and height before it is skewed.
                    matrix.postScale(b.getWidth() * 0.4f / newBitmap.getWidth(), b.getHeight() * 0.4f / newBitmap.getHeight());

                    Bitmap bMatrix = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
                    int orignalWidth = bMatrix.getWidth();
                    int orignalHeight = bMatrix.getHeight();

                    // Corners as x,y pairs in the order top-left, bottom-left, bottom-right,
                    // top-right.
                    float src[] = {0, 0, 0, orignalHeight, orignalWidth, orignalHeight, orignalWidth, 0};
                    // Only the right edge moves. For a 100 by 100 symbol it goes from 0..100 to
                    // -65..45, tilting up to the right.
                    float dst[] = {0, 0, 0, orignalHeight, orignalWidth, orignalHeight * 0.45f, orignalWidth, orignalHeight * -0.65f};
                    Bitmap bCornerPin = cornerPin(bMatrix, src, dst);

                    Matrix matrix2 = new Matrix();
                    matrix2.reset();
                    matrix2.postTranslate(b.getWidth() * 0.58f, b.getHeight() * 0.28f);

                    canvas.drawBitmap(bCornerPin, matrix2, alphaPaint);
                }
            }

            String secondSymb = null;
            if (second.equals("0")) secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb1");
            if (second.equals("1"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb2");
            if (second.equals("2"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb3");
            if (second.equals("3"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb4");
            if (second.equals("4"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb5");
            if (second.equals("5"))
                secondSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure");

            Log.d("GamePuzzletraining", "jDixe : " + GamePuzzleTrainingActivity.jDixes.getJSONObject(id).toString());
            Log.d("GamePuzzletraining", "secondsymb : " + secondSymb);
            Log.d("GamePuzzletraining", "second : " + second);

            Bitmap newBitmap = Integer.parseInt(secondSymb) < 100 ? BitmapFactory.decodeResource(getResources(), GamePuzzleTrainingActivity.iSymboles[Integer.parseInt(secondSymb) - 1]) : hmFigures.get(GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure"));

            if (Integer.parseInt(secondSymb) < 10) {
                Bitmap img;
                Matrix matrix = new Matrix();
                matrix.reset();
                // Pre-drawn image for the second face, indexed by symbol - 1 like iSymboles.
                img = BitmapFactory.decodeResource(getResources(), (GamePuzzleTrainingActivity.iSymbolesFront[Integer.parseInt(secondSymb) - 1]));

                matrix.postTranslate(b.getWidth() * 0.1f, b.getHeight() * 0.9f);

                Bitmap bMatrix = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                // As on the first face, this post-scale also scales the earlier translation.
                matrix.postScale(b.getWidth() * 0.44f / bMatrix.getWidth(), b.getHeight() * 0.44f / bMatrix.getHeight());
                canvas.drawBitmap(bMatrix, matrix, alphaPaint);
            } else {
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postScale(b.getWidth() * 0.4f / newBitmap.getWidth(), b.getHeight() * 0.4f / newBitmap.getHeight());

                Bitmap bMatrix = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
                int orignalWidth = bMatrix.getWidth();
                int orignalHeight = bMatrix.getHeight();

                float src[] = {0, 0, 0, orignalHeight, orignalWidth, orignalHeight, orignalWidth, 0};
                // For a 100 by 100 symbol the left edge becomes 0..120 and the right edge 60..180,
                // tilting down to the right.
                float dst[] = {0, 0, 0, orignalHeight * 1.2f, orignalWidth, orignalHeight * 1.8f, orignalWidth, orignalHeight * 0.6f};
                Bitmap bCornerPin = cornerPin(bMatrix, src, dst);

                Matrix matrix2 = new Matrix();
                matrix2.reset();
                matrix2.postTranslate(b.getWidth() * 0.05f, b.getHeight() * 0.25f);

                canvas.drawBitmap(bCornerPin, matrix2, alphaPaint);

            }

            String thirdSymb = null;
            if (upper.equals("0")) thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb1");
            if (upper.equals("1"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb2");
            if (upper.equals("2"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb3");
            if (upper.equals("3"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb4");
            if (upper.equals("4"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("symb5");
            if (upper.equals("5"))
                thirdSymb = GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure");

            Bitmap newBitmap2 = Integer.parseInt(thirdSymb) < 100 ? BitmapFactory.decodeResource(getResources(), GamePuzzleTrainingActivity.iSymboles[Integer.parseInt(thirdSymb) - 1]) : hmFigures.get(GamePuzzleTrainingActivity.jDixes.getJSONObject(id).getString("figure"));


            if (Integer.parseInt(thirdSymb) < 10) {
                Bitmap img;
                Matrix matrix3 = new Matrix();
                matrix3.reset();
                // Pre-drawn image for the upper face, indexed by symbol - 1.
                img = BitmapFactory.decodeResource(getResources(), (GamePuzzleTrainingActivity.iSymbolesUp[Integer.parseInt(thirdSymb) - 1]));

                matrix3.postTranslate(b.getWidth() * 0.6f, b.getHeight() * -0.13f);

                Bitmap bMatrix = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix3, true);
                matrix3.postScale(b.getWidth() * 0.48f / bMatrix.getWidth(), b.getHeight() * 0.48f / bMatrix.getHeight());
                canvas.drawBitmap(bMatrix, matrix3, alphaPaint);
            } else {
                Matrix matrix3 = new Matrix();
                matrix3.reset();
                // Figures on the upper face are not corner-pinned. They are only squashed to 60%
                // of the width and 23% of the height.
                matrix3.postScale(b.getWidth() * 0.6f / newBitmap2.getWidth(), b.getHeight() * 0.23f / newBitmap2.getHeight());
                matrix3.postTranslate(b.getWidth() * 0.22f, b.getHeight() * 0.06f);
                canvas.drawBitmap(newBitmap2, matrix3, alphaPaint);
            }

            ivDice.setImageBitmap(b);
            ivDice.setAdjustViewBounds(true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ivDice;
    }

    /**
     * Adds every plain file under directory to files, going into subdirectories depth-first.
     */
    public void listf(File directory, List<File> files) {

        File[] fList = directory.listFiles();
        // listFiles returns null when directory is not a directory or cannot be read. Such entries
        // add nothing.
        if (fList != null) {
            for (File file : fList) {
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    listf(new File(file.getAbsolutePath()), files);
                }
            }
        }
    }
}
