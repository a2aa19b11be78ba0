/*
 * Builds the header of a post: a divider strip on top, then a row with an avatar and a column
 * holding the owner's name over a grey date, then an empty vertical body container below. All
 * parts are built in the constructor and exposed as public fields. Callers set the avatar and
 * texts and add their own views to body.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kidl.player.is.UI;

public class PostHeaderView extends BaseFrame {
    public AvatarView avatarView;

    public LinearLayout ownerBlock;
    public SimpleTextView ownerName;
    public SimpleTextView dateText;
    public LinearLayout body;

    public PostHeaderView(Context context) {
        super(context);

        {
            View divider = new DividerView(getContext());
            // The divider fills the full width and is UI.dp(12) high.
            addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(12)));
        }

        {
            ownerBlock = new LinearLayout(getContext());
            ownerBlock.setOrientation(LinearLayout.HORIZONTAL);
            // The owner row pads its content UI.dp(10) from the left and UI.dp(14) from the top.
            // It gets no right or bottom padding.
            ownerBlock.setPadding(UI.dp(10), UI.dp(14), 0, 0);
            // The owner row is UI.dp(68) high, the same height as the row in OwnerView.
            addView(ownerBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(68)));

            {
                avatarView = new AvatarView(getContext());
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(50), UI.dp(50));
                // The avatar is UI.dp(50) square and is nudged down UI.dp(4) inside the row's top
                // padding.
                lp.setMargins(0, UI.dp(4), 0, 0);
                ownerBlock.addView(avatarView, lp);
            }
            {
                LinearLayout ownerInfoContainer = new LinearLayout(getContext());
                ownerInfoContainer.setOrientation(LinearLayout.VERTICAL);
                // This padding offsets the name and date UI.dp(10) to the right of the avatar and
                // UI.dp(10) down from the top.
                ownerInfoContainer.setPadding(UI.dp(10), UI.dp(10), 0, 0);
                {
                    ownerName = new SimpleTextView(getContext());
                    ownerName.setTextSize(16);
                    ownerName.setTextColor(Color.BLACK);
                    ownerInfoContainer.addView(ownerName);
                }

                {
                    dateText = new SimpleTextView(getContext());
                    dateText.setTextColor(Color.GRAY);
                    dateText.setTextSize(14);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A UI.dp(2) top margin separates the date from the name above it.
                    lp.setMargins(0, UI.dp(2), 0, 0);
                    ownerInfoContainer.addView(dateText, lp);
                }
                // The text column is UI.dp(50) high, the same as the avatar, so the two line up
                // within the row.
                ownerBlock.addView(ownerInfoContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50)));
            }
        }
        {
            body = new LinearLayout(getContext());
            body.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin of UI.dp(80) is the divider's UI.dp(12) plus the owner row's
            // UI.dp(68). This places the body directly under the header.
            lp.setMargins(0, UI.dp(80), 0, 0);
            addView(body, lp);
        }
    }
}
