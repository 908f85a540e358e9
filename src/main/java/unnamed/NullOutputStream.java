package unnamed;

import java.io.OutputStream;

/**
 * Discards all bytes. Arguments are never checked, and writes after close are still accepted.
 */
public final class NullOutputStream extends OutputStream {
    public static final NullOutputStream INSTANCE = new NullOutputStream();

    @Override
    public final void write(int b) {
        // This method intentionally left blank.
    }

    @Override
    public final void write(byte[] b) {
        // This method intentionally left blank.
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        // This method intentionally left blank.
    }

    @Override
    public final void close() {
        // This method intentionally left blank.
    }

    @Override
    public final void flush() {
        // This method intentionally left blank.
    }
}
