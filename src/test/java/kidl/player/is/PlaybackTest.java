/*
 * Robolectric tests of playback: a tap on an audio row in "Моя музыка", the player page's buttons
 * and seek bar, the queue page's reordering and filter, and the notification service's actions and
 * headset button. Time only moves through the main Looper's shadow: idle() runs what is due and
 * advance() moves the clock, so track ends (50, 31 and 28 s tracks) come from advancing. Player
 * state is read from the VKPlayer singleton through player(), and waitPlaying() polls until its
 * status is play with the given title. Views are found with first(), which walks only visible
 * views and can match an ImageView by the resource its drawable was created from, so buttons are
 * found by icon.
 */
package kidl.player.is;

import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import kidl.player.is.api.VKPlayer;
import kidl.player.is.fragments.Page;
import kidl.player.is.fragments.PlayListPage;
import kidl.player.is.fragments.PlayerPage;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.RecyclerListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void tapInMyMusicPlaysAndPlayerPageControlsIt() throws Exception {
        BaseActivity activity = signIn();
        // "Моя музыка" starts with the wall and album rows; the player's queue holds only audios.
        AudioItemView row = playRow(activity, "Вечерний чай");
        // The row's button is the shared pause icon once its audio plays.
        assertSame(AudioItemView.pauseIcon, row.button.getDrawable());
        // Menu item 1 of the bar is the player button, and it shows the pause icon while playing.
        assertSame(Page.pauseBarIcon, first(top(activity).getView(), ActionBar.class).getMenu().findItem(1).getIcon());

        View page = openPlayer(activity);
        assertNotNull(find(page, "Тихая гавань"));
        button(page, R.drawable.ic_player_pause).performClick();
        assertEquals(VKPlayer.STATUS_PAUSE, player().status);
        // Running the pending work lets the page swap its icon before the play button is looked up
        // by drawable.
        idle();
        button(page, R.drawable.ic_player_play).performClick();
        assertEquals(VKPlayer.STATUS_PLAY, player().status);

        // Next and previous follow the queue order of the main page's audio rows.
        button(page, R.drawable.ic_action_next).performClick();
        waitPlaying("Второе дыхание");
        assertNotNull(find(page, "Лёгкие шаги"));
        button(page, R.drawable.ic_action_prev).performClick();
        waitPlaying("Вечерний чай");
    }

    @Test
    public void seekEndReplayAndShuffleInPlayerPage() throws Exception {
        BaseActivity activity = signIn();
        playRow(activity, "Вечерний чай");
        View page = openPlayer(activity);

        // A tap at 80% of the 50 s track seeks to 40 s, so it ends 10 s later and the next plays.
        SeekBar seekBar = first(page, SeekBar.class);
        // x lies inside the padded track, at 80% of its width from the left.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.8f;
        long time = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        // The position is in seconds: 0.8 × 50 = 40.
        assertEquals(40, player().getCurrentPosition());
        assertNotNull(find(page, "0:40"));
        // 10500 ms passes the remaining 10 s, with a margin for the end to be handled.
        advance(10500);
        waitPlaying("Второе дыхание");

        // Replay on: the end of the 31 s track starts it again.
        button(page, R.drawable.ic_action_replay).performClick();
        assertNotNull(button(page, R.drawable.ic_action_replay_active));
        advance(31500);
        waitPlaying("Второе дыхание");
        // The same track starts again from 0, not the next one.
        assertEquals(0, player().getCurrentPosition());

        // Shuffle on: next leaves the queue's order (1 in 6^20 that 20 presses all keep it).
        button(page, R.drawable.ic_action_shuffle).performClick();
        assertNotNull(button(page, R.drawable.ic_action_shuffle_active));
        boolean shuffled = false;
        for (int i = 0; i < 20 && !shuffled; i++) {
            int before = player().activeIndex;
            button(page, R.drawable.ic_action_next).performClick();
            // Without shuffle, next goes to (index + 1) mod 6 in the six-item queue, so any other
            // index means shuffle took effect. The loop stops at the first such press.
            shuffled = player().activeIndex != (before + 1) % 6;
        }
        assertTrue(shuffled);
    }

    @Test
    public void playlistPageListsReordersAndFiltersTheQueue() throws Exception {
        BaseActivity activity = signIn();
        playRow(activity, "Вечерний чай");
        button(openPlayer(activity), R.drawable.ic_action_playlist).performClick();
        idle();
        Fragment page = top(activity);
        assertTrue(page instanceof PlayListPage);
        RecyclerListView list = first(page.getView(), RecyclerListView.class);
        // Only visible audio rows are read, in screen order, so this is the queue as the page
        // lists it.
        assertEquals(Arrays.asList("Зимняя сказка", "Вечерний чай", "Второе дыхание", "Утренний бег", "Огни города", "Дорога домой"), titles(list));

        // Moving on: a long press and a drag upwards puts "Утренний бег" before "Второе
        // дыхание"; played from here, its end (28 s) goes on in the new order.
        ActionBar bar = first(page.getView(), ActionBar.class);
        // Menu item 1 here turns move mode on, and a toast confirms it.
        bar.getMenu().performIdentifierAction(1, 0);
        assertEquals("Перемещение включено", ShadowToast.getTextOfLatestToast());
        View dragged = row(list, "Утренний бег");
        float x = dragged.getWidth() / 2f, y = dragged.getTop() + dragged.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout starts the drag, and plain move events would not.
        advance(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; i <= 6; i++) {
            // Six steps of a quarter row each carry the row 1.5 rows up, with 50 ms between steps.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - dragged.getHeight() * 0.25f * i, 0));
            advance(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - dragged.getHeight() * 1.5f, 0));
        // The extra second lets the move settle before the rows are read.
        advance(1000);
        assertEquals(Arrays.asList("Зимняя сказка", "Вечерний чай", "Утренний бег", "Второе дыхание", "Огни города", "Дорога домой"), titles(list));
        tap(find(list, "Утренний бег"));
        waitPlaying("Утренний бег");
        // 28500 ms passes the 28 s track, so the next track in the new order plays.
        advance(28500);
        waitPlaying("Второе дыхание");

        // With the filter on, a tap plays the row shown.
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        // The search view is expanded before the query so the filter is applied.
        search.setIconified(false);
        search.setQuery("огни", false);
        idle();
        assertEquals(Arrays.asList("Огни города"), titles(list));
        tap(find(list, "Огни города"));
        waitPlaying("Огни города");
        // Back closes the open filter, not the page.
        first(bar, ImageButton.class).performClick();
        idle();
        // The back button collapsed the search view and left the page on top.
        assertTrue(search.isIconified());
        assertSame(page, top(activity));
    }

    @Test
    public void notificationHeadsetAndOpenActionReachThePlayer() throws Exception {
        playRow(signIn(), "Вечерний чай");
        // Playing started MusicNotification, and its start intent is reused to build and start the
        // service here.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MusicNotification> service = Robolectric.buildService(MusicNotification.class, start).create().startCommand(0, 0);
        // The foreground notification is titled with the playing audio.
        assertEquals("Вечерний чай", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());

        action(service, "Пауза");
        assertEquals(VKPlayer.STATUS_PAUSE, player().status);
        action(service, "Играть");
        assertEquals(VKPlayer.STATUS_PLAY, player().status);
        action(service, "Далее");
        waitPlaying("Второе дыхание");
        action(service, "Назад");
        waitPlaying("Вечерний чай");

        // A headset button press pauses through the same receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
        assertEquals(VKPlayer.STATUS_PAUSE, player().status);

        // The notification's tap launches the app with the open action: the player page shows.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        BaseActivity opened = Robolectric.buildActivity(BaseActivity.class, open).setup().get();
        idle();
        assertTrue(top(opened) instanceof PlayerPage);

        // Closing clears the active audio and resets the status to default.
        action(service, "Закрыть");
        assertNull(player().activeAudio);
        assertEquals(VKPlayer.STATUS_DEFAULT, player().status);
    }

    private static VKPlayer player() {
        return VKPlayer.getInstance();
    }

    /** Sends the broadcast of the notification's button with the title, as the host would. */
    private static void action(ServiceController<MusicNotification> service, String title) throws Exception {
        idle();
        // Buttons are matched by title. If several share a title, the first one wins.
        for (Notification.Action a : shadowOf(service.get()).getLastForegroundNotification().actions)
            if (title.equals(String.valueOf(a.title))) {
                a.actionIntent.send();
                idle();
                return;
            }
        // Reached only when no button has the title.
        fail("no button " + title);
    }

    /** Taps the row with the title in "Моя музыка", waits until it plays and returns the row. */
    private static AudioItemView playRow(final BaseActivity activity, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the row's title is on the page, that is, once the list has
                // loaded.
                return find(top(activity).getView(), title) != null;
            }
        });
        tap(find(top(activity).getView(), title));
        waitPlaying(title);
        // Running the pending work lets the row show its playing state before it is returned.
        idle();
        return row(top(activity).getView(), title);
    }

    /** Opens the player page from the bar's player button. */
    private static View openPlayer(BaseActivity activity) {
        // Menu item 1 is the player button. Its action is performed directly, without a tap.
        first(top(activity).getView(), ActionBar.class).getMenu().performIdentifierAction(1, 0);
        idle();
        assertTrue(top(activity) instanceof PlayerPage);
        return top(activity).getView();
    }

    private static void waitPlaying(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().status == VKPlayer.STATUS_PLAY && title.equals(player().activeAudio.title);
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static ArrayList<String> titles(RecyclerListView list) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof AudioItemView) titles.add(((AudioItemView) list.getChildAt(i)).title.getText().toString());
        return titles;
    }

    private static AudioItemView row(View root, String title) {
        // The row view is the grandparent of its title's text view.
        return (AudioItemView) find(root, title).getParent().getParent();
    }

    private static <T extends View> T first(View view, Class<T> type) {
        return first(view, type, 0);
    }

    private static ImageView button(View view, int drawable) {
        return first(view, ImageView.class, drawable);
    }

    /** The first shown view of the type; with a drawable, the image view that shows it. */
    private static <T extends View> T first(View view, Class<T> type, int drawable) {
        // An invisible view hides its whole subtree, and the search moves on to its siblings.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The cast to ImageView happens only when a drawable is given, and the match compares the
        // resource the drawable was created from.
        if (type.isInstance(view) && (drawable == 0 || ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, drawable);
                // The search is depth-first in child order, so the first match in tree order wins.
                if (found != null) return found;
            }
        return null;
    }
}
