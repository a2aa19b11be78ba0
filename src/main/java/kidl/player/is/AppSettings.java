/*
 * Keeps one lazily created settings object backed by the "settings" SharedPreferences file. The
 * constructor loads the stored folder, show_size (default false) and swipe_back (default true).
 * Each setter updates its field and writes the value back with apply(). folder() turns the stored
 * folder, or a chain of storage fallbacks, into a usable path.
 */
package kidl.player.is;

import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Context.MODE_PRIVATE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class AppSettings {

    /**
     * Null when nothing is stored; it can hold a file path or a content: string.
     */
    private String folder;
    private SharedPreferences sharedPreferences;

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Public field: assigning it directly skips both persistence and the UPDATE_LIST event that
     * setShowSize sends.
     */
    public boolean showSize;

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
        Application.context.getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putBoolean("show_size", this.showSize).apply();
        // Only the show-size change raises an event; setSwipeBack raises none.
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
    }

    public boolean swipeBack;

    public void setSwipeBack(boolean swipeBack) {
        this.swipeBack = swipeBack;
        Application.context.getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putBoolean("swipe_back", this.swipeBack).apply();
    }

    /**
     * volatile makes the double-checked locking below publish a fully constructed object to other
     * threads.
     */
    private static volatile AppSettings Instance = null;

    public static AppSettings instance() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read.
        AppSettings localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppSettings.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppSettings();
                }
            }
        }
        return localInstance;
    }

    public AppSettings() {
        // Application.context is assigned in Application.onCreate, so constructing this before
        // then throws NullPointerException.
        sharedPreferences = Application.context.getSharedPreferences("settings", MODE_PRIVATE);
        folder = sharedPreferences.getString("folder", null);
        showSize = sharedPreferences.getBoolean("show_size", false);
        swipeBack = sharedPreferences.getBoolean("swipe_back", true);
    }

    /**
     * Returns null when write-storage permission is missing. With no stored folder, it tries the
     * SD folder, then secondary storage, then the app files directory. It returns their Music
     * subfolder, created if absent. That subfolder stays in memory and is not saved.
     */
    public String folder() {
        String result = null;
        if (ContextCompat.checkSelfPermission(Application.context, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
            // isEmpty treats both null and "" as no folder set.
            if (TextUtils.isEmpty(folder)) {
                folder = Helper.getSDFolder();
                try {
                    if (folder == null) {
                        // fall back to the secondary storage, if it is writable
                        folder = System.getenv("SECONDARY_STORAGE");
                        // When SECONDARY_STORAGE is unset, folder is null and new File(null)
                        // throws NullPointerException, so the catch below falls through to the app
                        // files directory.
                        File sdPath = new File(folder);
                        File sdDir = new File(sdPath.getAbsolutePath());
                        if (!sdDir.exists()) sdDir.mkdirs();
                        if (!sdDir.canWrite()) {
                            folder = null;
                        } else {
                            folder = sdDir.getAbsolutePath();
                        }
                    }
                } catch (Throwable e) {
                    folder = null;
                }
                if (folder == null) {
                    try {
                        folder = Helper.getFilesDirFixed().toString();
                        File dir = new File(folder);
                        if (!dir.canWrite()) {
                            dir = new File("");
                        }
                        folder = dir.toString();
                    } catch (Throwable e) {
                        folder = null;
                    }
                }
                // Last fallback is the absolute form of the empty relative path.
                if (folder == null) {
                    folder = new File("").getAbsolutePath();
                }
                // For example, folder "/storage/sdcard0" becomes "/storage/sdcard0/Music".
                File path = new File(folder + "/Music");
                if (!path.exists()) path.mkdirs();
                // Writing the field means later calls take the branch that only checks that the
                // folder exists and is readable.
                result = folder = path.getAbsolutePath();
            } else if (folder.startsWith("content:")) {
                // content: strings come back without any file-system check.
                result = folder;
            } else {
                File file = new File(folder);
                if (file.exists() && file.canRead()) {
                    result = folder;
                } else {
                    try {
                        result = Helper.getCacheDir().getAbsolutePath();
                    } catch (Throwable ignored) {
                        result = Helper.getFilesDirFixed().getAbsolutePath();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Saved right away with apply(); folder() checks this path before it returns it.
     */
    public void setFolder(String folder) {
        this.folder = folder;
        Application.context.getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("folder", this.folder + "").apply();
    }
}
