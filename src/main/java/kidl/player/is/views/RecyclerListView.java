package kidl.player.is.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import kidl.player.is.adapters.DirsAdapter;
import kidl.player.is.adapters.MainAdapter;

/**
 * RecyclerView with row click and long click listeners. Taps are watched by an item touch listener
 * and never intercepted, so a clickable view inside a row (a button, a switch) still gets its own
 * tap; the row click is then skipped.
 */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private boolean instantClick = false;
    private GestureDetector gestureDetector;

    public RecyclerListView(Context context) {
        super(context);
        init();
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final View row = rowAt(e);
                if (row == null || onItemClickListener == null) return false;
                final int position = getChildAdapterPosition(row);
                if (position == NO_POSITION) return false;
                final OnItemClickListener listener = onItemClickListener;
                Runnable click = new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemClick(row, position);
                    }
                };
                // Without instant click the click is posted, as View posts its own clicks.
                if (instantClick) click.run();
                else post(click);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View row = rowAt(e);
                if (row == null || onItemLongClickListener == null) return;
                int position = getChildAdapterPosition(row);
                if (position != NO_POSITION && onItemLongClickListener.onItemClick(row, position))
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        });
        // No double tap detection, so two quick taps are two clicks.
        gestureDetector.setOnDoubleTapListener(null);
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });
    }

    /**
     * The row under the event, or null when there is none or a clickable view inside it was hit.
     */
    private View rowAt(MotionEvent e) {
        View row = findChildViewUnder(e.getX(), e.getY());
        if (row instanceof ViewGroup && clickableChildAt((ViewGroup) row, e.getX() - row.getLeft() - row.getTranslationX(), e.getY() - row.getTop() - row.getTranslationY()))
            return null;
        return row;
    }

    private static boolean clickableChildAt(ViewGroup group, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            float cx = x + group.getScrollX() - child.getLeft();
            float cy = y + group.getScrollY() - child.getTop();
            if (child.getVisibility() != VISIBLE || cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight())
                continue;
            if (child.isClickable() || (child instanceof ViewGroup && clickableChildAt((ViewGroup) child, cx, cy)))
                return true;
        }
        return false;
    }

    /**
     * Instant click runs the row click during tap-up; otherwise it runs just after, from the queue.
     */
    public void setInstantClick(boolean instantClick) {
        this.instantClick = instantClick;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * Filters through the adapter when it is a MainAdapter or a DirsAdapter; other adapters are
     * left as they are.
     */
    public void search(String query) {
        Adapter adapter = getAdapter();
        if (adapter instanceof MainAdapter) ((MainAdapter) adapter).search(query);
        else if (adapter instanceof DirsAdapter) ((DirsAdapter) adapter).search(query);
    }
}
