package kidl.player.is;

public class PermissionHelper {
    /**
     * Forwards the permission name and listener to AppCenter as a REQUEST_PERMISSION event.
     */
    public static void requestPermission(String p, PermissionListener listener) {
        AppCenter.getInstance().sendEvent(AppCenter.REQUEST_PERMISSION, p, listener);
    }

    public interface PermissionListener {
        void onPermissionResult(boolean isGranted);
    }
}
