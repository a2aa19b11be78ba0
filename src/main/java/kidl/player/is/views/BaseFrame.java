package kidl.player.is.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * FrameLayout for rows built in code. It starts full width with a wrapped height; a subclass may
 * set other LayoutParams.
 */
public class BaseFrame extends FrameLayout {
    public BaseFrame(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
