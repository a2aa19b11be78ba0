/*
 * Pairs an item id with a size in bytes, taken either from a local file's length or from the
 * content length a server reports for a URL, and prints the pair as a one-line JSON object.
 */
package kidl.player.is.audioinfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class MusicInfo {

    public long size = 0;
    public String itemId = null;

    public static MusicInfo getFileInfo(File file, String item_id) {
        MusicInfo info = new MusicInfo();
        info.itemId = item_id;
        // File.length gives 0 for a missing file, so a missing file is not told apart from an
        // empty one.
        info.size = file.length();
        return info;
    }

    public static MusicInfo getUrlInfo(String url, String item_id) {
        MusicInfo info = new MusicInfo();
        info.itemId = item_id;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(14000);
            conn.setReadTimeout(20000);
            conn.connect();
            // Size is -1 when the server sends no length; any failure to open or connect gives null.
            info.size = conn.getContentLength();
            conn.disconnect();
        } catch (Throwable e) {
            return null;
        }

        return info;
    }

    @Override
    public String toString() {
        return "{\"size\":" + size + ",\"item_id\":\"" + itemId + "\"}";
    }
}
