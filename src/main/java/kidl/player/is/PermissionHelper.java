/*
 * Forwards a permission request as an event through AppCenter, handing over the listener that
 * later receives the grant result.
 */
package kidl.player.is;

public class PermissionHelper {
    public static void requestPermission(String permission, PermissionListener listener) {
        AppCenter.getInstance().sendEvent(AppCenter.REQUEST_PERMISSION, permission, listener);
    }

    public interface PermissionListener {
        void onPermissionResult(boolean isGranted);
    }
}
