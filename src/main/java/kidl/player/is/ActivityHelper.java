/*
 * Starting an activity for a result is turned into an AppCenter START_ACTIVITY event that carries
 * the intent and the callback; UI.post sends it.
 */
package kidl.player.is;

import android.content.Intent;

public class ActivityHelper {

    public interface OnResultActivity {
        void onActivityResult(Intent data);
    }

    public static void startActivityForResult(final Intent intent, final OnResultActivity onResultActivity) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.START_ACTIVITY, intent, onResultActivity);
            }
        });
    }
}
