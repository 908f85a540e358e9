/*
 * Hashes a file's contents with SHA-1 by copying its stream through a DigestOutputStream, which
 * updates the digest with every byte written, then formats the 20-byte digest as 40 lowercase hex
 * digits.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class JarHasher {

    /**
     * Returns the file's SHA-1 as 40 lowercase hex digits, the format VersionInstaller compares
     * with.
     */
    public static String hash(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 provider is reported as an IOException, so callers handle only that
            // one checked exception.
            throw new IOException("SHA-1 algorithm not available", e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            in.transferTo(new DigestOutputStream(NullOutputStream.INSTANCE, md));
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
