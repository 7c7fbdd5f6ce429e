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

public class GamePuzzleActivity extends ParentActivity {

    /**
     * Index is symbol value minus one, so symbol values start at 1; values 0 or below, or past the
     * array length, throw and leave the die blank.
     */
    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesUp = null;
    public static int[] iSymbolesFront = null;

    private JSONArray jDixes;


    /**
     * Keyed by the die's "figure" string; a missing key yields null and the die is left without an
     * image.
     */
    private HashMap<String, Bitmap> hmFigures;
    private Paint alphaPaint;


    private int size;

    private Bitmap mbCubes, mbCubes2;

    private ConstraintLayout.LayoutParams layoutParams410;

    /**
     * Builds one die view: grid cell (x, y, z) sets its place, and the three faces are painted on
     * a mutable copy of a cube bitmap. Any failure is only logged, so the view still comes back,
     * placed but possibly with no image.
     */
    private ImageView createDixe(String dixType, String dixFrom, String dixFront, String dixUp, int dixIndex, int x, int y, int z) {
        Bitmap bCubeBonusPush = null;
        ImageView ivDixShadow = new ImageView(this);
        ivDixShadow.setLayoutParams(layoutParams410);

        ivDixShadow.setScaleX(0.1F);
        ivDixShadow.setScaleY(0.1F);

        try {
            if (dixType.equals("normal") || dixType.equals("new")) {
                // Canvas needs a mutable bitmap, hence the copy with mutable true. Any dixType
                // other than the four handled leaves this null and drawing fails.
                bCubeBonusPush = mbCubes.copy(Bitmap.Config.ARGB_8888, true);

                // With size 100: x=0, y=6, z=0 gives (150, -140); x=1 gives (98, -168). Each y
                // step moves the die 65.5 up; z moves it left and down.
                ivDixShadow.setX(size * (float) (1.5 - 0.52 * x - 0.495 * z));
                ivDixShadow.setY(size * (float) (-1.4 - 0.28 * x + 0.655 * (6 - y) + 0.26 * z));

            } else if (dixType.equals("bonus")) {
                bCubeBonusPush = mbCubes2.copy(Bitmap.Config.ARGB_8888, true);

                // Bonus dice use x-1, so a bonus die at x sits where a normal die at x-1 would.
                ivDixShadow.setX(size * (float) (1.5 - 0.52 * (x-1) - 0.495 * z));
                ivDixShadow.setY(size * (float) (-1.4 - 0.28 * (x-1) + 0.655 * (6 - y) + 0.26 * z));
                ivDixShadow.setAlpha(0.9F);
                Log.d("GamePuzzleActivity", "bonus X : "+x+"; bonus Y : "+y);

            } else if (dixType.equals("bonus_ok")) {
                bCubeBonusPush = mbCubes.copy(Bitmap.Config.ARGB_8888, true);

                ivDixShadow.setX(size * (float) (1.5 - 0.52 * (x-1) - 0.495 * z));
                ivDixShadow.setY(size * (float) (-1.4 - 0.28 * (x-1) + 0.655 * (6 - y) + 0.26 * z));
                ivDixShadow.setAlpha(0.4F);
            }
            Canvas canvas = new Canvas(bCubeBonusPush);

            ivDixShadow.setScaleType(ImageView.ScaleType.FIT_XY);

            Bitmap bPattern1 = null, bPattern2 = null, bPattern3 = null;

            String symboleFirst, symboleSecond, symboleThird;


            symboleFirst = null;
            symboleSecond = null;
            symboleThird = null;

            /*The first face is not drawn on new dice*/
            if (!dixType.equals("new")) {
                /*Set symbole First*/
                if (dixFrom.equals("0"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb1");
                // Face codes "0" to "4" pick symb1 to symb5 and "5" picks figure. Any other code
                // leaves the symbol null, and parseInt then throws.
                if (dixFrom.equals("1"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb2");
                if (dixFrom.equals("2"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb3");
                if (dixFrom.equals("3"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb4");
                if (dixFrom.equals("4"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("symb5");
                if (dixFrom.equals("5"))
                    symboleFirst = jDixes.getJSONObject(dixIndex).getString("figure");

                /*Painting symbole First*/
                if (Integer.parseInt(symboleFirst) < 100)
                    bPattern1 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symboleFirst) - 1]);
                else bPattern1 = hmFigures.get(jDixes.getJSONObject(dixIndex).getString("figure"));
                // Below 10 the face-specific artwork from iSymbolesFirst is drawn; 10 and above
                // reuse the generic image, skewed onto the face. At 100 and above that image is
                // the figure bitmap.
                if (Integer.parseInt(symboleFirst) < 10) {
                    Matrix matrixFrom = new Matrix();
                    matrixFrom.reset();
                    bPattern2 = BitmapFactory.decodeResource(getResources(), iSymbolesFirst[Integer.parseInt(symboleFirst) - 1]);
                    matrixFrom.postTranslate(1.35F * bCubeBonusPush.getWidth(), 1.0F * bCubeBonusPush.getHeight());
                    bPattern2 = Bitmap.createBitmap(bPattern2, 0, 0, bPattern2.getWidth(), bPattern2.getHeight(), matrixFrom, true);
                    // Appended after the translate, so the offset is scaled too: with a 200 px
                    // cube and 100 px pattern the scale is 0.84 and the x offset 270 * 0.84 =
                    // 226.8.
                    matrixFrom.postScale(0.42F * (float) bCubeBonusPush.getWidth() / (float) bPattern2.getWidth(), 0.42F * (float) bCubeBonusPush.getHeight() / (float) bPattern2.getHeight());
                    canvas.drawBitmap(bPattern2, (Matrix) matrixFrom, alphaPaint);

                } else {
                    Matrix matrixFront2 = new Matrix();
                    matrixFront2.reset();
                    matrixFront2.postScale(0.4F * (float) bCubeBonusPush.getWidth() / (float) bPattern1.getWidth(), 0.4F * (float) bCubeBonusPush.getHeight() / (float) bPattern1.getHeight());
                    bPattern1 = Bitmap.createBitmap(bPattern1, 0, 0, bPattern1.getWidth(), bPattern1.getHeight(), matrixFront2, true);

                    int imw = bPattern1.getWidth();
                    int imh = bPattern1.getHeight();
                    // Corners run top-left, bottom-left, bottom-right, top-right; src must keep
                    // this order, or the face is twisted.
                    float[] dst = new float[] {
                            0.0f, 0.0f,
                            0.0f, imh,
                            imw, imh, imw, 0.0f
                    };
                    // Right corners at 0.45 and -0.65 of the height slant this image for the first
                    // face.
                    float[] src = new float[]{
                            0f, 0f,
                            0f, imh,
                            imw, imh * .45f,
                            imw, imh * -.65f
                    };
                    bPattern1 = cornerPin(bPattern1, dst, src);

                    Matrix matrixFront3 = new Matrix();
                    matrixFront3.reset();
                    matrixFront3.postTranslate(0.58F * bCubeBonusPush.getWidth(), 0.28F * bCubeBonusPush.getHeight());

                    canvas.drawBitmap(bPattern1, (Matrix) matrixFront3, alphaPaint);
                }
            }

            /*Set symbole Second*/
            if (dixFront.equals("0"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb1");
            if (dixFront.equals("1"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb2");
            if (dixFront.equals("2"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb3");
            if (dixFront.equals("3"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb4");
            if (dixFront.equals("4"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("symb5");
            if (dixFront.equals("5"))
                symboleSecond = jDixes.getJSONObject(dixIndex).getString("figure");

            /*Painting symbole Second*/
            if (Integer.parseInt(symboleSecond) < 100)
                bPattern1 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symboleSecond) - 1]);
            else bPattern1 = hmFigures.get(jDixes.getJSONObject(dixIndex).getString("figure"));
            if (Integer.parseInt(symboleSecond) < 10) {
                Matrix matrixFront = new Matrix();
                matrixFront.reset();
                bPattern2 = BitmapFactory.decodeResource(getResources(), iSymbolesFront[Integer.parseInt(symboleSecond) - 1]);

                matrixFront.postTranslate(0.1F * bCubeBonusPush.getWidth(), 0.9F * bCubeBonusPush.getHeight());
                bPattern2 = Bitmap.createBitmap(bPattern2, 0, 0, bPattern2.getWidth(), bPattern2.getHeight(), matrixFront, true);
                // Same order as the first face: the 0.1 and 0.9 offsets are scaled along with the
                // pattern.
                matrixFront.postScale(0.44F * (float) bCubeBonusPush.getWidth() / (float) bPattern2.getWidth(), 0.44F * (float) bCubeBonusPush.getHeight() / (float) bPattern2.getHeight());

                canvas.drawBitmap(bPattern2, (Matrix) matrixFront, alphaPaint);

            } else {
                Matrix matrixFront2 = new Matrix();
                matrixFront2.reset();
                matrixFront2.postScale(0.4F * (float) bCubeBonusPush.getWidth() / (float) bPattern1.getWidth(), 0.4F * (float) bCubeBonusPush.getHeight() / (float) bPattern1.getHeight());
                bPattern1 = Bitmap.createBitmap(bPattern1, 0, 0, bPattern1.getWidth(), bPattern1.getHeight(), matrixFront2, true);

                int imw = bPattern1.getWidth();
                int imh = bPattern1.getHeight();
                float[] dst = new float[] {
                        0.0f, 0.0f,
                        0.0f, imh,
                        imw, imh, imw, 0.0f
                };
                // Differs from the first face's points: this set slants the image for the front
                // face.
                float[] src = new float[]{
                        0f, 0f,
                        0f, imh * 1.2f,
                        imw, imh * 1.8f,
                        imw, imh * 0.6f
                };
                bPattern1 = cornerPin(bPattern1, dst, src);

                Matrix matrixFront3 = new Matrix();
                matrixFront3.reset();
                matrixFront3.postTranslate(0.05F * bCubeBonusPush.getWidth(), 0.25F * bCubeBonusPush.getHeight());
                canvas.drawBitmap(bPattern1, (Matrix) matrixFront3, alphaPaint);
            }

            /*Set symbole Third*/
            if (dixUp.equals("0"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb1");
            if (dixUp.equals("1"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb2");
            if (dixUp.equals("2"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb3");
            if (dixUp.equals("3"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb4");
            if (dixUp.equals("4"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("symb5");
            if (dixUp.equals("5"))
                symboleThird = jDixes.getJSONObject(dixIndex).getString("figure");

            /*Painting symbole Third*/
            if (Integer.parseInt(symboleThird) < 100)
                bPattern3 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symboleThird) - 1]);
            else
                bPattern3 = hmFigures.get(jDixes.getJSONObject(dixIndex).getString("figure"));
            // Up face uses iSymbolesUp for values below 10, same threshold as the other faces.
            if (Integer.parseInt(symboleThird) < 10) {
                Matrix matrixFront = new Matrix();
                matrixFront.reset();
                bPattern2 = BitmapFactory.decodeResource(getResources(), iSymbolesUp[Integer.parseInt(symboleThird) - 1]);
                matrixFront.postTranslate(bCubeBonusPush.getWidth() * 0.6f, bCubeBonusPush.getHeight() * -0.13f);
                bPattern2 = Bitmap.createBitmap(bPattern2, 0, 0, bPattern2.getWidth(), bPattern2.getHeight(), matrixFront, true);
                matrixFront.postScale(bCubeBonusPush.getWidth() * 0.48F / (float) bPattern2.getWidth(), bCubeBonusPush.getHeight() * 0.48f / (float) bPattern2.getHeight());
                canvas.drawBitmap(bPattern2, matrixFront, alphaPaint);

            } else {
                Matrix matrixFront3 = new Matrix();
                matrixFront3.reset();
                // Scale comes before translate here, so the 0.22 and 0.06 offsets stay unscaled;
                // 0.6 by 0.23 flattens the image onto the top face.
                matrixFront3.postScale(0.6F * (float) bCubeBonusPush.getWidth() / (float) bPattern3.getWidth(), 0.23F * (float) bCubeBonusPush.getHeight() / (float) bPattern3.getHeight());
                matrixFront3.postTranslate(0.22F * bCubeBonusPush.getWidth(), 0.06F * bCubeBonusPush.getHeight());
                canvas.drawBitmap(bPattern3, (Matrix) matrixFront3, alphaPaint);

            }
            ivDixShadow.setImageBitmap(bCubeBonusPush);

            ivDixShadow.setAdjustViewBounds(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ivDixShadow;
    }

    /**
     * Appends every regular file under directory, recursing into subdirectories, to the caller's
     * list. A null listing is skipped, and order follows listFiles.
     */
    public void listf(File directory, List<File> files) {
        File[] fList = directory.listFiles();
        if (fList != null)
            for (File file : fList) {
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    listf(new File(file.getAbsolutePath()), files);
                }
            }
    }

}
