// Stand-in for SpaceNavigation's SpaceNavigationView (outside library, served by no registry).
// Own code written from the app's callers: a 50 dp bottom bar of item icons, half left and half
// right of a round centre button. The first item starts selected and is tinted in the centre
// colour. Each item is a real child view, built when it is added.
package com.luseen.spacenavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SpaceNavigationView extends LinearLayout {
    private static final int INACTIVE_COLOR = 0xFF9E9E9E;

    private final ArrayList<SpaceItem> items = new ArrayList<>();
    private final ArrayList<ImageView> icons = new ArrayList<>();
    private final ArrayList<TextView> badges = new ArrayList<>();
    private final ImageView centre;
    private final GradientDrawable centreBackground = new GradientDrawable();
    private int centreColor = 0xFF607D8B;
    private int selected = 0;

    private SpaceOnClickListener clickListener;
    private SpaceOnLongClickListener longClickListener;

    public SpaceNavigationView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);

        centreBackground.setShape(GradientDrawable.OVAL);
        centreBackground.setColor(centreColor);
        centre = new ImageView(context);
        centre.setBackground(centreBackground);
        centre.setScaleType(ImageView.ScaleType.CENTER);
        centre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onCentreButtonClick();
                }
            }
        });
        centre.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onCentreButtonLongClick();
                }
                return true;
            }
        });
        LayoutParams params = new LayoutParams(dp(44), dp(44));
        params.setMargins(dp(8), dp(3), dp(8), dp(3));
        addView(centre, params);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The bar shows icons only in any case; an item's title is its content description.
     */
    public void showIconOnly() {
    }

    public void setCentreButtonColor(int color) {
        centreColor = color;
        centreBackground.setColor(color);
        tintIcons();
    }

    public void setCentreButtonIcon(int iconRes) {
        centre.setImageResource(iconRes);
    }

    public void changeCenterButtonIcon(int iconRes) {
        centre.setImageResource(iconRes);
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        clickListener = listener;
    }

    public void setSpaceOnLongClickListener(SpaceOnLongClickListener listener) {
        longClickListener = listener;
    }

    public void addSpaceItem(SpaceItem item) {
        final int index = items.size();
        items.add(item);

        FrameLayout cell = new FrameLayout(getContext());
        // The title is shown only as this cell's content description, whereas the library's bar
        // also draws it as a text label under the icon unless showIconOnly() is called.
        cell.setContentDescription(item.title);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = items.get(index).title;
                if (index == selected) {
                    if (clickListener != null) {
                        clickListener.onItemReselected(index, title);
                    }
                    return;
                }
                selected = index;
                tintIcons();
                if (clickListener != null) {
                    clickListener.onItemClick(index, title);
                }
            }
        });
        cell.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(index, items.get(index).title);
                }
                return true;
            }
        });

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.iconRes);
        cell.addView(icon, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        icons.add(icon);

        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setVisibility(GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.setMargins(dp(24), dp(6), 0, 0);
        cell.addView(badge, badgeParams);
        badges.add(badge);

        addView(cell, new LayoutParams(0, dp(50), 1f));
        // Half of the items stay left of the centre button.
        removeView(centre);
        addView(centre, items.size() / 2);
        tintIcons();
    }

    private void tintIcons() {
        for (int i = 0; i < icons.size(); i++) {
            icons.get(i).setColorFilter(i == selected ? centreColor : INACTIVE_COLOR);
        }
    }

    public void showBadgeAtIndex(int index, int count, int color) {
        TextView badge = badges.get(index);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(color);
        badge.setBackground(background);
        badge.setText(String.valueOf(count));
        badge.setVisibility(VISIBLE);
    }

    public void hideBudgeAtIndex(int index) {
        badges.get(index).setVisibility(GONE);
    }
}
