/*
 * Shows a fixed five-row settings list in a RecyclerView, with all views built in code and no
 * layout files. getItemViewType decides the row kind by position: rows 0–2 are two-line text rows
 * and rows 3–4 are toggle rows. onCreateViewHolder builds the matching view tree, and the holder
 * constructors then find their child views by index, so the order in which children are added is
 * part of the contract. onBindViewHolder fills in the texts and connects the two switches to
 * AppSettings.
 */
package kidl.player.is.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import kidl.player.is.AppSettings;
import kidl.player.is.UI;
import kidl.player.is.api.VKApi;
import kidl.player.is.views.SimpleTextView;

public class SettingsAdapter extends RecyclerView.Adapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // viewType 1 only comes from getItemViewType for positions 3 and 4; every other value
        // builds the two-line text row in the else branch.
        if (viewType == 1) {
            FrameLayout item = new FrameLayout(viewGroup.getContext());
            item.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(50)));

            SwitchCompat switchCompat = new SwitchCompat(viewGroup.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(100), UI.dp(50));
            lp.gravity = Gravity.RIGHT;
            lp.setMargins(0, 0, UI.dp(4), 0);
            // The switch is added before the title, so it becomes child 0 and the title child 1;
            // SwitchHolder reads the two views by exactly these indexes.
            item.addView(switchCompat, lp);

            SimpleTextView title = new SimpleTextView(viewGroup.getContext());
            title.setTextColor(Color.BLACK);
            title.setTextSize(15);
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            lp.setMargins(UI.dp(8), UI.dp(14), 0, 0);
            item.addView(title, lp);

            viewHolder = new SwitchHolder(item);
        } else {
            LinearLayout item = new LinearLayout(viewGroup.getContext());
            item.setPadding(UI.dp(8), UI.dp(8), UI.dp(8), UI.dp(6));
            item.setOrientation(LinearLayout.VERTICAL);
            // The text row has a fixed 56dp height, with 8dp padding at the sides and top and 6dp
            // at the bottom.
            item.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(56)));

            TextView title = new TextView(viewGroup.getContext());
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // The title is added first (child 0) and info second (child 1); Holder looks them up
            // in this order.
            item.addView(title);

            TextView info = new TextView(viewGroup.getContext());
            info.setTextColor(Color.GRAY);
            info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            info.setPadding(0, UI.dp(2), 0, 0);
            item.addView(info);
            viewHolder = new Holder(item);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderView, int position) {
        // The try covers the casts and all the AppSettings and VKApi lookups; any Throwable is
        // swallowed, so the row keeps whatever its recycled views showed before.
        try {
            Holder holder = null;
            SwitchHolder switchHolder = null;
            // Only one of the two locals becomes non-null, and each case uses the one that
            // getItemViewType implies: positions 0–2 get Holder and positions 3–4 get
            // SwitchHolder.
            if (holderView instanceof Holder)
                holder = (Holder) holderView;
            if (holderView instanceof SwitchHolder)
                switchHolder = (SwitchHolder) holderView;
            switch (position) {
                case 0:
                    holder.title.setText("Папка загрузки");
                    String path = AppSettings.instance().folder();
                    // If no download folder is available, a bold notice is shown in place of the
                    // path.
                    if (path == null) holder.info.setText(Html.fromHtml("<b>Нет доступа</b>"));
                    else holder.info.setText(String.valueOf(path));
                    break;
                case 1:
                    holder.title.setText("Выйти с аккаунта");
                    // When VKApi has an owner record for the current userId, that owner's name is
                    // shown under the title; otherwise a fixed note is shown.
                    if (VKApi.instance().isOwner(VKApi.instance().userId))
                        holder.info.setText(VKApi.instance().getOwner(VKApi.instance().userId).name);
                    else
                        holder.info.setText("Вся ваша музыка сохранится");
                    break;
                case 2:
                    holder.title.setText("Поставить оценку");
                    holder.info.setText("Спасибо за хорошую оценку! :)");
                    break;
                case 3:
                    switchHolder.title.setText("Показывать размер и битрейд");
                    // Checked state is read from AppSettings on every bind. Changes go through
                    // setShowSize, not through the showSize field directly. The listener of an
                    // earlier bind is dropped first, so setChecked cannot write the other setting.
                    switchHolder.switchCompat.setOnCheckedChangeListener(null);
                    switchHolder.switchCompat.setChecked(AppSettings.instance().showSize);
                    switchHolder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            AppSettings.instance().setShowSize(isChecked);
                        }
                    });
                    break;
                case 4:
                    switchHolder.title.setText("Закрытие свайпом");
                    // Same pattern as row 3, applied to the swipeBack setting: clear the listener,
                    // set the state, then attach the setter.
                    switchHolder.switchCompat.setOnCheckedChangeListener(null);
                    switchHolder.switchCompat.setChecked(AppSettings.instance().swipeBack);
                    switchHolder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            AppSettings.instance().setSwipeBack(isChecked);
                        }
                    });
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 3 and anything after it get type 1 (switch row), and positions 0–2 get type 0;
        // for example, position 4 gives 1.
        return position >= 3 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // The count is fixed and must match the cases 0–4 in onBindViewHolder; a larger count
        // would bind rows that no case fills.
        return 5;
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView title;
        TextView info;

        public Holder(View view) {
            super(view);
            // The cast only succeeds for the LinearLayout built in the else branch of
            // onCreateViewHolder.
            LinearLayout item = (LinearLayout) itemView;
            title = (TextView) item.getChildAt(0);
            info = (TextView) item.getChildAt(1);
        }
    }

    class SwitchHolder extends RecyclerView.ViewHolder {
        SimpleTextView title;
        SwitchCompat switchCompat;

        public SwitchHolder(View view) {
            super(view);
            FrameLayout item = (FrameLayout) itemView;
            // Index 1 is the title and index 0 is the switch, matching the order in which
            // onCreateViewHolder added them.
            title = (SimpleTextView) item.getChildAt(1);
            switchCompat = (SwitchCompat) item.getChildAt(0);
        }
    }
}
