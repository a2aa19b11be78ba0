/*
 * Shows chat messages in a RecyclerView with three row kinds: a centered notice for deleted
 * messages (snap 2), outgoing bubbles and incoming bubbles. items holds messages in display order
 * and ids holds their ids only to reject duplicates in addItems. Binding compares each message
 * with the one before it so that a run from the same from_id is grouped: later outgoing bubbles
 * lose their tail, later incoming ones lose avatar and name. Every bind clears and rebuilds the
 * bubble's children, since holders are recycled between messages.
 */
package kidl.player.is.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kidl.player.is.Helper;
import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.api.chat_model.ChatMessage;
import kidl.player.is.views.AvatarView;
import kidl.player.is.views.ChatPhoto;
import kidl.player.is.views.FixedTextView;

public class MessagesAdapter extends RecyclerView.Adapter {

    /**
     * Display order: setItems fills it in reverse of its input, addItems appends.
     */
    public ArrayList<ChatMessage> items;
    private int id;
    /**
     * Ids seen so far, for membership checks only; after setItems their order is the reverse of
     * items.
     */
    private ArrayList<Integer> ids;

    public void clear() {
        items = new ArrayList<>();
        ids = new ArrayList<>();
        notifyDataSetChanged();
    }

    public MessagesAdapter(int id) {
        this.id = id;
        ids = new ArrayList<>();
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1) {
            return new HolderOut(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_out,parent,false));
        } else if(viewType == 2) {
            // Deleted-message notice row built in code: a centered TextView with 18dp side
            // padding, 50dp high across the full width.
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(UI.dp(18), 0, UI.dp(18), 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.FILL_PARENT,
                    UI.dp(50)
            ));
            return new SystemMsg(textView);
        } else {
            return new HolderChatIn(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_in,parent,false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Clears the row background before every bind.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        ChatMessage item = getMessage(position);
        // Null for the first row, which therefore always starts a new group.
        ChatMessage prevItem = getMessage(position - 1);
        Log.e("MsgItem", String.valueOf(item.from_id));

        // Checked first because getItemViewType gives snap 2 rows this holder whatever their
        // sender or direction; the notice shows the views count with the word form chosen by
        // Helper.declOfNum.
        if(holder instanceof SystemMsg) {
            SystemMsg systemMsg = (SystemMsg) holder;
            systemMsg.textView.setText(Html.fromHtml("<b>Сообщение удалено</b>. Его успели увидеть " + Helper.declOfNum(item.views,new String[]{"раз","раза","раз"})));
        } else if(item.from_id == 2) { /* anon */
            HolderChatIn anonIn = (HolderChatIn) holder;
            anonIn.body.setBackgroundResource(R.drawable.bg_msg_in_full_gift);
            anonIn.body.removeAllViews();

            if(!TextUtils.isEmpty(item.message)) {
                anonIn.body.addView(UI.createText(item.message,item.text_size),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            FixedTextView name = UI.createText("Анонимное сообщение",0);
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(Color.parseColor("#ac9c62"));
            name.setPadding(UI.dp(8),UI.dp(4),UI.dp(8),UI.dp(2));
            // Inserted at index 0 after the text was added, so the label sits above the message
            // text.
            anonIn.body.addView(name,0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

            anonIn.userPhoto.setVisibility(View.VISIBLE);
            // A recycled row may come from a follow-up, so its spacer and padding are reset.
            anonIn.space.setVisibility(View.GONE);
            anonIn.body.setPadding(UI.dp(15),UI.dp(5),UI.dp(5),UI.dp(6));
            anonIn.userPhoto.setAnon();

            // Photos go after the text, 200dp wide, with a dp height returned by setImage from the
            // photo size.
            if(item.isPhoto) {
                ChatPhoto photo = new ChatPhoto(anonIn.body.getContext());
                int rHeight = photo.setImage(item.photoThumb,item.photo_width,item.photo_height);
                anonIn.body.addView(photo,new LinearLayout.LayoutParams(UI.dp(200),UI.dp(rHeight)));
            }
        } else if(item.out) { /* out */
            HolderOut out = (HolderOut) holder;
            out.body.removeAllViews();
            if(!TextUtils.isEmpty(item.message)) {
                out.body.addView(UI.createText(item.message, item.text_size), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // A message from the same sender as the previous one uses the background without a
            // tail.
            if(prevItem != null && prevItem.from_id == item.from_id) {
                out.body.setBackgroundResource(R.drawable.bg_msg_notail_out_full);
            } else {
                out.body.setBackgroundResource(R.drawable.bg_msg_out_full);
            }
            if(item.isPhoto) {
                ChatPhoto photo = new ChatPhoto(out.body.getContext());
                int rHeight = photo.setImage(item.photoThumb,item.photo_width,item.photo_height);
                out.body.addView(photo,new LinearLayout.LayoutParams(UI.dp(200),UI.dp(rHeight)));
            }
        } else { /* in */
            HolderChatIn holderChatIn = (HolderChatIn) holder;
            holderChatIn.body.removeAllViews();
            if(!TextUtils.isEmpty(item.message)) {
                holderChatIn.body.addView(UI.createText(item.message, item.text_size), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if(prevItem != null && prevItem.from_id == item.from_id) { /* same sender as previous message */
                // Continuation rows hide the avatar and show the spacer in its place, with right
                // padding widened to 15dp.
                holderChatIn.userPhoto.setVisibility(View.GONE);
                holderChatIn.space.setVisibility(View.VISIBLE);
                holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_btn);
                holderChatIn.body.setPadding(UI.dp(15),UI.dp(5),UI.dp(15),UI.dp(6));
            } else {
                holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_in_full);
                holderChatIn.userPhoto.setVisibility(View.VISIBLE);
                holderChatIn.space.setVisibility(View.GONE);
                holderChatIn.body.setPadding(UI.dp(15),UI.dp(5),UI.dp(5),UI.dp(6));

                // The bold sender name is inserted at index 0, above any text, and only on the
                // first message of a run.
                FixedTextView name = UI.createText(item.from.name,0);
                name.setTypeface(null, Typeface.BOLD);
                name.setTextColor(Color.parseColor("#4F81B6"));
                name.setPadding(UI.dp(8),UI.dp(4),UI.dp(8),UI.dp(2));
                holderChatIn.body.addView(name,0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

                holderChatIn.userPhoto.setImageURI(Uri.parse(item.from.photo));
            }
            if(item.isPhoto) {
                ChatPhoto photo = new ChatPhoto(holderChatIn.body.getContext());
                int rHeight = photo.setImage(item.photoThumb,item.photo_width,item.photo_height);
                holderChatIn.body.addView(photo,new LinearLayout.LayoutParams(UI.dp(200),UI.dp(rHeight)));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // snap 2 takes precedence over direction; otherwise outgoing is 1 and incoming 0, matching
        // onCreateViewHolder.
        ChatMessage item = items.get(position);
        if (item.snap == 2) {
            return 2;
        }
        return item.out ? 1 : 0;
    }

    public ChatMessage getMessage(int position) {
        // Out-of-range positions, including -1 for the row before the first, return null.
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends unseen messages in input order and notifies one insertion each at the new last
     * index; e.g. with 3 rows, one new message is inserted at 3. Messages whose id is already in
     * ids are skipped.
     */
    public void addItems(ArrayList<ChatMessage> newItems) {
        for(ChatMessage item : newItems) {
            if(ids.indexOf(item.id) == -1) {
                items.add(item);
                ids.add(item.id);
                notifyItemInserted(Math.abs(ids.size() - 1));
            }
        }
    }

    /**
     * Replaces everything with newItems in reverse order, e.g. [a, b, c] becomes c, b, a, without
     * checking for duplicates.
     */
    public void setItems(ArrayList<ChatMessage> newItems) {
        items = new ArrayList<>();
        ids = new ArrayList<>();
        for(ChatMessage item : newItems) {
            ids.add(item.id);
            items.add(0,item);
        }
        notifyDataSetChanged();
    }

    class HolderOut extends RecyclerView.ViewHolder {

        LinearLayout body;

        public HolderOut(View itemView) {
            super(itemView);
            body = (LinearLayout) itemView.findViewById(R.id.body);
        }
    }

    /**
     * Parts of the message_in layout: the spacer shown in place of the avatar for continuation
     * messages, the bubble container and the avatar.
     */
    class HolderChatIn extends RecyclerView.ViewHolder {

        View space;
        LinearLayout body;
        AvatarView userPhoto;

        public HolderChatIn(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            body = (LinearLayout) itemView.findViewById(R.id.body);
            userPhoto = (AvatarView) itemView.findViewById(R.id.user_photo);
        }
    }

    class SystemMsg extends RecyclerView.ViewHolder {
        TextView textView;
        public SystemMsg(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
}
