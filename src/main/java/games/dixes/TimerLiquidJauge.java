package games.dixes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

/**
 * On'Card time gauge: liquid poured from the bottom up over the game time. The level is the share
 * of the game time gone since startPour plus DataHolder.oncard_liquid_modif, which the game lowers
 * for pauses and time given back. When the level reaches the top the listener's onPourFinish runs
 * once. The liquid fills the left half of the view, the width of the gauge frame drawn over it.
 */
public class TimerLiquidJauge extends View {

    /**
     * Game time in ms, the same as GameOnCardActivity's lTotalTime (10 min).
     */
    private long lDuration = 10 * 60 * 1000;
    private long lStart = -1;
    float mProgress = 0f;
    private boolean bAutoPlay, bFillAfter;
    private PourFinishListener pourFinishListener;
    private Handler handler = new Handler();
    private Paint pLiquid = new Paint();

    public interface PourFinishListener {
        void onPourFinish();

        void onProgressUpdate(float mProgress);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            mProgress = (SystemClock.uptimeMillis() - lStart) / (float) lDuration + DataHolder.oncard_liquid_modif;
            mProgress = Math.max(0f, Math.min(1f, mProgress));
            if (pourFinishListener != null) {
                pourFinishListener.onProgressUpdate(mProgress);
            }
            if (mProgress >= 1f) {
                Log.d("TimerLiquidJauge", "pour finished");
                lStart = -1;
                // Without fill after, the gauge is emptied once the pour is over.
                if (!bFillAfter) {
                    mProgress = 0f;
                }
                invalidate();
                if (pourFinishListener != null) {
                    pourFinishListener.onPourFinish();
                }
            } else {
                invalidate();
                handler.postDelayed(this, 500);
            }
        }
    };

    public TimerLiquidJauge(Context context) {
        super(context);
        pLiquid.setColor(Color.parseColor("#70c9cb"));
    }

    public void setPourFinishListener(PourFinishListener pourFinishListener) {
        this.pourFinishListener = pourFinishListener;
    }

    /**
     * With auto play the pour starts by itself as soon as the gauge is on screen.
     */
    public void setAutoPlay(boolean bAutoPlay) {
        this.bAutoPlay = bAutoPlay;
    }

    /**
     * With fill after the gauge stays full when the pour is over; otherwise it is emptied.
     */
    public void setFillAfter(boolean bFillAfter) {
        this.bFillAfter = bFillAfter;
    }

    /**
     * Starts the pour from an empty gauge; a pour under way starts over.
     */
    public void startPour() {
        Log.d("TimerLiquidJauge", "startPour");
        handler.removeCallbacks(tick);
        lStart = SystemClock.uptimeMillis();
        mProgress = 0f;
        handler.post(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (bAutoPlay && lStart == -1) {
            startPour();
        } else if (lStart != -1) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, getHeight() * (1 - mProgress), getWidth() / 2f, getHeight(), pLiquid);
    }
}
