package kidl.player.is;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorage {

    /**
     * "sdCard" is the primary external storage. "externalSdCard", present only when a second
     * volume is mounted, is that volume's root.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<>();
        map.put("sdCard", Environment.getExternalStorageDirectory());
        File[] dirs = ContextCompat.getExternalFilesDirs(Application.context, null);
        if (dirs.length > 1 && dirs[1] != null) {
            // The app folder is <root>/Android/data/<package>/files.
            String path = dirs[1].getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            map.put("externalSdCard", new File(end > 0 ? path.substring(0, end) : path));
        }
        return map;
    }
}
