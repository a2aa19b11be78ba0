/*
 * Holds a byte size and item id for one audio, filled from a local file's length or an HTTP
 * Content-Length, and renders itself as a small JSON object.
 */
package kidl.player.is;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class MusicInfo {

    public long size = 0;
    public String itemId = null;


    public static MusicInfo getFileInfo(File file, String id) {
        MusicInfo mi = new MusicInfo();
        mi.itemId = id;
        // File.length returns 0 for a missing file, so a missing file gives size 0 rather than
        // failing.
        mi.size = file.length();
        return mi;
    }

    /**
     * Opens a connection only to read Content-Length. Any failure gives null, and a response with
     * no length gives -1.
     */
    public static MusicInfo getUrlInfo(String url, String id) {
        MusicInfo mi = new MusicInfo();
        mi.itemId = id;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(14000);
            connection.setReadTimeout(20000);
            connection.connect();
            mi.size = connection.getContentLength();
            connection.disconnect();
        } catch (Throwable ignored) {
            return null;
        }
        return mi;
    }

    @Override
    public String toString() {
        // A null itemId prints as the word null inside the quotes, for example
        // {"size":0,"item_id":"null"}.
        return "{\"size\":" + size + ",\"item_id\":\"" + itemId + "\"}";
    }

}
