/*
 * One 50dp list row showing an album name with a tinted forward icon at its right edge, on a
 * selector background so it highlights when pressed; setAlbum only swaps the title text.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kidl.player.is.Application;
import kidl.player.is.R;
import kidl.player.is.UI;

public class AlbumItemView extends LinearBase {
    private SimpleTextView title;
    private ImageView goIcon;
    /**
     * One Drawable shared by every row, so the color filter set once in the static block applies
     * to all of them; Application.context must be set before this class loads.
     */
    private static final Drawable rightIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_go);
    static{
        rightIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }

    public AlbumItemView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50)));
        setOrientation(HORIZONTAL);
        setPadding(UI.dp(10), UI.dp(6), UI.dp(6), UI.dp(6));

        title = new SimpleTextView(getContext());
        title.setTextSize(15);
        title.setTextColor(Color.BLACK);

        // Weight 1 lets the title take all width left over after the fixed 44dp icon.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        layoutParams.setMargins(0, UI.dp(10), 0, 0);
        addView(title, layoutParams);

        goIcon = new ImageView(getContext());
        goIcon.setImageDrawable(rightIcon);
        goIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        addView(goIcon, new LayoutParams(UI.dp(44), UI.dp(38)));

        setBackgroundResource(R.drawable.list_selector);

    }

    public void setAlbum(String s){
        this.title.setText(s);
    }

}
