package games.dixes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that can be given an aspect ratio; onMeasure then fits that ratio inside the offered
 * space and shrinks the result to 80%.
 */
public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that is,
     * calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(final int width, final int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // the fitted size is shrunk to 80% in both directions
            final double PERCENT_LONGUEUR = 0.8;
            final double PERCENT_HAUTEUR = 0.8;
            int rslWidth = width;
            int rslHeight = height;
            // Integer math compares against the width the ratio needs at full height. Example:
            // 1080x1920 offered with a 3:4 ratio needs 1440 wide, so width limits and the result
            // is 864x1152.
            if (width < height * mRatioWidth / mRatioHeight) {
                rslWidth = (int) Math.floor((double)width * PERCENT_LONGUEUR);
                rslHeight = (int) Math.floor((double)(width * mRatioHeight / mRatioWidth) * PERCENT_HAUTEUR);
            } else {
                rslWidth = (int) Math.floor((double)(height * mRatioWidth / mRatioHeight) * PERCENT_LONGUEUR);
                rslHeight = (int) Math.floor((double)height * PERCENT_HAUTEUR);
            }
            setMeasuredDimension(rslWidth, rslHeight);
        }
    }

}
