package unnamed;

import java.io.IOException;

/**
 * What IoUtil.readAllBytes reads from, e.g. {@code inputStream::read}. read fills the start of the
 * buffer and returns how many bytes it put there, or -1 at the end.
 */
@FunctionalInterface
public interface ReadSource {
    int read(byte[] buffer) throws IOException;
}
