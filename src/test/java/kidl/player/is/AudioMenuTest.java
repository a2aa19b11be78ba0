/*
 * Robolectric tests drive the menu that opens on a long press of a track in the user's own list,
 * and check the effects on screen and on the server. Each test starts with myMusic to sign in and
 * load the list. It then uses row, which waits for a view with exact text and presses it, to
 * long-press a track and tap a menu item. Results are read back from the server Harness started,
 * through api, after waitForToast or waitForPage confirms that the background work has finished.
 * Every wait goes through Harness.waitFor, which idles the main looper between polls so network
 * replies and list loads can land.
 */
package kidl.player.is;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;

/** The menu of a track (long click on its row): add, delete, search, similar, lyrics, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioMenuTest {

    @Test
    public void menuOfFilteredRowDeletesThatAudio() throws Exception {
        BaseActivity activity = myMusic();
        // Typing the query without submitting it filters the list in place. The later checks
        // expect the other track to survive, so the delete must act on the filtered row's own
        // track.
        SearchView search = (SearchView) first(top(activity).getView(), Toolbar.class).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("огни", false);
        row(activity, "Огни города", true);
        // screen returns the dialog's view while one shows, so this finds the menu header, which
        // joins artist and title with " - ".
        assertTrue(texts(screen(activity)).contains("Северный ветер - Огни города"));
        row(activity, "Удалить", false);
        waitForToast("Удалено");
        // The deletion is checked in the server's copy of the list, not only on screen.
        String mine = api("audio.get");
        assertFalse(mine.contains("Огни города"));
        assertTrue(mine.contains("Дорога домой"));
    }

    @Test
    public void similarTrackIsAddedToOwnAudioAfterCaptcha() throws Exception {
        final BaseActivity activity = myMusic();
        row(activity, "Огни города", true);
        // The similar item opens a new page of other tracks, and a long press there opens that
        // track's own menu.
        row(activity, "Найти похожие", false);
        row(activity, "Перекрёсток", true);
        // The page carries its title and the source track as artist - title, which shows the list
        // was built from that track.
        assertTrue(texts(top(activity).getView()).containsAll(java.util.Arrays.asList("Похожие", "Северный ветер - Огни города")));
        row(activity, "Добавить себе", false);
        // Adding makes the server ask for a captcha, so this polls until the confirmation dialog's
        // title shows.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(activity), "Подтверждение") != null;
            }
        });
        // The dialog is kept so the test can later check that this exact dialog closed after the
        // code was sent.
        android.app.Dialog captcha = ShadowDialog.getLatestDialog();
        first(screen(activity), EditText.class).setText("ab12");
        // Sent with the keyboard's send action, which closes the dialog as the button does.
        first(screen(activity), EditText.class).onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("Добавлено");
        assertFalse(captcha.isShowing());
        assertTrue(api("audio.get").contains("Перекрёсток"));
    }

    @Test
    public void menuSearchesArtistAndShowsLyricsOrTheirAbsence() throws Exception {
        final BaseActivity activity = myMusic();
        row(activity, "Дорога домой", true);
        // The search item's label carries the artist's name. Choosing it opens results that
        // include another of that artist's tracks.
        row(activity, "Искать: Северный ветер", false);
        waitForPage(activity, "Перекрёсток");
        // Back returns to the own list so the next long press finds its row.
        activity.onBackPressed();
        row(activity, "Дорога домой", true);
        row(activity, "Текст песни", false);
        // find compares a view's whole text, so the lyrics are matched as one string with their
        // line breaks.
        waitForPage(activity, "Дорога домой, огни вдали,\nМы снова вместе, только подожди.\nДорога домой, и ветер в лицо,\nЯ возвращаюсь на своё крыльцо.");
        activity.onBackPressed();
        row(activity, "Огни города", true);
        row(activity, "Текст песни", false);
        // The other track has no lyrics on the server, so the page shows the not-found text
        // instead.
        waitForPage(activity, "Текст не найден.");
    }

    @Test
    public void shareGoesToWallAfterCaptchaAndToDialogWithTheWrittenText() throws Exception {
        final BaseActivity activity = myMusic();
        row(activity, "Огни города", true);
        row(activity, "Поделиться", false);
        // The wall entry of the share list opens a dialog for the post's text.
        row(activity, "Запись", false);
        first(screen(activity), EditText.class).setText("Послушай это");
        // The first send makes the server ask for a captcha. The second, with the code field still
        // empty, keeps the dialog open and shows a toast asking for the code.
        click(activity, "Отправить");
        click(activity, "Отправить");
        assertEquals("Нужно ввести код с картинки", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen(activity)).contains("Подтверждение"));
        // Nothing has reached the wall yet: its count is still zero.
        assertEquals(0, new JSONObject(api("wall.get")).getJSONObject("response").getInt("count"));
        first(screen(activity), EditText.class).setText("ab12");
        click(activity, "Отправить");
        waitForToast("Отправлено");
        // The newest post comes first in items, and its attachment must be the shared track.
        JSONObject post = new JSONObject(api("wall.get")).getJSONObject("response").getJSONArray("items").getJSONObject(0);
        assertEquals("Послушай это", post.getString("text"));
        assertEquals("Огни города", post.getJSONArray("attachments").getJSONObject(0).getJSONObject("audio").getString("title"));

        // For a personal dialog, the message is stored with the peer's user id.
        JSONObject message = shareTo(activity, "Мария Смирнова", "Это тебе");
        assertEquals(1002, message.getInt("user_id"));
        assertEquals("Это тебе", message.getString("body"));
        // A group dialog shows by its title and gets the text as a chat message.
        message = shareTo(activity, "Музыкальный клуб", "Всем");
        assertEquals(1, message.getInt("chat_id"));
        assertEquals("Всем", message.getString("body"));
    }

    /** Shares "Огни города" to the dialog with the text; gives the message the server then lists first. */
    private static JSONObject shareTo(BaseActivity activity, String dialog, final String text) throws Exception {
        row(activity, "Огни города", true);
        row(activity, "Поделиться", false);
        row(activity, dialog, false);
        first(screen(activity), EditText.class).setText(text);
        click(activity, "Отправить");
        // The message reaches the server after the click returns, so this polls the dialog list
        // for the text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("messages.getDialogs").contains(text);
            }
        });
        // Returns the first dialog's message, which relies on the server listing the dialog just
        // written to first.
        return new JSONObject(api("messages.getDialogs")).getJSONObject("response")
                .getJSONArray("items").getJSONObject(0).getJSONObject("message");
    }

    /** Signs in and waits for the own audio list. */
    private static BaseActivity myMusic() throws Exception {
        final BaseActivity activity = signIn();
        // Closes the dialog shown after sign-in, then waits for a known track so the list has
        // loaded.
        click(activity, "Хорошо");
        waitForPage(activity, "Огни города");
        return activity;
    }

    private static void waitForPage(final BaseActivity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the top page's view is searched, so text in a menu that still shows does
                // not satisfy the wait.
                return find(top(activity).getView(), text) != null;
            }
        });
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // equals is called on the expected text, so a null result before any toast simply
                // reads as false.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The server's reply to a method called with the seed user's token. */
    private static String api(String method) throws Exception {
        return get(base + "/method/" + method + "?access_token=vktoken1001");
    }

    /** Waits for a list row showing the text and taps or long-presses it. */
    private static void row(final BaseActivity activity, final String text, boolean longPress) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(activity), text) != null;
            }
        });
        // press climbs to the list row and sends real touch events, so the list's own click and
        // long-click handling runs.
        press(find(screen(activity), text), longPress);
    }
}
