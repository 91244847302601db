// Stand-in for the discrete-seekbar library's DiscreteSeekBar, which is not available here.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar over min..max that shows the formatted value above the thumb while dragged.
 */
public class DiscreteSeekBar extends View {

    public interface NumericTransformer {
        int transform(int value);
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int min = 0;
    private int max = 100;
    /**
     * Kept within min..max when set, as the library does; getProgress() bounds it again after a
     * later setMin/setMax.
     */
    private int progress;
    private boolean tracking;
    private String indicatorFormatter = "%d";
    private NumericTransformer transformer;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(0xFF009688);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setTextSize(12 * density);
        progressPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIndicatorFormatter(String formatter) {
        indicatorFormatter = formatter;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        min = Math.min(min, max);
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        max = Math.max(min, max);
        invalidate();
    }

    public int getProgress() {
        return Math.max(min, Math.min(max, progress));
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    private void update(int value, boolean fromUser) {
        int old = getProgress();
        progress = Math.max(min, Math.min(max, value));
        invalidate();
        if (listener != null && getProgress() != old) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + 8 * density;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 8 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = max == min ? left : left + (right - left) * (getProgress() - min) / (max - min);
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, progressPaint);
        canvas.drawCircle(x, y, (tracking ? 8 : 6) * density, progressPaint);
        if (tracking) {
            int shown = transformer == null ? getProgress() : transformer.transform(getProgress());
            canvas.drawText(String.format(indicatorFormatter, shown), x, y - 12 * density, progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fraction = (event.getX() - trackLeft()) / (trackRight() - trackLeft());
        int value = min + Math.round(Math.max(0, Math.min(1, fraction)) * (max - min));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                tracking = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                update(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                update(value, true);
                tracking = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
