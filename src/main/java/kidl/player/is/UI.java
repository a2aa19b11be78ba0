/*
 * Static helpers for views: density conversions, posting work to the main thread, toasts, soft
 * keyboard control, reflection tweaks to cursor and progress-bar drawing, and building message
 * text views. Every helper reads Application.context or Application.handler, so these must be set
 * before the first call.
 */
package kidl.player.is;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import kidl.player.is.views.FixedTextView;

/**
 * Static UI helpers. post runs on the main thread through Application.handler.
 */
public class UI {

    /**
     * Not assigned anywhere in this class; readers see 0 until other code sets it.
     */
    public static int statusBarHeight = 0;

    /**
     * Rounds up, so any positive dp gives at least one pixel: at density 1.5, dp(1) is ceil(1.5) =
     * 2 and dp(0.5f) is ceil(0.75) = 1.
     */
    public static int dp(float dp) {
        return (int) Math.ceil(Application.context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Same product as dp without rounding: at density 2.75, scale(1) is 2.75 where dp(1) gives 3.
     */
    public static float scale(float dp) {
        return Application.context.getResources().getDisplayMetrics().density * dp;
    }

    public static void post(Runnable runnable) {
        Application.handler.post(runnable);
    }

    /**
     * The delay is in milliseconds from this call.
     */
    public static void post(Runnable runnable, long delay) {
        Application.handler.postDelayed(runnable, delay);
    }

    /**
     * Safe to call from any thread: the toast is shown from the main thread.
     */
    public static void msg(final String text) {
        // A toast needs a Looper thread, so it is always posted, even when the caller is already
        // on the main thread; it then shows on a later pass of the loop.
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        // Hides by the view's window token, so the view does not need focus.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        if (view == null) return;
        // Focus is requested first because the input method opens only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Tints the text cursor. Before API 29 this goes through hidden fields; any failure leaves the
     * cursor as it is.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            // From API 29 the public getter and setter are used; mutate gives this field its own
            // drawable so the tint does not reach other views sharing the resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable drawable = editText.getTextCursorDrawable().mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                editText.setTextCursorDrawable(drawable);
                return;
            }
            // mCursorDrawableRes holds the cursor's resource id; the drawable is loaded from it
            // and tinted before being put into the editor object.
            Field resField = TextView.class.getDeclaredField("mCursorDrawableRes");
            resField.setAccessible(true);
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), resField.getInt(editText)).mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            // API 28 keeps a single drawable in mDrawableForCursor; older versions keep an array
            // of two, so the same drawable fills both slots.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Field field = editor.getClass().getDeclaredField("mDrawableForCursor");
                field.setAccessible(true);
                field.set(editor, drawable);
            } else {
                Field field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                field.set(editor, new Drawable[]{drawable, drawable});
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the period of the indeterminate animation through ProgressBar's hidden mDuration; any
     * failure keeps the default.
     */
    public static void setProgressBarAnimationDuration(ProgressBar progressBar, int duration) {
        try {
            Field field = ProgressBar.class.getDeclaredField("mDuration");
            field.setAccessible(true);
            field.setInt(progressBar, duration);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A chat message text. textSize is in dp; 0 gives the default of 15.
     */
    public static FixedTextView createText(String text, int textSize) {
        // Built on the application context, so no activity theme applies to it.
        FixedTextView textView = new FixedTextView(Application.context);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        // Zero or negative falls back to 15; 18 gives 18dp, which is scaled by density but not by
        // the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize > 0 ? textSize : 15);
        // 8dp sides and 2dp top and bottom, each rounded up by dp.
        textView.setPadding(dp(8), dp(2), dp(8), dp(2));
        return textView;
    }
}
