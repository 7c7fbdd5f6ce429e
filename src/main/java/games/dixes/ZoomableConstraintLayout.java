package games.dixes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public class ZoomableConstraintLayout extends ConstraintLayout
{
    float mScaleFactor   = 1.0f;
    float mScrollX   = 0f;
    float mScrollY   = 0f;
    Matrix drawMatrix = new Matrix();
    float lastFocusX  = 0f;
    float lastFocusY  = 0f;

    public ZoomableConstraintLayout(Context context)
    {
        super(context);
    }

    public ZoomableConstraintLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ZoomableConstraintLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Use the modified canvas.matrix for drawing
        canvas.setMatrix(drawMatrix);
        super.dispatchDraw(canvas);
    }

    /**
     * Handle the calculations related to the scale-factor
     */
    public void scale(float scaleFactor, float focusX, float focusY) {
        // Don't let the object get too small or too large.
        float newScaleFactor = Math.max(0.75f, Math.min(mScaleFactor * scaleFactor, 2.5f));
        // Relative factor needed to reach the clamped scale
        float relativeScale = newScaleFactor / mScaleFactor;
        // Update the scaleFactor
        mScaleFactor *= relativeScale;
        // Created a 3x3 identity matrix
        Matrix matrix = new Matrix();
        // Apply the relative scaling around the focus point
        matrix.postTranslate(-focusX, -focusY);
        // Moving the focus to the origin, scaling, then moving it back keeps the focus point fixed
        // on screen.
        matrix.postScale(relativeScale, relativeScale);
        matrix.postTranslate(focusX, focusY);
        // Concat the matrix
        this.drawMatrix.postConcat(matrix);
        // Update last focus positions
        this.lastFocusX = focusX;
        this.lastFocusY = focusY;
        // Invalidate to allow dispatchDraw to draw using our matrix
        this.invalidate();
    }

    /**
     * Handle the calculations related to moving the drawing
     */
    public void scroll(float scrollX, float scrollY) {
        // Apply a translation to make the canvas move
        this.drawMatrix.postTranslate(-scrollX, -scrollY);
        // Invalidate to allow dispatchDraw to draw using our matrix
        this.invalidate();
    }

    /**
     * Apply a default scale factor without having to perform the movements
     * calculations.
     */
    public void restore() {
        // Only the tracked factor returns to 1. drawMatrix keeps its current transform, so the
        // picture stays as drawn and later clamps are counted from 1.
        mScaleFactor     = 1;
        this.invalidate();
    }
}
