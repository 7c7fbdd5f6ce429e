package games.dixes;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.widget.ImageView;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builds dice and card bitmaps by drawing symbol art onto copies of base images, and sizes and
 * positions the views that show them.
 */
public class GameOnCardActivity extends ParentActivity {
	/**
	 * Symbol codes under 100 index this table as code minus one. The per-face tables below are
	 * indexed the same way for codes under 10.
	 */
	public static int[] iSymboles;
	private Bitmap[] mbCubes;
	private Paint alphaPaint;
	private JSONObject[] jDixe;
	private ImageView[] curFigureDixe, curDixe, curEmptyDixe;
	private ImageView[][] ivCardsSymbs;
	private AppCompatTextView[] tvCardsEffect;
	private ImageView[] ivCardsFamily;
	public static int[] iSymbolesFront;
	public static int[] iSymbolesUp;
	public static int[] iSymbolesFirst;
	File[] fFigure, fFigureZoom;
	/**
	 * For each column, the {x, y} position where a die view is placed.
	 */
	private int[][] iPlace;
	private int[] iFigure;
	private int size;
	private float factor;
	private HashMap<String, Bitmap> hmFigures;

	// Warps the bitmap so that its four corners (src) land on the given points (dst).
	private static Bitmap cornerPin(Bitmap source, final float[] src, final float[] dst) {
		Bitmap res;
		final Matrix matrix = new Matrix();
		// All four corner pairs are mapped. Callers list them as top left, bottom left, bottom
		// right, top right in both arrays.
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
		// createBitmap sizes the result to the bounding box of the mapped corners, so a corner
		// with a negative y still lands inside the bitmap.
		res = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// The source is recycled, so callers pass only a bitmap made for this call and do not use
		// it afterwards.
		source.recycle();
		return res;
	}

