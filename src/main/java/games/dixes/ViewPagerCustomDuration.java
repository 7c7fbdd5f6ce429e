package games.dixes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose page changes scroll slower: the scroll duration ViewPager picks is multiplied by
 * scrollFactor. ViewPager keeps its Scroller in a private field, so it is replaced by reflection.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private double scrollFactor = 3;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            scroller.set(this, new ScrollerCustomDuration(context, (Interpolator) interpolator.get(null)));
        } catch (Exception e) {
            // The pager then keeps its own Scroller and its usual duration.
            e.printStackTrace();
        }
    }

    private class ScrollerCustomDuration extends Scroller {

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
