package kidl.player.is.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout base for rows built in code.
 */
public class LinearBase extends LinearLayout {
    public LinearBase(Context context) {
        super(context);
    }
}
