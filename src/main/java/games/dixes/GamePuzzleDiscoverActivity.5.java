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

public class GamePuzzleDiscoverActivity extends ParentActivity {

    public static int[] iSymboles = null;
    public static int[] iSymbolesFirst = null;
    public static int[] iSymbolesFront = null;
    public static int[] iSymbolesUp = null;

    private int size;

    private HashMap<String,Bitmap> hmFigures = new HashMap<>();

    private Bitmap mbCubes;
    private Bitmap mbCubes2;

    private ConstraintLayout.LayoutParams layoutParams410;

    private JSONArray jDixes = null;

    private Paint alphaPaint;

    private ImageView createDixe(String typeDixe, final String side1, final String side2, final String side3, final int numDixe, final int posX, final int posY, final int posZ) {
        ImageView imageView = new ImageView(this);
        final Bitmap bitmapFinal;
        imageView.setLayoutParams(layoutParams410);
        imageView.setScaleX((float) 0.1);
        imageView.setScaleY((float) 0.1);

        try {
            if (typeDixe.equals("normal") || typeDixe.equals("new")) {
                bitmapFinal = mbCubes.copy(Bitmap.Config.ARGB_8888, true);
                // Mutable copy, because the Canvas below draws into it and the shared cube bitmap
                // must stay unchanged. With posX=posY=posZ=0 the view sits at (1.5*size,
                // 2.53*size). Each posX step moves it 0.52*size left and 0.28*size up, each posY
                // step 0.655*size up, and each posZ step 0.495*size left and 0.26*size down.
                imageView.setX(size * (float) (1.5 - posX * 0.52 - posZ * 0.495));
                imageView.setY(size * (float) (-1.4 - posX * 0.28 + (6 - posY) * 0.655 + posZ * 0.26));
            } else if (typeDixe.equals("bonus_ok")) {
                bitmapFinal = mbCubes.copy(Bitmap.Config.ARGB_8888, true);

                // Same placement as a normal cube, but one posX step back (posX - 1).
                imageView.setX(size * (float) (1.5 - (posX - 1) * 0.52 - posZ * 0.495));
                imageView.setY(size * (float) (-1.4 - (posX - 1) * 0.28 + (6 - posY) * 0.655 + posZ * 0.26));
                imageView.setAlpha((float) 0.4);
            } else if (typeDixe.equals("bonus")) {
                bitmapFinal = mbCubes2.copy(Bitmap.Config.ARGB_8888, true);

                imageView.setX(size * (float) (1.5 - (posX - 1) * 0.52 - posZ * 0.495));
                imageView.setY(size * (float) (-1.4 - (posX - 1) * 0.28 + (6 - posY) * 0.655 + posZ * 0.26));
                imageView.setAlpha((float) 0.9);
                Log.d("GamePuzzleDiscover", "bonus X : " + posX + "; bonus Y : " + posY);
            } else {
                bitmapFinal = null;
            }

            // Any exception from here on, such as an unknown typeDixe leaving bitmapFinal null, is
            // caught below. The view is then returned without its image.
            Canvas additionalCanvas = new Canvas(bitmapFinal);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // A "new" cube gets no symbol on its first face; only side2 and side3 are drawn.
            if (!typeDixe.equals("new")) {
                Matrix m = null;
                String s = null;
                Bitmap symb2;
                // Side "0".."4" selects symb1..symb5 and "5" selects figure. Any other value
                // leaves s null, so parseInt throws.
                if (side1.equals("0")) s = jDixes.getJSONObject(numDixe).getString("symb1");
                if (side1.equals("1")) s = jDixes.getJSONObject(numDixe).getString("symb2");
                if (side1.equals("2")) s = jDixes.getJSONObject(numDixe).getString("symb3");
                if (side1.equals("3")) s = jDixes.getJSONObject(numDixe).getString("symb4");
                if (side1.equals("4")) s = jDixes.getJSONObject(numDixe).getString("symb5");
                if (side1.equals("5"))
                    s = jDixes.getJSONObject(numDixe).getString("figure");
                // Values below 100 index iSymboles at s - 1, so s must be at least 1. Larger
                // values take the figure bitmap, looked up by the "figure" key rather than by s.
                if (Integer.parseInt(s) < 100)
                    symb2 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(s) - 1]);
                else
                    symb2 = hmFigures.get(jDixes.getJSONObject(numDixe).getString("figure"));

                // Below 10, a face-specific prepared bitmap is drawn instead of pinning symb2, so
                // the symb2 just loaded goes unused here.
                if (Integer.parseInt(s) < 10) {
                    m = new Matrix();
                    m.reset();
                    Bitmap symb2beforePin = BitmapFactory.decodeResource(getResources(), iSymbolesFirst[Integer.parseInt(s) - 1]);
                    // The scale is posted after this translate, so the offset is scaled as well.
                    // The symbol ends at 42% of the cube's width and height.
                    m.postTranslate(bitmapFinal.getWidth() * 1.35F, bitmapFinal.getHeight() * 1.0F);
                    symb2beforePin = Bitmap.createBitmap(symb2beforePin, 0, 0, symb2beforePin.getWidth(), symb2beforePin.getHeight(), m, true);
                    m.postScale(bitmapFinal.getWidth() * 0.42F / symb2beforePin.getWidth(), bitmapFinal.getHeight() * 0.42F / symb2beforePin.getHeight());

                    additionalCanvas.drawBitmap(symb2beforePin, m, alphaPaint);
                } else {
                    m = new Matrix();
                    m.reset();
                    // The symbol is shrunk to 40% of the cube before pinning, and m is reset
                    // afterwards so only the translation is applied when drawing.
                    m.postScale(bitmapFinal.getWidth() * 0.4F / symb2.getWidth(), bitmapFinal.getHeight() * 0.4F / symb2.getHeight());
                    symb2 = Bitmap.createBitmap(symb2, 0, 0, symb2.getWidth(), symb2.getHeight(), m, true);
                    int width = symb2.getWidth();
                    int height = symb2.getHeight();
                    // distort the symbol's corners onto the first visible face
                    float[] point1 = new float[]{0, 0, 0, height, width, height, width, 0};
                    float[] point2 = new float[]{0, 0, 0, height, width, height * 0.45F, width, -0.65F * height};
                    symb2 = cornerPin(symb2, point1, point2);

                    m.reset();
                    m.postTranslate(bitmapFinal.getWidth() * 0.58F, bitmapFinal.getHeight() * 0.28F);
                    additionalCanvas.drawBitmap(symb2, m, alphaPaint);
                }
            }
            Matrix p = null;
            String s;
            Bitmap symb2;
            s = null;
            if (side2.equals("0"))
                s = jDixes.getJSONObject(numDixe).getString("symb1");
            if (side2.equals("1"))
                s = jDixes.getJSONObject(numDixe).getString("symb2");
            if (side2.equals("2"))
                s = jDixes.getJSONObject(numDixe).getString("symb3");
            if (side2.equals("3"))
                s = jDixes.getJSONObject(numDixe).getString("symb4");
            if (side2.equals("4"))
                s = jDixes.getJSONObject(numDixe).getString("symb5");
            if (side2.equals("5"))
                s = jDixes.getJSONObject(numDixe).getString("figure");
            if (Integer.parseInt(s) < 100)
                symb2 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(s) - 1]);
            else {
                symb2 = hmFigures.get(jDixes.getJSONObject(numDixe).getString("figure"));
            }

            // Same split as the first face, using iSymbolesFront with a 44% final size.
            if (Integer.parseInt(s) < 10) {
                p = new Matrix();
                p.reset();
                Bitmap symb2beforePin = BitmapFactory.decodeResource(getResources(), iSymbolesFront[Integer.parseInt(s) - 1]);
                p.postTranslate(bitmapFinal.getWidth() * 0.1F, bitmapFinal.getHeight() * 0.9F);
                symb2beforePin = Bitmap.createBitmap(symb2beforePin, 0, 0, symb2beforePin.getWidth(), symb2beforePin.getHeight(), p, true);
                p.postScale(bitmapFinal.getWidth() * 0.44F / symb2beforePin.getWidth(), bitmapFinal.getHeight() * 0.44F / symb2beforePin.getHeight());

                additionalCanvas.drawBitmap(symb2beforePin, p, alphaPaint);
            } else {
                p = new Matrix();
                p.reset();
                Log.d("GamePuzzleDiscover", "postScale : x : " + (size * 0.7F / symb2.getWidth()) + "; y : " + (size * 0.7F / symb2.getHeight()) + "; size : " + size + "; symb2.getWidth : " + symb2.getWidth() + "; symb2.getHeight : " + symb2.getHeight());
                p.postScale(bitmapFinal.getWidth() * 0.4F / symb2.getWidth(), bitmapFinal.getHeight() * 0.4F / symb2.getHeight());
                symb2 = Bitmap.createBitmap(symb2, 0, 0, symb2.getWidth(), symb2.getHeight(), p, true);
                int width = symb2.getWidth();
                int height = symb2.getHeight();
                // source corners: the whole symbol
                float[] point1 = new float[]{0, 0, 0, height, width, height, width, 0};
                // target corners on the front face
                float[] point2 = new float[]{0, 0, 0, height * 1.2F, width, height * 1.8F, width, height * 0.60F};
                symb2 = cornerPin(symb2, point1, point2);

                p.reset();
                p.postTranslate(bitmapFinal.getWidth() * 0.05F, bitmapFinal.getHeight() * 0.25F);
                additionalCanvas.drawBitmap(symb2, p, alphaPaint);
            }
            s = null;
            if (side3.equals("0"))
                s = jDixes.getJSONObject(numDixe).getString("symb1");
            if (side3.equals("1"))
                s = jDixes.getJSONObject(numDixe).getString("symb2");
            if (side3.equals("2"))
                s = jDixes.getJSONObject(numDixe).getString("symb3");
            if (side3.equals("3"))
                s = jDixes.getJSONObject(numDixe).getString("symb4");
            if (side3.equals("4"))
                s = jDixes.getJSONObject(numDixe).getString("symb5");
            if (side3.equals("5"))
                s = jDixes.getJSONObject(numDixe).getString("figure");
            Bitmap symb3;
            if (Integer.parseInt(s) < 100)
                symb3 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(s) - 1]);
            else {
                symb3 = hmFigures.get(jDixes.getJSONObject(numDixe).getString("figure"));
            }
            // Top face: prepared iSymbolesUp bitmaps below 10, with the offset scaled as on the
            // first face and a 48% final size.
            if (Integer.parseInt(s) < 10) {
                p = new Matrix();
                p.reset();
                Bitmap symb2beforePin = BitmapFactory.decodeResource(getResources(), iSymbolesUp[Integer.parseInt(s) - 1]);
                p.postTranslate(bitmapFinal.getWidth() * 0.60F, bitmapFinal.getHeight() * -0.13F);
                symb2beforePin = Bitmap.createBitmap(symb2beforePin, 0, 0, symb2beforePin.getWidth(), symb2beforePin.getHeight(), p, true);
                p.postScale(bitmapFinal.getWidth() * 0.48F / symb2beforePin.getWidth(), bitmapFinal.getHeight() * 0.48F / symb2beforePin.getHeight());

                additionalCanvas.drawBitmap(symb2beforePin, p, alphaPaint);
            } else {
                p = new Matrix();
                p.reset();
                // Larger symbols are not pinned, only squashed to 60% by 23% of the cube. Here the
                // translate is posted after the scale, so the offset stays unscaled.
                p.postScale(bitmapFinal.getWidth() * 0.6F / symb3.getWidth(), bitmapFinal.getHeight() * 0.23F / symb3.getHeight());
                p.postTranslate(bitmapFinal.getWidth() * 0.22F, bitmapFinal.getHeight() * 0.06F);

                additionalCanvas.drawBitmap(symb3, p, alphaPaint);
            }
            imageView.setImageBitmap(bitmapFinal);
            imageView.setAdjustViewBounds(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageView;
    }

    /**
     * Collects every regular file under directory, depth first, into files; directories themselves
     * are not added. A null listing, as for a non-directory or an unreadable one, adds nothing.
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
