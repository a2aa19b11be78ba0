/*
 * Builds a fixed top bar as a vertical stack: an optional strip in the toolbar color filling the
 * status bar area, a white-titled Toolbar 56dp tall, and a 3px shadow below. Every constructor
 * runs init, which adds these children and sums their heights into marginTop so callers can push
 * content below the bar. The other methods forward menu, navigation, title and subtitle calls
 * straight to the inner Toolbar.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kidl.player.is.R;
import kidl.player.is.UI;

public class ActionBar extends LinearLayout {
    /**
     * Total pixel height of the status strip plus the toolbar, not counting the shadow; for
     * example a 63px status bar and UI.dp(56) of 147 give 210.
     */
    public int marginTop = 0;
    private Toolbar toolbar;
    public ActionBar(Context context) {
        super(context);
        init();
    }
    public ActionBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Clears children first so init always starts from an empty bar.
        removeAllViews();
        setOrientation(VERTICAL);

        if(UI.statusBarHeight > 0){
            marginTop += UI.statusBarHeight;
            View status_line = new View(getContext());
            status_line.setBackgroundResource(R.color.colorPrimary);
            addView(status_line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.statusBarHeight));
        }
        toolbar = new Toolbar(getContext());

        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundResource(R.color.colorPrimary);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(56)));
        marginTop += UI.dp(56);

        View shadow = new View(getContext());
        shadow.setBackgroundResource(R.drawable.header_shadow);
        // Given as FrameLayout params; LinearLayout converts them, keeping the full width and the
        // 3px height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3);
        addView(shadow, layoutParams);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void inflateMenu(int id){
        // Any failure while inflating, such as an unknown menu id, is swallowed and leaves the
        // menu as it was.
        try{
            toolbar.inflateMenu(id);
        }catch (Throwable ignored){}
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener menuItemClickListener){
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
    }

    public Menu getMenu(){
        return toolbar.getMenu();
    }

    public void setNavigationIcon(int id){
        toolbar.setNavigationIcon(id);
    }
    public void setNavigationIcon(Drawable icon){
        toolbar.setNavigationIcon(icon);
    }

    public void setNavigationOnClickListener(OnClickListener listener){
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setTitle(CharSequence title){
        toolbar.setTitle(title);
    }
    public void setSubTitle(String subtitle){
        toolbar.setSubtitle(subtitle);
    }
}
