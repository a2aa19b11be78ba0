/*
 * Sign-in tests. A user who signs in ends logged in as 1001 and sees the Моя музыка screen, has a
 * stored list under that user's name, and gets a rating dialog that greets them. A sign-in through
 * which 26604 is handed back shows an authorisation error toast and stays logged out.
 */
package kidl.player.is;

import android.support.v7.app.AlertDialog;

import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void newUserSignsInAndSeesMyMusic() throws Exception {
        final BaseActivity activity = signIn();
        assertEquals(1001, VKApi.instance().userId);
        assertTrue(VKApi.instance().isLogin());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), "Моя музыка") != null;
            }
        });
        // After sign-in the list stored under listName(1001) is not empty.
        assertTrue(VKStorage.getInstance().getList(VKStorage.listName(1001)).length() > 0);
        // The rating dialog is the latest dialog shown, and it must be open with a greeting.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertTrue(texts(rating.getWindow().getDecorView()).contains("Привет"));
    }

    @Test
    public void refusedUserIdIsNotSignedIn() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        click(activity, "Войти через ВКонтакте");
        browse(activity, "26604");
        assertEquals("Ошибка авторизации!", ShadowToast.getTextOfLatestToast());
        assertFalse(VKApi.instance().isLogin());
    }
}