	/**
	 * Draws three symbols on a copy of cube image row, one per visible face, and sizes and places
	 * curDixe[col]. Each sign is "0" to "4" for symb1 to symb5 of jDixe[col], or "5" for
	 * iFigure[col]. Any other value leaves symb null, so parseInt throws and the bitmap comes back
	 * with only the faces drawn so far. Returns null when the cube copy itself fails.
	 */
	private Bitmap createDixe(String sign1, String sign2, String sign3, int row, int col) {
		Bitmap resizedbitmap5 = null;
		String symb = null;
		try {
			resizedbitmap5 = mbCubes[row].copy(Bitmap.Config.ARGB_8888, true);
			// The view side is size * factor scaled per row. Rows 1 to 3 also shift by a fraction
			// of size, and the x shift is not multiplied by factor. With size 100 and factor 1.5,
			// row 0 gives floor(156.75) = 156 px at iPlace. Row 1 gives 150 px, shifted by 1.4
			// across and 2.1 down. A row outside 0 to 3 is still drawn but leaves the view as it
			// was.
			if (row == 0) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.045f * factor),
								(int) Math.floor(size * 1.045f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0]);
				curDixe[col].setY(iPlace[col][1]);
			} else if (row == 1) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			} else if (row == 2) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.007f * factor),
								(int) Math.floor(size * 1.007f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0] + size * 0.016f);
				curDixe[col].setY(iPlace[col][1] + size * 0.016f * factor);
			} else if (row == 3) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curDixe[col].setLayoutParams(p);
				curDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			}
			Bitmap icon2, icon;
			Canvas canvas5 = new Canvas(resizedbitmap5);
			Matrix tMatrix;
			if (sign1.equals("0")) symb = jDixe[col].getString("symb1");
			if (sign1.equals("1")) symb = jDixe[col].getString("symb2");
			if (sign1.equals("2")) symb = jDixe[col].getString("symb3");
			if (sign1.equals("3")) symb = jDixe[col].getString("symb4");
			if (sign1.equals("4")) symb = jDixe[col].getString("symb5");
			if (sign1.equals("5")) symb = String.valueOf(iFigure[col]);
			// Codes under 100 read iSymboles at code minus one, so a code of 0 or below throws.
			// Larger codes use the figure bitmap for iFigure[col], whatever the code itself is.
			if (Integer.parseInt(symb) < 100) {
				icon = BitmapFactory.decodeResource(getResources(),
						iSymboles[Integer.parseInt(symb) - 1]);
			} else {
				icon = hmFigures.get(String.valueOf(iFigure[col]));
			}
			// Codes under 10 use pre-drawn art for this face instead of warping the generic icon.
			if (Integer.parseInt(symb) < 10) {
				tMatrix = new Matrix();
				tMatrix.reset();
				Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
						iSymbolesFirst[Integer.parseInt(symb) - 1]);
				if (row == 0) {
					// createBitmap drops the translation, so icon2 keeps icon1's size. The
					// translation matters only when tMatrix draws icon2 below, and there the later
					// postScale scales the offset too. With a 200 px cube and a 100 px icon, row 0
					// scales by 0.84 and the icon lands at x = 270 * 0.84 = 226.8.
					tMatrix.postTranslate(resizedbitmap5.getWidth() * 1.35f,
							resizedbitmap5.getHeight() * 1);
					icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
							tMatrix, true);
					tMatrix.postScale((resizedbitmap5.getWidth() * 0.42f) / icon2.getWidth(),
							(resizedbitmap5.getHeight() * 0.42f) / icon2.getHeight());
				} else if (row == 1) {
					tMatrix.postTranslate(resizedbitmap5.getWidth() * 1.55f,
							resizedbitmap5.getHeight() * 1);
					icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
							tMatrix, true);
					tMatrix.postScale((resizedbitmap5.getWidth() * 1.62f) / icon2.getWidth(),
							(resizedbitmap5.getHeight() * 1.62f) / icon2.getHeight());
				} else {
					tMatrix.postTranslate(resizedbitmap5.getWidth() * 1.75f,
							resizedbitmap5.getHeight() * 1);
					icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
							tMatrix, true);
					tMatrix.postScale((resizedbitmap5.getWidth() * 0.42f) / icon2.getWidth(),
							(resizedbitmap5.getHeight() * 0.42f) / icon2.getHeight());
				}
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			} else {
				tMatrix = new Matrix();
				tMatrix.reset();
				// Generic icons are first shrunk to 40% of the cube, then warped so their right
				// edge rises to follow the slanted face.
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.4f) / icon.getWidth(),
						(resizedbitmap5.getHeight() * 0.4f) / icon.getHeight());
				Bitmap resizedIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(),
						icon.getHeight(), tMatrix, true);
				final float[] src =
						new float[]{0, 0, 0, resizedIcon.getHeight(), resizedIcon.getWidth(),
								resizedIcon.getHeight(), resizedIcon.getWidth(), 0};
				final float[] dst =
						new float[]{0, 0,                       // destination top left
								0, resizedIcon.getHeight(),                 // destination bottom left
								resizedIcon.getWidth(), resizedIcon.getHeight() * 0.45f,    // destination bottom right
								resizedIcon.getWidth(), resizedIcon.getHeight() * -0.65f};
				// cornerPin recycles resizedIcon, so only the returned bitmap is used after this
				// point.
				icon2 = GameOnCardActivity.cornerPin(resizedIcon, src, dst);
				tMatrix = new Matrix();
				tMatrix.reset();

				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.58f, resizedbitmap5.getHeight() * 0.28f);
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			}
			symb = null;
			if (sign2.equals("0")) symb = jDixe[col].getString("symb1");
			if (sign2.equals("1")) symb = jDixe[col].getString("symb2");
			if (sign2.equals("2")) symb = jDixe[col].getString("symb3");
			if (sign2.equals("3")) symb = jDixe[col].getString("symb4");
			if (sign2.equals("4")) symb = jDixe[col].getString("symb5");
			if (sign2.equals("5")) symb = String.valueOf(iFigure[col]);
			if (Integer.parseInt(symb) < 100) {
				icon = BitmapFactory.decodeResource(getResources(),
						iSymboles[Integer.parseInt(symb) - 1]);
			} else {
				icon = hmFigures.get(String.valueOf(iFigure[col]));
			}
			if (Integer.parseInt(symb) < 10) {
				tMatrix = new Matrix();
				tMatrix.reset();
				Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
						iSymbolesFront[Integer.parseInt(symb) - 1]);
				// The order is translate then scale, as on the first face, so the offset ends up
				// multiplied by the scale.
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.1f,
						resizedbitmap5.getHeight() * 0.9f);
				icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
						tMatrix, true);
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.44f) / icon2.getWidth(),
						(resizedbitmap5.getHeight() * 0.44f) / icon2.getHeight());
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			} else {
				tMatrix = new Matrix();
				tMatrix.reset();
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.4f) / icon.getWidth(),
						(resizedbitmap5.getHeight() * 0.4f) / icon.getHeight());
				Bitmap resizedIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(),
						icon.getHeight(), tMatrix, true);
				final float[] src =
						new float[]{0, 0, 0, resizedIcon.getHeight(), resizedIcon.getWidth(),
								resizedIcon.getHeight(), resizedIcon.getWidth(), 0};
				// On this face the right edge is pushed down instead, so the icon slopes the other
				// way.
				final float[] dst =
						new float[]{0, 0,                       // destination top left
								0, resizedIcon.getHeight() * 1.2f,                 // destination bottom left
								resizedIcon.getWidth(), resizedIcon.getHeight() * 1.8f,    // destination bottom right
								resizedIcon.getWidth(), resizedIcon.getHeight() * 0.6f};
				icon2 = GameOnCardActivity.cornerPin(resizedIcon, src, dst);
				tMatrix = new Matrix();
				tMatrix.reset();
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.05f,
						resizedbitmap5.getHeight() * 0.25f);
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			}
			symb = null;
			if (sign3.equals("0")) symb = jDixe[col].getString("symb1");
			if (sign3.equals("1")) symb = jDixe[col].getString("symb2");
			if (sign3.equals("2")) symb = jDixe[col].getString("symb3");
			if (sign3.equals("3")) symb = jDixe[col].getString("symb4");
			if (sign3.equals("4")) symb = jDixe[col].getString("symb5");
			if (sign3.equals("5")) symb = String.valueOf(iFigure[col]);
			if (Integer.parseInt(symb) < 100) {
				icon = BitmapFactory.decodeResource(getResources(),
						iSymboles[Integer.parseInt(symb) - 1]);
			} else {
				icon = hmFigures.get(String.valueOf(iFigure[col]));
			}
			if (Integer.parseInt(symb) < 10) {
				tMatrix = new Matrix();
				tMatrix.reset();
				Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
						iSymbolesUp[Integer.parseInt(symb) - 1]);
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.6f,
						resizedbitmap5.getHeight() * -0.13f);
				icon2 = Bitmap.createBitmap(icon1, 0, 0, icon1.getWidth(), icon1.getHeight(),
						tMatrix, true);
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.48f) / icon2.getWidth(),
						(resizedbitmap5.getHeight() * 0.48f) / icon2.getHeight());
				canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
			} else {
				tMatrix = new Matrix();
				tMatrix.reset();
				// This face draws the icon unwarped, squashed to 61% by 28% of the cube. Scale
				// comes before translate here, so the offset is not scaled.
				tMatrix.postScale((resizedbitmap5.getWidth() * 0.61f) / icon.getWidth(),
						(resizedbitmap5.getHeight() * 0.28f) / icon.getHeight());
				tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.21f,
						resizedbitmap5.getHeight() * 0.05f);
				canvas5.drawBitmap(icon, tMatrix, alphaPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap5;
	}

	/**
	 * Figure-only die. It always uses cube row 0 and puts the figure on the first face with the
	 * same warp as createDixe. It sets the view's size but not its position. If hmFigures has no
	 * entry for iFigure[col], the plain cube copy is returned.
	 */
	private Bitmap createFigureDixe(int col) {
		Bitmap resizedbitmap5 = null;
		try {
			resizedbitmap5 = mbCubes[0].copy(Bitmap.Config.ARGB_8888, true);
			ConstraintLayout.LayoutParams p =
					new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.045f * factor),
							(int) Math.floor(size * 1.045f * factor));
			curFigureDixe[col].setLayoutParams(p);
			Canvas canvas5 = new Canvas(resizedbitmap5);
			Bitmap icon = hmFigures.get(String.valueOf(iFigure[col]));
			Matrix tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap5.getWidth() * 0.4f) / icon.getWidth(),
					(resizedbitmap5.getHeight() * 0.4f) / icon.getHeight());
			Bitmap resizedIcon =
					Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), tMatrix,
							true);
			final float[] src =
					new float[]{0, 0, 0, resizedIcon.getHeight(), resizedIcon.getWidth(),
							resizedIcon.getHeight(), resizedIcon.getWidth(), 0};
			final float[] dst =
					new float[]{0, 0,                       // destination top left
							0, resizedIcon.getHeight(),                 // destination bottom left
							resizedIcon.getWidth(), resizedIcon.getHeight() * 0.45f,    // destination bottom right
							resizedIcon.getWidth(), resizedIcon.getHeight() * -0.65f};
			Bitmap icon2 = GameOnCardActivity.cornerPin(resizedIcon, src, dst);
			tMatrix = new Matrix();
			tMatrix.reset();

			tMatrix.postTranslate(resizedbitmap5.getWidth() * 0.58f,
					resizedbitmap5.getHeight() * 0.28f);
			canvas5.drawBitmap(icon2, tMatrix, alphaPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap5;
	}

	/**
	 * Blank die: a copy of mbCubes[row] with no symbols, sized and placed exactly as createDixe
	 * places curDixe.
	 */
	private Bitmap createEmptyDixe(int row, int col) {
		Bitmap resizedbitmap5 = null;
		try {
			resizedbitmap5 = mbCubes[row].copy(Bitmap.Config.ARGB_8888, true);
			if (row == 0) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.045f * factor),
								(int) Math.floor(size * 1.045f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0]);
				curEmptyDixe[col].setY(iPlace[col][1]);
			} else if (row == 1) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curEmptyDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			} else if (row == 2) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.007f * factor),
								(int) Math.floor(size * 1.007f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0] + size * 0.016f);
				curEmptyDixe[col].setY(iPlace[col][1] + size * 0.016f * factor);
			} else if (row == 3) {
				ConstraintLayout.LayoutParams p =
						new ConstraintLayout.LayoutParams((int) Math.floor(size * 1.0f * factor),
								(int) Math.floor(size * 1.0f * factor));
				curEmptyDixe[col].setLayoutParams(p);
				curEmptyDixe[col].setX(iPlace[col][0] + size * 0.014f);
				curEmptyDixe[col].setY(iPlace[col][1] + (size * 0.014f * factor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap5;
	}

	/**
	 * Composes card i on a copy of the fFigureZoom[i] image by snapshotting its views. The views
	 * must already be laid out. A zero width or height makes createBitmap throw, and the card
	 * comes back with only the layers drawn so far. An unreadable image file returns null.
	 */
	private Bitmap createCard(int i) {
		Bitmap resizedbitmap1 = null;
		try {
			Paint alphaPaint = new Paint();
			alphaPaint.setAlpha(0xff);
			Paint alphaPaintLabel = new Paint();
			// 0x9b is 155 of 255, about 61% opaque, so the card image shows through the effect
			// text.
			alphaPaintLabel.setAlpha(0x9b);
			resizedbitmap1 = BitmapFactory.decodeFile(fFigureZoom[i].toString())
					.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas1 = new Canvas(resizedbitmap1);
			Bitmap resizedbitmap2 = Bitmap.createBitmap(tvCardsEffect[i].getWidth(),
					tvCardsEffect[i].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(resizedbitmap2);
			tvCardsEffect[i].draw(canvas2);
			Matrix tMatrix = new Matrix();
			tMatrix.reset();
			// The effect text fills 94% by 65% of the card, starting 3% in and 15% down. It spans
			// 3% to 97% across and 15% to 80% down.
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.940f) / resizedbitmap2.getWidth(),
					(resizedbitmap1.getHeight() * 0.650f) / resizedbitmap2.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.030f,
					resizedbitmap1.getHeight() * 0.150f);
			canvas1.drawBitmap(resizedbitmap2, tMatrix, alphaPaintLabel);
			Bitmap resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][0].getWidth(),
					ivCardsSymbs[i][0].getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][0].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			// Each symbol slot is 14.72% by 12.73% of the card, on a row 82.4% down. On a 600 x
			// 900 card that is about 88 x 114 px at (19, 741).
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.0317f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][1].getWidth(),
					ivCardsSymbs[i][1].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][1].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.3277f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = BitmapFactory.decodeFile(fFigure[i].toString())
					.copy(Bitmap.Config.ARGB_8888, true);
			tMatrix = new Matrix();
			tMatrix.reset();
			// The figure goes in the gap after slot 0, slightly larger and higher than the symbol
			// slots.
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1636f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1800f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.1700f,
					resizedbitmap1.getHeight() * 0.7900f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][2].getWidth(),
					ivCardsSymbs[i][2].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][2].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.4936f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][3].getWidth(),
					ivCardsSymbs[i][3].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][3].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.6595f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsSymbs[i][4].getWidth(),
					ivCardsSymbs[i][4].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsSymbs[i][4].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.1472f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1273f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.8164f,
					resizedbitmap1.getHeight() * 0.8240f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
			resizedbitmap3 = Bitmap.createBitmap(ivCardsFamily[i].getWidth(),
					ivCardsFamily[i].getHeight(), Bitmap.Config.ARGB_8888);
			canvas3 = new Canvas(resizedbitmap3);
			ivCardsFamily[i].draw(canvas3);
			tMatrix = new Matrix();
			tMatrix.reset();
			// The family badge sits across the top of the card, 28% by 12% of it, 24.2% in and
			// 1.5% down.
			tMatrix.postScale((resizedbitmap1.getWidth() * 0.2800f) / resizedbitmap3.getWidth(),
					(resizedbitmap1.getHeight() * 0.1200f) / resizedbitmap3.getHeight());
			tMatrix.postTranslate(resizedbitmap1.getWidth() * 0.2420f,
					resizedbitmap1.getHeight() * 0.0150f);
			canvas1.drawBitmap(resizedbitmap3, tMatrix, alphaPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resizedbitmap1;
	}
}
