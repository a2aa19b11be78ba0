/*
 * Shows a single full-size row holding a fixed, centered caption, for use where a list has nothing
 * to display.
 */
package kidl.player.is.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EmptyAdapter extends RecyclerView.Adapter<EmptyAdapter.Holder> {
    @Override
    public int getItemCount(){
        // Always exactly one row, whatever else happens.
        return 1;
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View v){
            super(v);
        }

    }

    public Holder onCreateViewHolder(ViewGroup parent, int viewType){
        TextView v = new TextView(parent.getContext());
        v.setText("Список пуст");
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.BLACK);
        v.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        return new Holder(v);
    }

    /**
     * Nothing to bind, because the caption is set once when the view is built.
     */
    @Override
    public void onBindViewHolder(Holder view, int position){
    }

}
