/*
 * Adds exact-count reads and skips on top of PositionInputStream, going through this class's own
 * read and skip, and shows getPosition in toString.
 */
package kidl.player.is.audioinfo.mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import kidl.player.is.audioinfo.util.PositionInputStream;

/**
 * Basic MP3 InputStream with position counter
 */
public class MP3Input extends PositionInputStream {

    public MP3Input(InputStream in) throws IOException {
        super(in);
    }

    public MP3Input(InputStream in, long position) {
        super(in, position);
    }

    /**
     * read may return fewer bytes than asked, so the loop resumes at off + n; a return of 0 or -1
     * ends it with EOFException.
     */
    public final void readFully(byte b[], int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int count = read(b, off + n, len - n);
            if (count <= 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    /**
     * A skip of 0 is taken as end of stream, so a stalled source throws rather than looping
     * forever.
     */
    public void skipFully(long n) throws IOException {
        long count = 0;
        while (count < n) {
            long skipped = skip(n - count);
            if (skipped <= 0) {
                throw new EOFException();
            }
            count += skipped;
        }
    }

    @Override
    public String toString() {
        return "mp3[pos=" + getPosition() + "]";
    }

}
