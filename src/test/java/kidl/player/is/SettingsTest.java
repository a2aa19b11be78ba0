/*
 * Robolectric tests that reach the settings page through the menu tab and check its rows. They
 * cover the download folder chosen by walking a chain of DirActivity pickers, the size-and-bitrate
 * switch on track rows, the swipe-back switch, the rate link and sign-out. A drag released back
 * toward its start must leave the page open. The helpers at the end find views by text on an
 * activity's own window, read a row's switch, climb to the enclosing AudioItemView, and build each
 * picker from the intent the previous activity started.
 */
package kidl.player.is;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import kidl.player.is.api.VKApi;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.SwipeBackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings page, opened from the menu tab as the user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SettingsTest {

    @Test
    public void folderIsChosenThroughPicker() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File alpha = new File(Environment.getExternalStorageDirectory(), "Alpha");
        new File(alpha, "Inner").mkdirs();
        BaseActivity activity = settings();
        tap(shown(activity, "Папка загрузки"));
        // Roots, into the phone, into Alpha, into Inner, up to Alpha, choose.
        ArrayList<Activity> chain = new ArrayList<>();
        chain.add(activity);
        // Each pass builds the picker the last tap asked for and taps a row in it, so chain ends
        // as settings, roots, phone, Alpha, Inner, then Alpha again.
        for (String row : new String[]{"Телефон", "Alpha", "Inner", "Вверх"}) {
            picker(chain);
            tap(shown(chain.get(chain.size() - 1), row));
        }
        Activity last = picker(chain);
        // The last picker lists Inner, which shows that the up row led back to Alpha.
        shown(last, "Inner");
        shown(last, "Выбрать").performClick();
        // Each picker hands the choice back to the one that opened it.
        for (int i = chain.size() - 1; i > 0; i--) {
            Activity child = chain.get(i);
            shadowOf(chain.get(i - 1)).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        // Settings then shows the chosen path and keeps it under folder in the settings
        // preferences.
        shown(activity, alpha.getAbsolutePath());
        assertEquals(alpha.getAbsolutePath(), RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("folder", null));
    }

    @Test
    public void sizesShowOnRowsWhenSwitchedOn() throws Exception {
        BaseActivity activity = settings();
        tap(shown(activity, "Показывать размер и битрейд"));
        // Waits for the switch to read on before going back to the list.
        waitFor(() -> on(activity, "Показывать размер и битрейд"));
        activity.onBackPressed();
        cell(activity, "Моя музыка").performClick();
        // Sizes fill in after the list loads, so the bitrate is awaited before the size is read.
        waitFor(() -> "128 kbps".equals(row(activity, "Вечерний чай").bitrate.getText().toString()));
        assertEquals("781 kb", row(activity, "Вечерний чай").size.getText().toString());
    }

    @Test
    public void sizesShowAtOnceOnOpenList() throws Exception {
        BaseActivity activity = signIn();
        // Sizes are off by default, so the bitrate text starts empty.
        assertEquals("", row(activity, "Вечерний чай").bitrate.getText().toString());
        // What the settings row does, while "Моя музыка" stays open.
        AppSettings.instance().setShowSize(true);
        waitFor(() -> "128 kbps".equals(row(activity, "Вечерний чай").bitrate.getText().toString()));
    }

    @Test
    public void swipeBackRateAndSignOut() throws Exception {
        BaseActivity activity = settings();
        tap(shown(activity, "Закрытие свайпом"));
        waitFor(() -> !on(activity, "Закрытие свайпом"));
        // The preference defaults to true when unset, so reading false proves the off state was
        // stored.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getBoolean("swipe_back", true));

        tap(shown(activity, "Поставить оценку"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Rating opens the store page for the app's own package through ACTION_VIEW.
        assertEquals("market://details?id=kidl.player.is", market.getDataString());
        assertEquals("Спасибо золодце! :))", ShadowToast.getTextOfLatestToast());

        tap(shown(activity, "Выйти с аккаунта"));
        // Sign-out brings back the sign-in button and clears the login.
        shown(activity, "Войти через ВКонтакте");
        assertFalse(VKApi.instance().isLogin());
    }

    @Test
    public void pageDraggedRightThenFlickedBackStaysOpen() throws Exception {
        BaseActivity activity = settings();
        Fragment page = top(activity);
        SwipeBackView frame = (SwipeBackView) page.getView();
        // All events share one down time; x moves to 120 in 16 ms steps, holds there for 300 ms,
        // then comes back to 60, so the release moves leftward and the page must settle back
        // instead of closing.
        long down = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 300, 0));
        // Right, a pause, then back left.
        for (int x : new int[]{40, 80, 120, 120, 100, 80, 60}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(x == 120 ? 300 : 16));
            frame.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 300, 0));
        // Runs 100 frames of 16 ms, calling computeScroll by hand so the settle animation can
        // finish before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame.computeScroll();
        }
        assertSame(page, top(activity));
    }

    private static BaseActivity settings() throws Exception {
        BaseActivity activity = signIn();
        settings(activity);
        return activity;
    }

    /**
     * Waits for 'Моя музыка' so the main screen is up before opening the menu tab, and returns
     * only once the settings rows appear.
     */
    private static void settings(BaseActivity activity) throws Exception {
        shown(activity, "Моя музыка");
        cell(activity, "Меню").performClick();
        tap(shown(activity, "Настройки"));
        shown(activity, "Закрытие свайпом");
    }

    /** Waits for a view with the text on the activity's own window. */
    private static View shown(Activity activity, String text) throws Exception {
        // The decor view is searched twice, once while waiting and once to return the view, so the
        // view must still be there after the wait.
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Whether the switch on the settings row with the title is on. */
    private static boolean on(Activity activity, String title) throws Exception {
        // Expects the switch to be the first child of the title's parent.
        return ((SwitchCompat) ((ViewGroup) shown(activity, title).getParent()).getChildAt(0)).isChecked();
    }

    private static AudioItemView row(Activity activity, String title) throws Exception {
        View view = shown(activity, title);
        while (!(view instanceof AudioItemView)) view = (View) view.getParent();
        return (AudioItemView) view;
    }

    /** Starts the folder picker the last activity asked for, as Android would. */
    private static Activity picker(ArrayList<Activity> chain) {
        // Consumes the next started-for-result intent, so each call must follow exactly one tap
        // that opened a picker.
        Intent intent = shadowOf(chain.get(chain.size() - 1)).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(DirActivity.class, intent).setup().get();
        chain.add(picker);
        return picker;
    }
}
