package kidl.player.is.views;

import android.content.Context;
import android.view.View;

import kidl.player.is.UI;

/**
 * Light grey band 12dp high across the full width, between feed posts.
 */
public class DividerView extends View {
    public DividerView(Context context) {
        super(context);
        setBackgroundColor(0xFFEEEEEE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), UI.dp(12));
    }
}
