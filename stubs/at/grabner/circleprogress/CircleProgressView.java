// Stand-in for at.grabner.circleprogress.CircleProgressView, which no registry here serves: only the members the app calls.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring whose arc is value percent of the circle, with the value written in its middle. In seek
 * mode a touch sets the value from the angle of the touch.
 */
public class CircleProgressView extends View {

    private float mValue;
    private boolean mSeekModeEnabled;
    private ValueAnimator mAnimator;
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircle = new RectF();

    /**
     * The attributes go only to View, so XML settings such as colours are ignored in this stub,
     * while the library's view reads its own attributes from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        mTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        // The range here is fixed at 0 to 100, whereas the library's view lets its maximum value
        // be set.
        mValue = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    public boolean isSeekModeEnabled() {
        return mSeekModeEnabled;
    }

    public void setSeekModeEnabled(boolean seekModeEnabled) {
        mSeekModeEnabled = seekModeEnabled;
    }

    /** Moves the ring from its current value to the new one. */
    public void setValueAnimated(float value) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.setDuration(600);
        mAnimator.addUpdateListener(a -> setValue((Float) a.getAnimatedValue()));
        mAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSeekModeEnabled) return super.onTouchEvent(event);
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        setValue((float) (((angle + 450) % 360) / 3.6));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);
        mTextPaint.setTextSize(size / 4f);
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        mCircle.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(mCircle, 0, 360, false, mRimPaint);
        canvas.drawArc(mCircle, -90, mValue * 3.6f, false, mBarPaint);
        canvas.drawText(Math.round(mValue) + "%", getWidth() / 2f,
                getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
    }
}
