/*
 * Wraps a stream and keeps the offset of the next byte for callers that need to know where they
 * are. The two-argument constructor lets a stream that starts partway through data report offsets
 * from that starting point.
 */
package kidl.player.is.audioinfo.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that counts the bytes read and skipped, starting from a given position.
 */
public class PositionInputStream extends FilterInputStream {

    private long position;

    public PositionInputStream(InputStream delegate) {
        this(delegate, 0L);
    }

    public PositionInputStream(InputStream delegate, long position) {
        super(delegate);
        this.position = position;
    }

    @Override
    public int read() throws IOException {
        int data = super.read();
        // -1 at end of stream leaves the position unchanged.
        if (data >= 0) position++;
        return data;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        // A count of 0 or -1 adds nothing.
        if (count > 0) position += count;
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        // skip may move fewer than n bytes, so only the count actually skipped is added.
        long skipped = super.skip(n);
        if (skipped > 0) position += skipped;
        return skipped;
    }

    public long getPosition() {
        return position;
    }
}
