/*
 * A fixed-height row that shows an avatar on the left and a black, centred owner name beside it.
 * Callers fill in both through the public fields.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import kidl.player.is.UI;

public class OwnerView extends BaseFrame {
    public AvatarView avatarView;
    public TextView ownerName;

    public OwnerView(Context context) {
        super(context);
        // The row is UI.dp(68) high with UI.dp(6) padding on every side. That leaves UI.dp(56)
        // inside, which fits the avatar's UI.dp(4) top margin plus its UI.dp(50) height.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(68)));

        setPadding(UI.dp(6), UI.dp(6), UI.dp(6), UI.dp(6));

        {
            avatarView = new AvatarView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(50), UI.dp(50));
            lp.setMargins(0, UI.dp(4), 0, 0);
            addView(avatarView, lp);
        }
        {
            ownerName = new TextView(getContext());
            ownerName.setTextColor(Color.BLACK);
            ownerName.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The left margin of UI.dp(68) clears the UI.dp(50) avatar, leaving a UI.dp(18) gap.
            // The name's MATCH_PARENT height combined with CENTER gravity centres the text
            // vertically against the avatar.
            lp.setMargins(UI.dp(68), 0, 0, 0);
            addView(ownerName, lp);
        }
    }
}
