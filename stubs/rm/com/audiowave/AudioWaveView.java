// Stand-in for the audiowave library's AudioWaveView, which is not available here.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of bars drawn from raw audio bytes that doubles as a seek bar over 0..100 percent.
 * It reads no XML attributes.
 */
public class AudioWaveView extends View {

    private final Paint playedPaint = new Paint();
    private final Paint restPaint = new Paint();
    private final float chunkWidth;
    private final float chunkSpacing;
    private final float minChunkHeight;
    private OnProgressListener listener;
    private byte[] rawData;
    /** One height per bar as a fraction 0..1 of the view's inner height. */
    private float[] chunks = new float[0];
    private float progress;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        chunkWidth = 3 * density;
        chunkSpacing = density;
        minChunkHeight = 2 * density;
        playedPaint.setColor(0xFF3F51B5);
        restPaint.setColor(0x663F51B5);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(progress, false);
        }
    }

    public void setRawData(byte[] data) {
        rawData = data;
        computeChunks();
        invalidate();
    }

    /** Averages byte magnitudes sampled over each bar's share of the data, scaled to the loudest bar. */
    private void computeChunks() {
        int count = (int) ((getWidth() - getPaddingLeft() - getPaddingRight() + chunkSpacing)
                / (chunkWidth + chunkSpacing));
        chunks = new float[Math.max(0, count)];
        if (rawData == null) {
            return;
        }
        float peak = 0;
        for (int i = 0; i < chunks.length; i++) {
            int start = (int) ((long) rawData.length * i / chunks.length);
            int end = (int) ((long) rawData.length * (i + 1) / chunks.length);
            int step = Math.max(1, (end - start) / 256);
            long sum = 0;
            int samples = 0;
            for (int j = start; j < end; j += step, samples++) {
                sum += Math.abs(rawData[j]);
            }
            chunks[i] = samples == 0 ? 0 : (float) sum / samples;
            peak = Math.max(peak, chunks[i]);
        }
        for (int i = 0; peak > 0 && i < chunks.length; i++) {
            chunks[i] /= peak;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeChunks();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centre = getPaddingTop() + height / 2;
        float playedX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * progress / 100;
        float x = getPaddingLeft();
        for (float chunk : chunks) {
            float half = Math.max(minChunkHeight, chunk * height) / 2;
            canvas.drawRect(x, centre - half, x + chunkWidth, centre + half, x < playedX ? playedPaint : restPaint);
            x += chunkWidth + chunkSpacing;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float p = Math.max(0, Math.min(100, (event.getX() - getPaddingLeft()) * 100 / width));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                progress = p;
                invalidate();
                if (listener != null) {
                    listener.onStartTracking(p);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                progress = p;
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(p, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                progress = p;
                invalidate();
                if (listener != null) {
                    listener.onStopTracking(p);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
