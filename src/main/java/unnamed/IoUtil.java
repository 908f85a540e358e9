/*
 * Stream helpers: reading a whole stream into bytes through a per-thread reusable buffer,
 * splitting bytes into UTF-8 lines, creating a file's parent directories, and wrappers that keep
 * an underlying stream open when they are closed. The private sneakyThrow rethrows checked
 * exceptions without declaring them.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.WillNotClose;

public final class IoUtil {

    /**
     * Each thread gets one 32 KiB buffer, and every readAllBytes call on that thread reuses it
     * instead of allocating a new one.
     */
    private static final ThreadLocal<byte[]> BUFFER = ThreadLocal.withInitial(() -> new byte[0x8000]);

    public static byte[] readAllBytes(@WillNotClose InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = BUFFER.get();
        int readSize;
        // read returns -1 only at end of stream; the caller's stream is left open.
        while ((readSize = in.read(buffer)) != -1) {
            out.write(buffer, 0, readSize);
        }

        return out.toByteArray();
    }

    public static List<String> readLines(byte[] array) {
        return decodeLines(array, StandardCharsets.UTF_8);
    }

    private static List<String> decodeLines(byte[] array, Charset encoding) {
        // lines() splits on line feed, carriage return or both; the reader only wraps an in-memory
        // array, and any IOException is rethrown unwrapped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(array), encoding))) {
            return reader.lines().collect(Collectors.toList());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static Path createParentDirs(Path file) throws IOException {
        // Making the path absolute first means a single-name path like a.txt still has a parent,
        // the working directory.
        file = file.toAbsolutePath();
        Path parent = file.getParent();
        if (Files.notExists(parent)) {
            Files.createDirectories(parent);
        }
        return file;
    }

    public static FilterInputStream unclosableInput(InputStream stream) {
        // close does nothing, so the wrapped stream stays open while reads still pass through.
        return new FilterInputStream(stream) {
            @Override
            public final void close() {
                // Do nothing
            }
        };
    }

    public static FilterOutputStream unclosableOutput(OutputStream stream) {
        // close skips both the flush and the close that FilterOutputStream would otherwise apply
        // to the wrapped stream.
        return new FilterOutputStream(stream) {
            @Override
            public final void close() {
                // Do nothing
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
