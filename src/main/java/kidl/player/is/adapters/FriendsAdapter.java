/*
 * Backs an AdapterView with rows of owners, each showing an avatar and a name. The constructor
 * copies the given owners into its own list, so later changes to the caller's list are not seen.
 * getView reuses the row it is passed or inflates a new one, then fills it according to the owner
 * id.
 */
package kidl.player.is.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kidl.player.is.R;
import kidl.player.is.api.models.VKOwner;
import kidl.player.is.views.AvatarView;

public class FriendsAdapter extends BaseAdapter {
    private ArrayList<VKOwner> items = new ArrayList<>();

    public FriendsAdapter(ArrayList<VKOwner> items) {
        for(VKOwner owner: items)
            this.items.add(owner);
    }

    public int getCount(){
        return items.size();
    }
    public Object getItem(int i){
        return items.get(i);
    }
    public long getItemId(int i){
        // The row id is the owner id, so two owners with the same id share an item id.
        return items.get(i).id;
    }

    public View getView(int i, View view, ViewGroup viewGroup){
        if(view == null) {
           view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.friend_item, null, false);
        }

        VKOwner item = (VKOwner)getItem(i);

        AvatarView avatar = (AvatarView)view.findViewById(R.id.avatar);
        // A reused row still carries the previous owner's image settings, so scale type and
        // background are set again on every call.
        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        avatar.setBackgroundResource(R.drawable.send_oval);
        avatar.setImageURI("");

        TextView v = (TextView)view.findViewById(R.id.name);
        // Ids 2 and 3 get a fixed caption and a placeholder icon in place of the owner's name and
        // avatar; every other id is drawn from the owner.
        if(item.id == 2){
            v.setText("Запись");
            avatar.getHierarchy().setPlaceholderImage(R.mipmap.ic_post);
        } else if(item.id == 3){
            v.setText("В группу");
            avatar.getHierarchy().setPlaceholderImage(R.mipmap.ic_launcher);
        } else {
            avatar.set(item);
            v.setText(item.name);
        }

        return view;
    }
}
