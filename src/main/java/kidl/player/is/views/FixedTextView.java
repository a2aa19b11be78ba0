/*
 * A TextView that, when its text wraps to several lines, narrows its measured width to the widest
 * line plus padding instead of the width the parent offered, and reports a suggested minimum
 * height of 1.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import kidl.player.is.UI;

public class FixedTextView extends TextView {
    public FixedTextView(Context context) {
        super(context);
    }

    public FixedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the minimum taken from minHeight and the background with 1px.
     */
    @Override
    public int getSuggestedMinimumHeight() {
        return 1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Any failure, such as getLayout returning null, keeps the size super.onMeasure chose.
        try {
            Layout layout = getLayout();
            // Shrink the measured width of multi-line text to its widest line
            if(layout.getLineCount() > 1) {
                CharSequence text = getText();
                int width = 0;
                CharSequence line;
                // Each line's text is cut from its start to end offset in the layout and measured
                // with the layout's paint.
                for (int i = 0; i < layout.getLineCount(); i++) {
                    line = text.subSequence(layout.getLineStart(i), layout.getLineEnd(i));
                    int add = 0;
                    if (line instanceof Spanned) {
                    }
                    float lineWidth = layout.getPaint().measureText(line, 0, line.length()) + UI.scale(20) * add;
                    width = Math.max(width, Math.round(lineWidth));
                }
                // Height stays as measured; for example lines of 180px and 120px with 10px padding
                // on each side give a width of 200.
                setMeasuredDimension(getPaddingLeft() + width + getPaddingRight(), getMeasuredHeight());
            }
        } catch (Throwable e){

        }
    }
}
