/*
 * Robolectric tests cover the group chats: their sign-in, the dialog list, an open chat's
 * messages, and sending text, settings and photos. openChats signs in to the main account, opens
 * the chats entry from the bottom bar's menu, and finishes the chat service's own sign-in through
 * Harness.browse. Each test then opens chat 1. shown waits for a message and moves the main
 * looper's clock on by a chosen step at each poll, so timed work such as polling and deletion can
 * fire. It searches only under the input bar's parent, the chat screen. What the server stored is
 * read back with serverMessages, and input reaches the bar's controls by child position.
 */
package kidl.player.is;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import kidl.player.is.api.ChatsAPI;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.views.ChatPhoto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat service: its sign-in, the dialogs, a chat's messages and sending text and photos. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /** Signs in, opens "Общие чаты" from the menu and signs in to the chat service there. */
    private BaseActivity openChats() throws Exception {
        BaseActivity activity = signIn();
        click(activity, "Хорошо");
        cell(activity, "Меню").performClick();
        tapRow(activity, "Общие чаты");
        click(activity, "Войти");
        // No user id is passed, so the redirect keeps the id the server put in it.
        browse(activity, null);
        return activity;
    }

    /** Waits for a list row that shows the text and taps it. */
    private static void tapRow(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the activity's own view is searched here, not a dialog that may be showing.
                return find(activity.getWindow().getDecorView(), text) != null;
            }
        });
        tap(find(activity.getWindow().getDecorView(), text));
    }

    /** Waits, with the clock running, until the chat screen shows the text; returns its view. */
    private static TextView shown(final Activity activity, final String text, final long stepMs) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the clock by the step so delayed tasks come due. A step of 0
                // only runs what is already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
                return find((View) activity.findViewById(R.id.input).getParent(), text) != null;
            }
        });
        // The view is looked up again after the wait so the caller can check its size and parent.
        return (TextView) find((View) activity.findViewById(R.id.input).getParent(), text);
    }

    /** The stand-in's messages of chat 1, newest first. */
    private static JSONArray serverMessages() throws Exception {
        // The server lists chat 1's messages newest first, which the index checks below rely on.
        return new JSONObject(get(base + "/v1/?method=getMessages&access_token=chattoken1001&id=1")).getJSONArray("items");
    }

    /** The input's camera button, text field and send button. */
    private static View input(Activity activity, int index) {
        // Child 1 of the input layout holds the three controls. The index depends on their order
        // in that layout.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.input)).getChildAt(1)).getChildAt(index);
    }

    @Test
    public void signsInSeesDialogsAndNewMessagesArriveInOpenChat() throws Exception {
        BaseActivity activity = openChats();
        assertTrue(ChatsAPI.instance().isLogin());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(screen(activity)).contains("Общий чат");
            }
        });
        ArrayList<String> texts = texts(screen(activity));
        // The dialog list's order is checked through the order of texts in the view tree.
        assertTrue(texts.indexOf("Музыка девяностых") < texts.indexOf("Общий чат"));
        // Each dialog row previews its last message as the sender's name, a colon and the text.
        assertTrue(texts.contains("Мария Смирнова: Я помню!"));
        assertTrue(texts.contains("Алексей Козлов: Привет, Мария"));

        tapRow(activity, "Общий чат");
        shown(activity, "Привет, Мария", 0);
        texts = texts((View) activity.findViewById(R.id.input).getParent());
        // Inside the chat, the earlier greeting is placed before the reply.
        assertTrue(texts.indexOf("Всем привет!") < texts.indexOf("Привет, Мария"));
        assertTrue(texts.contains("Мария Смирнова"));

        // The same user writes from another device; the open chat's polling shows it.
        JSONObject sent = new JSONObject(get(base + "/v1/?method=sendMessage&access_token=chattoken1001&id=1&text="
                + URLEncoder.encode("Кто со мной на концерт?", "UTF-8")));
        // The server credits a message sent with this token to the signed-in user, so the chat
        // must show it as that user's own.
        assertEquals("Иван Петров", sent.getJSONObject("item").getJSONObject("from").getString("name"));
        // One-second steps let the chat's periodic fetch fire until the message arrives.
        shown(activity, "Кто со мной на концерт?", 1000);

        // The service no longer takes the token: the request signs the user out of the chats.
        ChatsAPI.instance().setLogin("revoked");
        // Any request answered with the rejected token must clear the chat login.
        ChatsAPI.instance().send(new VKApiParams("getDialogs"));
        assertFalse(ChatsAPI.instance().isLogin());
    }

    @Test
    public void sendsTextAndTextWithSettings() throws Exception {
        BaseActivity activity = openChats();
        tapRow(activity, "Общий чат");
        shown(activity, "Привет, Мария", 0);
        input(activity, 2).performClick();
        ((EditText) input(activity, 1)).setText("Сейчас буду");
        // A poll that falls due while the text is sent leaves the send to finish.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5700));
        input(activity, 2).performClick();
        shown(activity, "Сейчас буду", 0);
        // No dialog opened by the send may still show once the text is in the chat.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ((EditText) input(activity, 1)).setText("Секрет");
        // A long press on send opens the settings dialog instead of sending at once.
        input(activity, 2).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.is_anon)).setChecked(true);
        ((NumberPicker) dialog.findViewById(R.id.text_size)).setValue(18);
        ((NumberPicker) dialog.findViewById(R.id.time_delete)).setValue(3);
        click(activity, "Отправить");
        TextView secret = shown(activity, "Секрет", 0);
        // The chosen size is applied in dp and compared within one pixel.
        assertEquals(UI.dp(18), secret.getTextSize(), 1);
        // The anonymous label sits in the same message view as the text.
        assertTrue(texts((View) secret.getParent()).contains("Анонимное сообщение"));

        JSONArray items = serverMessages();
        // Chat 1 now holds four messages, newest first: the secret, then the plain text.
        assertEquals(4, items.length());
        assertEquals("Секрет", items.getJSONObject(0).getString("message"));
        // The anonymous message is stored with from_id 2.
        assertEquals(2, items.getJSONObject(0).getInt("from_id"));
        assertEquals(18, items.getJSONObject(0).getInt("text_size"));
        // The check below expects this message to disappear after the three seconds picked.
        assertEquals(1, items.getJSONObject(0).getInt("snap"));
        assertEquals("Сейчас буду", items.getJSONObject(1).getString("message"));
        // out is 1 for the plain text the user sent.
        assertEquals(1, items.getJSONObject(1).getInt("out"));

        // Three seconds on, the server drops the text and the chat shows it deleted.
        shown(activity, "Сообщение удалено. Его успели увидеть 0 раз", 1000);
        // The original text must be gone, not just joined by the deletion notice.
        assertNull(find((View) activity.findViewById(R.id.input).getParent(), "Секрет"));
    }

    @Test
    public void sendsPhotoFromGallery() throws Exception {
        BaseActivity activity = openChats();
        tapRow(activity, "Общий чат");
        shown(activity, "Привет, Мария", 0);
        // Writes the fixed image bytes to a cache file that is returned as the gallery's pick.
        File picture = new File(activity.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGO4Ge0FQQxwFgBc9gj17fyDTwAAAABJRU5ErkJggg==", 0));
        out.close();
        // Granting storage up front keeps the photo flow from stopping at a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ((EditText) input(activity, 1)).setText("Смотри");
        // The camera button opens a chooser of sources, and its item 1 leads to the gallery.
        input(activity, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Idling lets the chosen item start the picker, so the started intent can be taken next.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picker's result is fed back by hand, with the cache file's Uri as the picked data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ViewGroup body = (ViewGroup) shown(activity, "Смотри", 0).getParent();
        // The photo view is added as the last child of the message body, after the text.
        assertTrue(body.getChildAt(body.getChildCount() - 1) instanceof ChatPhoto);
        JSONObject sent = serverMessages().getJSONObject(0);
        assertEquals("Смотри", sent.getString("message"));
        // The server receives the picture's width and height together with the text.
        assertEquals(3, sent.getInt("photo_width"));
        assertEquals(2, sent.getInt("photo_height"));
    }
}
