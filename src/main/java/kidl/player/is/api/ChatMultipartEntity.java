/*
 * Builds a photo upload body in three parts: a head with the part headers, the raw file bytes, and
 * a closing boundary. getContentLength adds the three lengths, getContentType gives the header
 * naming the same boundary, and writeTo streams the parts in that order to the caller's stream.
 */
package kidl.player.is.api;

import android.support.v4.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart/form-data body holding one JPEG file in the field "photo".
 */
public class ChatMultipartEntity {

    private final File file;
    private final boolean reportProgress;
    /**
     * Taken from the clock at construction, so the head, tail and Content-Type header agree only
     * when all come from the same instance.
     */
    private final String boundary = "----ChatBoundary" + System.currentTimeMillis();
    private final byte[] head;
    private final byte[] tail;

    /**
     * With reportProgress, writeTo tells OnSendPhoto.onProgress how much of the file is sent.
     */
    public ChatMultipartEntity(File file, boolean reportProgress) {
        this.file = file;
        this.reportProgress = reportProgress;
        try {
            head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"photo\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8");
            // UTF-8 is always available in Java, so the IOException branch only satisfies the
            // checked exception.
            tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getContentLength() {
        // Must equal what writeTo writes, so the file must not change size between this call and
        // writeTo.
        return head.length + file.length() + tail.length;
    }

    public Pair<String, String> getContentType() {
        return new Pair<>("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Streams the body, reporting 0 to 100 percent of the file on the calling thread.
     */
    public void writeTo(OutputStream out, ChatUploadPhoto.OnSendPhoto onSendPhoto) throws IOException {
        long total = file.length();
        long sent = 0;
        int percent = 0;
        // onSendPhoto is touched only when reportProgress is set, so it may be null otherwise.
        if (reportProgress) onSendPhoto.onProgress(0);
        out.write(head);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sent += len;
                // Counts file bytes only, not head or tail: a 20000-byte file after the first
                // 8192-byte read gives 819200 / 20000 = 40. An empty file never enters the loop,
                // so total 0 is not divided by.
                int now = (int) (sent * 100 / total);
                // Reports only when the whole percent changes, so each value is sent at most once
                // per call.
                if (reportProgress && now != percent) {
                    percent = now;
                    onSendPhoto.onProgress(percent);
                }
            }
        } finally {
            in.close();
        }
        // The closing boundary ends the body; flush pushes buffered bytes out before the caller
        // reads the response.
        out.write(tail);
        out.flush();
    }
}
