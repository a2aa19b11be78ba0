/*
 * A View that draws a progress ring. Each setter stores its value and redraws; setProgress keeps a
 * float percent, either set at once or animated over 300 ms, and onDraw turns it into a sweep
 * angle and optional text. setAudioId and isAudio let callers check which item the bar is bound to
 * before updating it.
 */
package kidl.player.is.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Round download progress: an arc from the top, clockwise, for 0..100 percent, with "NN%" in the
 * middle when progress text is on. It remembers which audio item it is bound to.
 */
public class CircularProgressBar extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean showText = false;
    private float progress = 0;
    private ValueAnimator animator;
    private String audioId;

    public CircularProgressBar(Context context) {
        super(context);
        arcPaint.setStyle(Paint.Style.STROKE);
        // 2 pixels until setProgressWidth changes it.
        arcPaint.setStrokeWidth(2);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void showProgressText(boolean show) {
        showText = show;
        invalidate();
    }

    public void setProgressWidth(int px) {
        arcPaint.setStrokeWidth(px);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    /**
     * With animate, the arc moves from its current value to percent; otherwise it jumps there.
     */
    public void setProgress(int percent, boolean animate) {
        // Cancelling first stops an older animation from overwriting the new value.
        if (animator != null) animator.cancel();
        if (!animate) {
            progress = percent;
            invalidate();
            return;
        }
        // Starts from the current value, which may be mid-animation, so going to 40 and then
        // quickly to 80 continues from wherever the first animation had reached.
        animator = ValueAnimator.ofFloat(progress, percent);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setAudioId(String itemId) {
        audioId = itemId;
    }

    public boolean isAudio(String itemId) {
        // A null id never matches, even when no id is bound.
        return itemId != null && itemId.equals(audioId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        // 80% of the smaller padded side minus the stroke, so the line stays inside: a 100x100
        // view with no padding and a 4px stroke gives a 76px circle.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) * 0.8f - stroke;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        // -90 starts at twelve o'clock; 25 percent sweeps 360 * 25 / 100 = 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, arcPaint);
        if (showText) {
            textPaint.setTextSize(size * 0.3f);
            // The baseline moves down by half of ascent plus descent to centre the text
            // vertically; progress 42.6 shows "43%".
            canvas.drawText(Math.round(progress) + "%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
