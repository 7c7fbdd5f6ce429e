package games.dixes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Round countdown: the seconds left in the middle of an arc that shrinks from a full circle to
 * nothing. The screens using it run their own timers for what happens at the end; this view only
 * shows the time.
 */
public class CountDownTimerView extends View {

    private CountDownTimer cT;
    /**
     * Length of the countdown and time still left, in ms.
     */
    long lTotal = 0;
    long lLeft = 0;
    private Paint pArc, pText;
    private RectF rArc = new RectF();

    public CountDownTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pArc = new Paint(Paint.ANTI_ALIAS_FLAG);
        pArc.setStyle(Paint.Style.STROKE);
        pArc.setColor(Color.WHITE);
        pText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pText.setColor(Color.WHITE);
        pText.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Starts counting down from seconds; a countdown still running is dropped.
     */
    public void start(int seconds) {
        Log.d("CountDownTimerView", "start : " + seconds);
        if (cT != null) {
            cT.cancel();
        }
        lTotal = seconds * 1000L;
        lLeft = lTotal;
        invalidate();
        cT = new CountDownTimer(lTotal, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                lLeft = millisUntilFinished;
                invalidate();
            }

            @Override
            public void onFinish() {
                lLeft = 0;
                invalidate();
            }
        };
        cT.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (cT != null) {
            cT.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lTotal == 0) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        pArc.setStrokeWidth(stroke);
        rArc.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
                (getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
        // From the top, clockwise, the share of the time still left.
        canvas.drawArc(rArc, -90, 360f * lLeft / lTotal, false, pArc);
        pText.setTextSize(size / 3);
        // Rounded up, so the view shows 60 at the start and 1 during the last second.
        canvas.drawText(String.valueOf((lLeft + 999) / 1000), getWidth() / 2f, getHeight() / 2f + size / 9, pText);
    }
}
