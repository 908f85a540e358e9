package unnamed;

import com.google.gson.Gson;
import com.landalor.launcher.LauncherGui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches the published patch zip and applies it to a version's client jar through PatchApplier.
 * The zip holds the patch config JSON and the .patch files laid out like the source tree.
 */
public final class PatchZipApplier {

    private static final String PATCH_CONFIG_FILE = "patch-config.json";

    private final String baseDir;

    public PatchZipApplier(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Returns the zip's SHA-1 once its patches are in the client jar, or null when no zip is
     * published or its hash equals patchZipHash. Throws when the patches cannot be applied.
     */
    public String applyPatches(String version, String patchZipHash, LauncherGui gui) throws Exception {
        Path zipFile = Paths.get(baseDir, "patches.zip");
        // Deleted first, as downloadFile would accept any existing file without a hash.
        Files.deleteIfExists(zipFile);
        String[] result = VersionInstaller.downloadFile(VersionInstaller.DOWNLOADS_URL + "/patches.zip", zipFile.toString(), null, gui);
        if (!Boolean.parseBoolean(result[0])) {
            if ("HTTP 404".equals(result[1])) {
                gui.log("No patches published");
                return null;
            }
            throw new IOException("Failed to download patches: " + result[1]);
        }

        String zipHash = JarHasher.hash(zipFile);
        if (zipHash.equals(patchZipHash)) {
            gui.log("Patches are up to date");
            return null;
        }

        // Patches always start from the unpatched jar, kept as the .original backup.
        Path clientJar = Paths.get(baseDir, "versions", version, version + ".jar");
        Path originalBackup = clientJar.resolveSibling(version + ".jar.original");
        if (Files.exists(originalBackup)) {
            Files.copy(originalBackup, clientJar, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(clientJar, originalBackup);
        }

        Path patchDir = Paths.get(baseDir, "patches");
        unpack(zipFile, patchDir);
        Path configFile = patchDir.resolve(PATCH_CONFIG_FILE);
        PatchConfig patchConfig = Files.exists(configFile)
                ? new Gson().fromJson(Files.readString(configFile), PatchConfig.class) : new PatchConfig();

        List<Path> libraries = List.of();
        Path librariesDir = Paths.get(baseDir, "libraries");
        if (Files.exists(librariesDir)) {
            try (Stream<Path> walk = Files.walk(librariesDir)) {
                libraries = walk.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList());
            }
        }

        gui.log("Applying patches...");
        PatchApplier applier = new PatchApplier(Paths.get(baseDir, "patch-work"), gui);
        if (!applier.applyCodePatches(clientJar, patchDir, libraries, patchConfig)) {
            throw new IOException("code patches could not be applied");
        }
        return zipHash;
    }

    /** Unpacks the zip into a fresh dir, refusing entries whose path would leave it. */
    private static void unpack(Path zipFile, Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
        Path root = dir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Invalid patch zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target);
                }
            }
        }
    }
}
