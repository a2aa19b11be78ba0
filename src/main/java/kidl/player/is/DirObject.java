/*
 * Pairs a folder path with a display label; with no label given, the last path segment is used,
 * e.g. "/a/Music" gives "Music".
 */
package kidl.player.is;

import android.text.TextUtils;

public class DirObject {
    public String dir;
    public String title;

    public DirObject(String _dir, String _title)
    {
        dir = _dir;
        title = _title;

        if(TextUtils.isEmpty(title)) {
            try {
                String[] names = dir.split("/");
                title = names[Math.abs(names.length - 1)];
            } catch (Throwable ignored) {
            }
        }
    }
}
