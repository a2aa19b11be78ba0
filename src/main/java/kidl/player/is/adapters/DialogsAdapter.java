/*
 * Feeds a RecyclerView with one row per chat dialog, showing an avatar, the dialog title and a
 * preview of the last message. addItems fills or replaces the list, and a parallel id list filters
 * out repeated dialogs. onBindViewHolder builds the preview as HTML whose color and bold depend on
 * the message fields.
 */
package kidl.player.is.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import kidl.player.is.R;
import kidl.player.is.api.chat_model.ChatDialog;
import kidl.player.is.api.chat_model.ChatMessage;
import kidl.player.is.views.AvatarView;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.Holder> {

    class Holder extends RecyclerView.ViewHolder {
        TextView title;
        TextView msg;
        AvatarView avatar;
        public Holder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatar);

            title = (TextView) itemView.findViewById(R.id.title);
            msg = (TextView) itemView.findViewById(R.id.msg);
        }
    }

    /**
     * items and ids are kept in step by addItems; ids exists only for the duplicate check, so
     * adding to items directly lets a later addItems add that dialog again.
     */
    public ArrayList<ChatDialog> items= new ArrayList<ChatDialog>();
    private ArrayList<Integer> ids = new ArrayList<>();

    @Override
    public DialogsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item, parent, false)
        );
    }


    @Override
    public void onBindViewHolder(DialogsAdapter.Holder holder, int position) {
        ChatDialog item = items.get(position);
        holder.avatar.setPhoto(item.title, item.photo);
        holder.title.setText(item.title);

        ChatMessage lastMessage = item.message;

        // A photo message with no text gets a fixed caption written into the message object
        // itself, so the model keeps that text after binding.
        if(lastMessage.isPhoto && TextUtils.isEmpty(lastMessage.message)){
            lastMessage.message = "Фотография";
        }


        // Sender id 2 shows only the message text in the first color; any other sender gets a
        // prefix in the second color followed by a colon, which is a fixed caption when out is
        // true and the sender name otherwise. A nonzero snap makes the colored part bold.
        if (lastMessage.from.id == 2) {
            if(lastMessage.snap == 0)
                holder.msg.setText(Html.fromHtml("<font color=\"#9E9E9E\">" + lastMessage.message + "</font>"));
            else
                holder.msg.setText(Html.fromHtml("<font color=\"#9E9E9E\"><b>" + lastMessage.message + "</b></font>"));
        } else {
            if(lastMessage.snap == 0)
                holder.msg.setText(Html.fromHtml("<font color=\"#395F86\">" + (lastMessage.out ? "Вы" : lastMessage.from.name) + "</font>: " + lastMessage.message));
            else
                holder.msg.setText(Html.fromHtml("<font color=\"#395F86\"><b>" + (lastMessage.out ? "Вы" : lastMessage.from.name) + "</b></font>: " + lastMessage.message));

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * With update set, all held dialogs are dropped first; otherwise new ones are appended. A
     * dialog whose id is already held is skipped, so duplicates inside newItems keep their first
     * occurrence.
     */
    public void addItems(ArrayList<ChatDialog> newItems, boolean update ){
        if(update){
            items = new ArrayList<>();
            ids = new ArrayList<>();
        }

        for(ChatDialog dialog: newItems){
            // indexOf is a linear scan, so adding n dialogs to m held ones takes about n times m
            // comparisons.
            if(ids.indexOf(dialog.id) != -1)
                continue;

            items.add(dialog);
            ids.add(dialog.id);
        }

        // A full refresh is used because update may have replaced every row.
        notifyDataSetChanged();

    }

}
