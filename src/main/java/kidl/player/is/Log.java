/*
 * Thin static wrappers that send error-level messages to the Android log.
 */
package kidl.player.is;

public class Log {

    public static void e(String tag, String text) {
        android.util.Log.e(tag, text);
    }

    public static void throwable(Throwable e) {
        android.util.Log.e("Throwable", String.valueOf(e));
    }
}
