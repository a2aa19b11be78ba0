/*
 * A SeekBar that styles itself from app drawables in every constructor, so a bar created in code
 * and one inflated from XML look the same.
 */
package kidl.player.is.views;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import kidl.player.is.R;
import kidl.player.is.UI;

public class SeekBarView extends SeekBar {

    private void init() {
        // init runs after super in each constructor, so these settings replace whatever the
        // inherited constructor or XML attributes applied.
        setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_player));
        setFocusable(false);
        setFocusableInTouchMode(false);
        setThumb(ContextCompat.getDrawable(getContext(), R.drawable.ic_music_progress_thumb_24dp));
        // The horizontal padding of UI.dp(20) on each side leaves room around the track ends;
        // vertical padding is set to zero.
        setPadding(UI.dp(20), 0, UI.dp(20), 0);
        // setSplitTrack exists only from Lollipop onward, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSplitTrack(false);
        }
    }

    public SeekBarView(Context context) {
        super(context);
        init();
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha to this view without an offscreen buffer.
        return false;
    }
}
