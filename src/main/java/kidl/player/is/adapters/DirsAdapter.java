/*
 * Lists folders in a RecyclerView and filters them by a text query. The constructor keeps the
 * caller's list by reference, and search builds a separate filtered list and sets a flag. getItems
 * picks between the two lists, so counting, lookup and binding all read the same one.
 */
package kidl.player.is.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kidl.player.is.DirObject;
import kidl.player.is.R;

public class DirsAdapter extends RecyclerView.Adapter<DirsAdapter.Holder> {
    /**
     * When true, the search list is what is shown; only search changes it after construction.
     */
    private boolean isSearch = false;

    public DirsAdapter(ArrayList<DirObject> items){
        this.items = items;
        isSearch = false;
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView dir_title;
        TextView dir_info;

        public Holder(View itemView) {
            super(itemView);
            dir_title = (TextView) itemView.findViewById(R.id.dir_title);
            dir_info = (TextView) itemView.findViewById(R.id.dir_info);
            dir_info.setTextColor(Color.GRAY);
            dir_title.setTextColor(Color.BLACK);

            // Multiply tinting with the primary color keeps the icon's own shading.
            ImageView im = (ImageView) itemView.findViewById(R.id.icon);
            im.getDrawable().setColorFilter(
                    ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public DirsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.dir_item, parent, false)
        );

    }

    private ArrayList<DirObject> items;
    private ArrayList<DirObject> search;

    private ArrayList<DirObject> getItems(){
        return isSearch ? this.search : this.items;
    }

    /**
     * Returns null instead of throwing for an index outside the shown list, and onBindViewHolder
     * then leaves that row untouched.
     */
    public DirObject getItem(int i){
        if(i < 0 || i >= getItems().size())
            return null;

        return getItems().get(i);
    }

    /**
     * Holds the folder bound last; only onBindViewHolder writes it.
     */
    private DirObject dir;
    @Override
    public void onBindViewHolder(DirsAdapter.Holder holder, int position) {
        dir = getItem(position);
        if(dir == null)
            return;

        holder.dir_info.setText(dir.dir);
        holder.dir_title.setText(dir.title);
    }

    public void search(String q) {

        // A null or empty query leaves search mode and redraws the full list.
        if(TextUtils.isEmpty(q)) {
            isSearch = false;
            this.search = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }

        this.search = new ArrayList<>();
        // The query, each path and each title are lowercased, so the substring match ignores case:
        // query "Mus" matches title "My Music".
        q = q.toLowerCase();
        isSearch = true;
        // The filtered list is a snapshot taken by this call, so later changes to items reach
        // search mode only when search runs again.
        for(DirObject dir : items){
            if(dir.dir.toLowerCase().contains(q) || dir.title.toLowerCase().contains(q))
                this.search.add(dir);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }


}
