/*
 * Hosts one screen's content and lets the user drag it rightwards to close it, using a
 * ViewDragHelper. setContent builds three layers: a black scrim, a shadow strip and a wrapper
 * around the content. It then creates the helper, so setContent must run before touch handling or
 * computeScroll can work. Touches reach the helper through the two touch methods. The callback
 * clamps the drag, fades the scrim, moves the shadow and settles the content on release. Once
 * motion stops away from 0, the listener is asked to close the screen.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kidl.player.is.AppSettings;
import kidl.player.is.R;
import kidl.player.is.UI;

public class SwipeBackView extends FrameLayout {
    public interface OnSwipeListener {
        void onCloseScreen();
    }
    /**
     * mDragHelper is created in setContent for the content wrapper, so the child it captures and
     * moves is the caller's view.
     */
    private ViewDragHelper mDragHelper;
    /**
     * The display width is read once in init. It serves as both the drag range and the closed
     * position.
     */
    private int mScreenWidth;
    /**
     * While mIsLocked is true, both touch methods return false before the drag helper sees the
     * event.
     */
    private boolean mIsLocked = false;

    private OnSwipeListener mListener;

    private View view;
    private View bgView;
    private View shadow;


    public SwipeBackView(Context context) {
        super(context);
        init();
    }

    public SwipeBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeBackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (mIsLocked) return false;
        boolean result = false;
        // Any exception from the helper is swallowed and leaves result false, so the event goes on
        // to the children.
        try {
            result = mDragHelper.shouldInterceptTouchEvent(ev) && !mIsLocked;
        } catch (Exception ignore) {
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (mIsLocked) return false;
        boolean handled = false;
        try {
            // Returning true claims the gesture, so later move and up events come back here. An
            // IllegalArgumentException leaves handled false instead.
            mDragHelper.processTouchEvent(event);
            handled = true;
        } catch (IllegalArgumentException ignore) {
        }
        return handled;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances the settle animation by one step. While it reports more to do,
        // another frame is posted, which keeps the animation started in onViewReleased running.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }


    /**
     * 参考{@link ViewDragHelper}
     * 设置坐标
     */
    public static int clamp(int value, int min, int max) {
        // For example, clamp(-1080, 0, 1080) gives 0 and clamp(1500, 0, 1080) gives 1080.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * 设置scrim
     */
    public void applyScrim(float percent) {
        // A percent of 1 gives alpha 0.8 / 2.4, about 0.33. A percent of 0.5 gives about 0.17, and
        // 0 gives a fully clear scrim.
        float alpha = 0.0f + 0.8f * percent;
        alpha /= 2.4f;
        bgView.setAlpha(alpha);
    }


    private void init() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public void setContent(View view, OnSwipeListener onSwipeListener) {
        // Clearing first means a repeat call replaces the old scrim, shadow and content. Adding
        // them in this order draws the content above the shadow and the scrim.
        removeAllViews();
        this.view = view;
        mListener = onSwipeListener;

        {
            bgView = new View(getContext());
            bgView.setBackgroundColor(Color.BLACK);
            bgView.setAlpha(0.8f);
            addView(bgView);
        }

        {
            shadow = new View(getContext());
            shadow.setBackgroundResource(R.drawable.layer_shadow);
            addView(shadow, new LayoutParams(UI.dp(6), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        }

        FrameLayout content = new FrameLayout(getContext());
        content.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(view);
        addView(content);

        final float density = getResources().getDisplayMetrics().density;
        // The fling threshold is 400 per density unit. At a density of 2 that is 800 px per
        // second.
        final float minVel = 400 * density;

        mDragHelper = ViewDragHelper.create(content, 1f, callback);
        mDragHelper.setMinVelocity(minVel);
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);

        // With splitting off, the wrapper does not split multi-touch events between its children.
        ViewGroupCompat.setMotionEventSplittingEnabled(content, false);
    }

    private ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(final View child, final int pointerId) {
            // Any child may be captured, but only while the swipeBack setting is on. With it off,
            // nothing can be dragged.
            return AppSettings.instance().swipeBack;
        }

        @Override
        public int clampViewPositionHorizontal(final View child, final int left, final int dx) {
            // Clamping to the range 0 to mScreenWidth keeps the content from moving left. A drag
            // to -50 stays at 0.
            return clamp(left, 0, mScreenWidth);
        }

        @Override
        public int getViewHorizontalDragRange(final View child) {
            // A positive horizontal range lets the helper take horizontal movement past touch slop
            // as a drag.
            return mScreenWidth;
        }

        @Override
        public void onViewReleased(final View releasedChild, final float xvel, final float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            final int childLeft = releasedChild.getLeft();
            int finalLeft = 0;
            // Release rule: a horizontal fling faster than 5 px/s with vertical speed at most 5
            // throws the content to that side; otherwise it must be past a quarter of the width,
            // e.g. 270 px of 1080. The content only moves rightwards, so a throw to the left
            // settles it back at 0 and the screen stays.
            final int threshold = (int) (getWidth() * 0.25f);
            final boolean verticalFling = Math.abs(yvel) > 5.0f;
            if (xvel > 0.0f) {
                if (Math.abs(xvel) > 5.0f && !verticalFling) {
                    finalLeft = mScreenWidth;
                } else if (childLeft > threshold) {
                    finalLeft = mScreenWidth;
                }
            } else if (xvel < 0.0f) {
                if (Math.abs(xvel) > 5.0f && !verticalFling) {
                    finalLeft = -mScreenWidth;
                } else if (childLeft < -threshold) {
                    finalLeft = -mScreenWidth;
                }
            } else {
                if (childLeft > threshold) {
                    finalLeft = mScreenWidth;
                } else if (childLeft < -threshold) {
                    finalLeft = -mScreenWidth;
                }
            }
            // settleCapturedViewAt starts an animation that keeps the content's top unchanged.
            // invalidate then leads to computeScroll, which drives the animation frame by frame.
            mDragHelper.settleCapturedViewAt(clamp(finalLeft, 0, mScreenWidth), releasedChild.getTop());
            invalidate();
        }

        @Override
        public void onViewPositionChanged(final View changedView, final int left, final int top, final int dx, final int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // With a width of 1080, a left of 0 gives 1, a left of 540 gives 0.5, and a left of
            // 1080 gives 0.
            final float percent = 1.0f - left / (float) mScreenWidth;

            applyScrim(percent);

            // The shadow strip is UI.dp(6) wide and sits 4 px left of the content's left edge, so
            // it follows the content as it moves.
            shadow.setX(left - 4);
        }

        @Override
        public void onViewDragStateChanged(final int state) {
            super.onViewDragStateChanged(state);
            switch (state) {
                case ViewDragHelper.STATE_IDLE:
                    // When motion stops with the content away from 0, it has settled at
                    // mScreenWidth, and the listener is told to close. Back at 0, nothing happens.
                    if (view.getLeft() != 0) {
                        mListener.onCloseScreen();
                    }
                    break;
                case ViewDragHelper.STATE_DRAGGING:
                case ViewDragHelper.STATE_SETTLING:
                    break;
            }
        }
    };

}
