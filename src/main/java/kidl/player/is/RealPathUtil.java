package kidl.player.is;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths for chat photos: a new camera target, and a readable path for a picked image.
 */
public class RealPathUtil {

    private static File cacheDir() {
        File dir = Application.context.getExternalCacheDir();
        return dir != null ? dir : Application.context.getCacheDir();
    }

    /**
     * A new, not yet existing JPEG file in the app's cache folder.
     */
    public static File generatePicturePath() {
        return new File(cacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * A file: URI gives its path. A content: URI gives the MediaStore file when it exists,
     * otherwise a copy of the stream in the cache folder. Returns null on failure.
     */
    public static String getRealPath(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = Application.context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) return path;
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        try {
            InputStream in = Application.context.getContentResolver().openInputStream(uri);
            File file = generatePicturePath();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            } finally {
                in.close();
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
    }
}
