/*
 * Exact-count reads and skips loop until done and throw EOFException when the stream ends first;
 * the integer readers build 32-bit big-endian values byte by byte.
 */
package kidl.player.is.audioinfo.mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an {@link InputStream} to correctly read the data types used in the ID3v2 data structures
 */
public class ID3v2DataInput {

    private final InputStream input;

    public ID3v2DataInput(InputStream in) {
        this.input = in;
    }

    /**
     * read may return fewer bytes than asked, so the loop resumes at off + n; a return of 0 or -1
     * counts as end of stream.
     */
    public final void readFully(byte b[], int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int count = input.read(b, off + n, len - n);
            if (count <= 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    /**
     * Any failure, a negative length or an early end of stream included, yields a one-byte array
     * instead of an exception.
     */
    public byte[] readFully(int len) throws IOException {
        byte data[] = null;
        try {
            data = new byte[len];
            readFully(data, 0, len);
        } catch (Throwable e) {
            data = new byte[1];
        }
        return data;
    }

    public void skipFully(long n) throws IOException {
        long count = 0;
        while (count < n) {
            long skipped = input.skip(n - count);
            if (skipped <= 0) {
                throw new EOFException();
            }
            count += skipped;
        }
    }

    public byte readByte() throws IOException {
        int ch = input.read();
        if (ch < 0) {
            throw new EOFException();
        }
        return (byte) ch;
    }

    public int readInt() throws IOException {
        // Operands are evaluated left to right, so the first byte read is the most significant: 00
        // 00 01 02 gives 258.
        return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
    }

    public int readSyncsafeInt() throws IOException {
        // Each byte keeps only its low 7 bits, for a 28-bit value: 00 00 02 01 gives 2 << 7 | 1 =
        // 257.
        return ((readByte() & 0x7f) << 21) | ((readByte() & 0x7f) << 14) | ((readByte() & 0x7f) << 7) | (readByte() & 0x7f);
    }
}
