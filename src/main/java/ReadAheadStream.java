import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream} wrapper that buffers 1 KiB at a time in front
 * of the underlying source.
 *
 * <p>Mark / reset are not supported; both are no-ops.</p>
 */
public final class ReadAheadStream extends InputStream {

    private InputStream source;

    /** 1 KiB read-ahead window. */
    byte[] buffer;

    /** Index of next byte to return within {@link #buffer}. */
    int position;

    /** Bytes remaining in the current fill, or 0 if empty. */
    int remaining;

    /** {@code true} once close() has been called. */
    private boolean closed;

    /** {@code true} after {@link #fill()} hit end-of-stream. */
    boolean eof;

    public ReadAheadStream(InputStream in) {
        source = in;
        buffer = new byte[1024];
    }

    /**
     * Refill the buffer from the underlying source if the current
     * fill is exhausted. No-op once {@link #eof} has been set.
     */
    final void fill() throws IOException {
        if (closed) {
            throw new IOException("InputStream closed");
        }
        if (eof) {
            return;
        }
        while (remaining == 0) {
            position = 0;
            // The loop repeats while the source returns 0 bytes and stops at -1.
            remaining = source.read(buffer, 0, 1024);
            if (remaining == -1) {
                eof = true;
                return;
            }
        }
    }

    public final int read() throws IOException {
        fill();
        if (eof) {
            return -1;
        }
        --remaining;
        return buffer[position++] & 0xFF;
    }

    public final int read(byte[] dest) throws IOException {
        return read(dest, 0, dest.length);
    }

    public final int read(byte[] dest, int offset, int length) throws IOException {
        fill();
        if (eof) {
            return -1;
        }
        // A read returns at most what is left in the current fill, which can be fewer than the
        // bytes asked for.
        int toCopy = Math.min(length, remaining);
        System.arraycopy(buffer, position, dest, offset, toCopy);
        remaining -= toCopy;
        position += toCopy;
        return toCopy;
    }

    public final long skip(long n) throws IOException {
        long skipped = 0L;
        while (n > 0L) {
            fill();
            if (eof) {
                break;
            }
            // Casting n to int can overflow for skips larger than Integer.MAX_VALUE.
            int skip = Math.min((int) n, remaining);
            remaining -= skip;
            position += skip;
            n -= skip;
            skipped += skip;
        }
        return skipped;
    }

    public final int available() {
        // This counts only bytes already buffered; the source is not queried.
        return remaining;
    }

    /** Close the underlying source (if still open) and clear the buffer. */
    public final void close() throws IOException {
        // After close, fill() throws, and with it every read.
        closed = true;
        if (source != null) {
            source.close();
            source = null;
        }
        buffer = null;
    }

    /** No-op. */
    public final synchronized void mark(int readlimit) {}

    /** No-op. */
    public final synchronized void reset() {}

    /** Always returns {@code false}. */
    public final boolean markSupported() {
        return false;
    }
}
