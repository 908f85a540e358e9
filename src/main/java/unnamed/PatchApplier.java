package unnamed;

import com.landalor.launcher.LauncherCallback;

import io.codechicken.diffpatch.cli.CliOperation;
import io.codechicken.diffpatch.cli.PatchOperation;
import io.codechicken.diffpatch.util.Input;
import io.codechicken.diffpatch.util.LogLevel;
import io.codechicken.diffpatch.util.Output;
import io.codechicken.diffpatch.util.PatchMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Applies code patches to game source code using the Vineflower decompiler and the JDK compiler.
 * 
 * Steps:
 * 1. Decompile game JAR to source using Vineflower (optionally with NeoForged plugins)
 * 2. Copy source files to patched directory
 * 3. Apply patches using diff-patch library
 * 4. Compile patched source files
 * 5. Inject compiled classes back into game JAR
 */
public final class PatchApplier {

    private final Path baseDir;
    /**
     * Output channel for progress, warnings and errors. Expected failures are logged here and
     * reported through return values rather than thrown.
     */
    private final LauncherCallback callback;

    /**
     * Stores both references without checking them; nothing is created on disk until
     * applyCodePatches runs.
     */
    public PatchApplier(Path baseDir, LauncherCallback callback) {
        this.baseDir = baseDir;
        this.callback = callback;
    }

    /**
     * Apply code patches from a directory of .patch files.
     * 
     * @param clientJar Path to the client JAR
     * @param patchDir Directory containing .patch files
     * @param libraries List of library JARs for decompilation and compilation classpath
     * @param patchConfig Patch configuration
     * @return true if patches were applied successfully or there were none
     */
    public boolean applyCodePatches(Path clientJar, Path patchDir, List<Path> libraries, PatchConfig patchConfig) throws IOException {
        callback.log("Starting code patch application...");

        // Counts files ending in .patch at any depth. Files.walk throws when patchDir does not
        // exist, so a missing directory surfaces as an IOException, not as zero patches.
        long patchCount;
        try (Stream<Path> walk = Files.walk(patchDir)) {
            patchCount = walk.filter(p -> p.toString().endsWith(".patch")).count();
        }

        // With no patches the method returns before creating directories or downloading anything,
        // so baseDir and the JAR stay untouched.
        if (patchCount == 0) {
            callback.log("  No code patches found");
            return true;
        }

        callback.log("  Found " + patchCount + " code patches to apply");

        Path decompiledDir = baseDir.resolve("decompiled");
        Path patchedDir = baseDir.resolve("patched-source");
        Path compiledDir = baseDir.resolve("compiled");
        Path extraLibsDir = baseDir.resolve("extra-libs");

        // createDirectories does nothing for directories that already exist, so reruns keep
        // earlier state. Files left in compiled and patched-source by a previous run stay in place
        // and are picked up by the later steps.
        Files.createDirectories(decompiledDir);
        Files.createDirectories(patchedDir);
        Files.createDirectories(compiledDir);
        Files.createDirectories(extraLibsDir);

        List<Path> extraLibs = downloadExtraLibraries(patchConfig, extraLibsDir);
        // Copying the list leaves the caller's list unchanged when extra libraries are appended.
        List<Path> compilationClasspath = new ArrayList<>(libraries);
        compilationClasspath.addAll(extraLibs);

        // Step 1: Decompile game JAR
        callback.log("  Step 1: Decompiling game JAR...");
        if (!decompileGameJar(clientJar, decompiledDir, libraries, patchConfig)) {
            callback.log("  [ERROR] Decompilation failed");
            return false;
        }

        // Step 2: Apply patches
        callback.log("  Step 2: Applying code patches...");
        PatchSummary patchResult = copyAndApplyPatches(patchDir, decompiledDir, patchedDir);
        if (patchResult.failedCount > 0) {
            callback.log("  [WARN] " + patchResult.failedCount + " patches failed to apply");
        }
        callback.log("  Applied " + patchResult.appliedCount + "/" + (patchResult.appliedCount + patchResult.failedCount) + " patches");

        // Step 3: Compile patched source
        callback.log("  Step 3: Compiling patched source...");
        if (!compileSources(patchedDir, compiledDir, compilationClasspath, patchConfig)) {
            callback.log("  [ERROR] Compilation failed");
            return false;
        }

        // Step 4: Inject compiled classes back into JAR
        callback.log("  Step 4: Injecting compiled classes into JAR...");
        int injectedClasses = injectClasses(clientJar, compiledDir);
        callback.log("  Injected " + injectedClasses + " modified classes");

        callback.log("Code patches applied successfully!");
        return true;
    }

    /** Decompile the game JAR using Vineflower. */
    private boolean decompileGameJar(Path clientJar, Path outputDir, List<Path> libraries, PatchConfig patchConfig) throws IOException {
        // feature() is the major release number, e.g. 21 for any 21.0.x runtime.
        int currentJava = Runtime.version().feature();
        if (patchConfig.targetJavaVersion > 0 && currentJava < 21) {
            callback.log("    [ERROR] Java 21+ required for Vineflower plugins (current: " + currentJava + ")");
            callback.log("    [ERROR] Please run with Java 21 or higher");
            return false;
        }
        // This is only a warning, because compileSources later caps --release at the runtime
        // version. Example: target 22 on runtime 21 passes the first check, warns here and
        // compiles with --release 21.
        if (patchConfig.targetJavaVersion > 0 && currentJava < patchConfig.targetJavaVersion) {
            callback.log("    [WARN] Patch config targets Java " + patchConfig.targetJavaVersion + " but running Java " + currentJava);
            callback.log("    [WARN] Compilation may fail with newer Java features");
        }

        Path cacheFile = baseDir.resolve(".decompile-cache-marker");
        Path versionFile = baseDir.resolve(".decompile-version");
        String jarHash = JarHasher.hash(clientJar);

        String decompileVersion = "v2-lvt";  // LVT with local var names
        
        if (Files.exists(cacheFile) && Files.exists(versionFile)) {
            String cachedHash = Files.readString(cacheFile).trim();
            String cachedVersion = Files.readString(versionFile).trim();
            if (cachedHash.equals(jarHash) && cachedVersion.equals(decompileVersion) && hasJavaSources(outputDir)) {
                callback.log("    Using cached decompiled source");
                return true;
            }
        }

        // Clear stale decompiled output if hash or version mismatch
        if (Files.exists(outputDir)) {
            callback.log("    Clearing stale decompiled cache...");
            // Reverse order puts children before their parents, so files are deleted before the
            // directories that hold them. Individual delete failures are swallowed and leave those
            // paths in place.
            try (Stream<Path> walk = Files.walk(outputDir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.delete(p); } catch (IOException ignored) {}
                });
            }
        }
        // Recreates outputDir, which the walk above deleted along with its contents.
        Files.createDirectories(outputDir);

        // Determine Vineflower version from patch config or use default
        String vineflowerVersion = null;
        // Config entries are group:artifact:version strings. The first Vineflower entry with at
        // least three parts supplies the version, e.g. org.vineflower:vineflower:1.11.2 gives
        // 1.11.2.
        if (patchConfig.decompiler != null && patchConfig.decompiler.settings != null && patchConfig.decompiler.settings.libraries != null) {
            for (String lib : patchConfig.decompiler.settings.libraries) {
                if (lib.startsWith("org.vineflower:vineflower:")) {
                    String[] parts = lib.split(":");
                    if (parts.length >= 3) {
                        vineflowerVersion = parts[2];
                        break;
                    }
                }
            }
        }
        // The fallback used when the config names no version; it still goes through isValidVersion
        // in downloadVineflower.
        if (vineflowerVersion == null) {
            vineflowerVersion = "1.11.2";
        }
        
        // Null means an invalid version or a non-200 response. Network errors propagate out of
        // this method as IOException instead.
        Path vineflowerJar = downloadVineflower(vineflowerVersion);
        if (vineflowerJar == null) {
            callback.log("    [ERROR] Failed to obtain Vineflower decompiler");
            return false;
        }

        // Determine NeoForged Vineflower plugins version from patch config or use default
        String pluginsVersion = null;
        if (patchConfig.decompiler != null && patchConfig.decompiler.settings != null && patchConfig.decompiler.settings.libraries != null) {
            for (String lib : patchConfig.decompiler.settings.libraries) {
                if (lib.startsWith("net.neoforged:vineflower-plugins:")) {
                    String[] parts = lib.split(":");
                    if (parts.length >= 3) {
                        pluginsVersion = parts[2];
                        break;
                    }
                }
            }
        }
        if (pluginsVersion == null) {
            pluginsVersion = "0.1.5";
        }
        
        Path pluginsJar = downloadVineflowerPlugins(pluginsVersion);
        if (pluginsJar == null) {
            callback.log("    [WARN] Failed to obtain Vineflower plugins, continuing without them");
        }

        // Build classpath config for decompilation
        Path cpFile = baseDir.resolve("classpath.cfg");
        // Each library that exists becomes one '-e=' line with its absolute path. Libraries that
        // do not exist are left out without a log line.
        StringBuilder cpContent = new StringBuilder();
        for (Path lib : libraries) {
            Path absPath = lib.toAbsolutePath();
            if (Files.exists(absPath)) {
                cpContent.append("-e=").append(absPath).append("\n");
            }
        }
        Files.writeString(cpFile, cpContent.toString());
        
        List<String> cmd = new ArrayList<>();
        // Launches the same Java installation that runs this code, and picks java.exe when the OS
        // name contains 'win'.
        Path javaExe = Paths.get(System.getProperty("java.home"), "bin", 
                System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java");
        cmd.add(javaExe.toAbsolutePath().toString());

        // A fixed 4 GB heap limit for the child JVM, independent of this process's own heap
        // settings.
        cmd.add("-Xmx4g");

        // Combine main decompiler JAR with plugins on classpath
        String separator = System.getProperty("path.separator");
        // path.separator is ';' on Windows and ':' elsewhere, which is the form -cp expects.
        StringBuilder classpath = new StringBuilder();
        classpath.append(vineflowerJar.toAbsolutePath());
        if (pluginsJar != null) {
            classpath.append(separator).append(pluginsJar.toAbsolutePath());
            callback.log("    Using Vineflower with NeoForged plugins");
        }
        
        cmd.add("-cp");
        cmd.add(classpath.toString());
        // Use ConsoleDecompiler directly
        cmd.add("org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler");
        
        // Use decompile args from patch config
        String[] patchArgs = null;
        // Config arguments are used when present and non-empty; otherwise the fixed default list
        // below applies.
        if (patchConfig.decompiler != null && patchConfig.decompiler.settings != null && patchConfig.decompiler.settings.args != null) {
            patchArgs = patchConfig.decompiler.settings.args;
        }
        
        if (patchArgs != null && patchArgs.length > 0) {
            callback.log("    Using decompile args from patch config");
            for (String arg : patchArgs) {
                // Skip arguments with unresolved placeholders
                if (arg.contains("{") && arg.contains("}")) continue;
                cmd.add(arg.replace("\\u003d", "="));
            }
        } else {
            // Default NeoForm decompile args (fallback if patch config doesn't provide)
            callback.log("    Using default NeoForm decompile args");
            cmd.add("--decompile-inner");
            cmd.add("--remove-bridge");
            cmd.add("--decompile-generics");
            cmd.add("--ascii-strings");
            cmd.add("--remove-synthetic");
            cmd.add("--include-classpath");
            cmd.add("--ignore-invalid-bytecode");
            cmd.add("--bytecode-source-mapping");
            cmd.add("--dump-code-lines");
            cmd.add("--indent-string=    "); // 4 spaces
            cmd.add("--log-level=WARN");
        }
        
        // Always added
        cmd.add("--use-lvt-names=true");
        cmd.add("--use-method-parameters=true");
        
        // Passes classpath.cfg through -cfg only when at least one library existed, so an empty
        // file is never handed over.
        if (cpContent.length() > 0) {
            cmd.add("-cfg=" + cpFile.toAbsolutePath());
        }
        
        // The input JAR and the output directory are the last two arguments, after all options.
        cmd.add(clientJar.toAbsolutePath().toString());
        cmd.add(outputDir.toAbsolutePath().toString());

        callback.log("    Running Vineflower decompiler...");

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Relative paths in arguments would resolve against baseDir, although every path added
            // here is absolute.
            pb.directory(baseDir.toFile());
            // Merging stderr into stdout lets one reader drain all output, so the child cannot
            // block on a full stderr pipe while this thread reads stdout.
            pb.redirectErrorStream(true);

            Process process = pb.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                int lineCount = 0;
                // Reads until the child closes its output. The first five lines and any line
                // containing WARN or ERROR are forwarded and the rest are dropped; e.g. the sixth
                // line, if it has neither word, is not logged.
                while ((line = reader.readLine()) != null) {
                    if (line.contains("WARN") || line.contains("ERROR") || lineCount < 5) {
                        callback.log("    " + line);
                    }
                    lineCount++;
                }
            }

            // All output has been consumed by this point, so waitFor returns once the process
            // ends.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                callback.log("    [ERROR] Decompiler exited with code " + exitCode);
                return false;
            }

            // Writing both markers only on a zero exit makes the next run with the same JAR take
            // the cache path.
            Files.writeString(cacheFile, jarHash);
            Files.writeString(versionFile, decompileVersion);
            return true;

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption after
            // this method returns false.
            Thread.currentThread().interrupt();
            callback.log("    [ERROR] Decompilation interrupted");
            return false;
        }
    }

    /** Check if output directory contains any .java source files (up to three levels deep). */
    private static boolean hasJavaSources(Path dir) throws IOException {
        if (!Files.exists(dir)) return false;
        try (Stream<Path> walk = Files.walk(dir, 3)) {
            return walk.anyMatch(p -> p.toString().endsWith(".java"));
        }
    }

    /** Download Vineflower decompiler. */
    private Path downloadVineflower(String version) throws IOException {
        // Validation comes first because the version is spliced into both the cached file name and
        // the download URL.
        if (!isValidVersion(version)) {
            callback.log("    [ERROR] Invalid Vineflower version: " + version);
            return null;
        }

        Path toolsDir = baseDir.resolve("tools");
        Files.createDirectories(toolsDir);

        // Each version gets its own file name, and an existing file is returned without any size
        // or hash check.
        Path vineflowerJar = toolsDir.resolve("vineflower-" + version + ".jar");
        
        if (Files.exists(vineflowerJar)) {
            return vineflowerJar;
        }

        callback.log("    Downloading Vineflower " + version + " decompiler...");
        
        // Uses the Maven Central layout and replaces both {version} placeholders, e.g. 1.11.2
        // gives a path ending in 1.11.2/vineflower-1.11.2.jar.
        String downloadUrl = "https://repo1.maven.org/maven2/org/vineflower/vineflower/{version}/vineflower-{version}.jar"
                .replace("{version}", version);
        
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(downloadUrl).toURL().openConnection();
            conn.setRequestProperty("User-Agent", "SampleClient/1.0");
            // Both timeouts are in milliseconds: 30 s to connect and 60 s of silence per read.
            // Neither caps the total download time.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            
            // Any code other than 200, even another 2xx, returns null before the target file is
            // created.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                callback.log("    [ERROR] Failed to download Vineflower: HTTP " + responseCode);
                return null;
            }
            
            try (InputStream in = conn.getInputStream();
                 OutputStream out = Files.newOutputStream(vineflowerJar)) {
                // Streams the body in 8 KB chunks. The size log uses integer division, so a
                // 2,500-byte file reports 2 KB.
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
                callback.log("    Downloaded Vineflower (" + (totalBytes / 1024) + " KB)");
            }
            
            return vineflowerJar;
            
        } catch (IOException e) {
            // A partial jar would be taken as the cached one on the next run
            Files.deleteIfExists(vineflowerJar);
            // The exception is rethrown after cleanup, so the caller sees the network failure
            // rather than a null.
            throw e;
        } finally {
            // disconnect runs on every exit path, including the early null return for a bad
            // status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Download NeoForged Vineflower plugins JAR.
     * Returns null if the download fails.
     */
    private Path downloadVineflowerPlugins(String version) throws IOException {
        if (!isValidVersion(version)) {
            callback.log("    [WARN] Invalid Vineflower plugins version: " + version);
            return null;
        }

        Path toolsDir = baseDir.resolve("tools");
        Files.createDirectories(toolsDir);
        
        Path pluginsJar = toolsDir.resolve("vineflower-plugins-" + version + ".jar");
        
        // Try cached version first
        if (Files.exists(pluginsJar)) {
            return pluginsJar;
        }
        
        callback.log("    Downloading NeoForged Vineflower plugins " + version + "...");
        
        // A system property can override the repository base. The replace call binds to the string
        // literal before '+' joins it, so only the fixed suffix is scanned for placeholders, never
        // the override.
        String downloadUrl = System.getProperty("landalor.neoforgedMavenUrl", "https://maven.neoforged.net/releases") + "/net/neoforged/vineflower-plugins/{version}/vineflower-plugins-{version}.jar"
                .replace("{version}", version);
        
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(downloadUrl).toURL().openConnection();
            conn.setRequestProperty("User-Agent", "SampleClient/1.0");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                callback.log("    [WARN] Failed to download Vineflower plugins: HTTP " + responseCode);
                return null;
            }
            
            try (InputStream in = conn.getInputStream();
                 OutputStream out = Files.newOutputStream(pluginsJar)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
                callback.log("    Downloaded Vineflower plugins (" + (totalBytes / 1024) + " KB)");
            }
            
            return pluginsJar;
            
        } catch (IOException e) {
            // A partial jar would be taken as the cached one on the next run
            Files.deleteIfExists(pluginsJar);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Check that a version string is a single plain path and URL segment. */
    private static boolean isValidVersion(String version) {
        // Allows only letters, digits, dots, underscores and hyphens. It also rejects '.' and
        // '..', which match the pattern but name the current or parent directory. Example:
        // '1.11.2' passes, while '../x' and '1.0/x' fail.
        return version != null && version.matches("[a-zA-Z0-9._-]+")
            && !version.equals(".") && !version.equals("..");
    }

    /** Download extra compilation libraries listed in the patch config. */
    private List<Path> downloadExtraLibraries(PatchConfig patchConfig, Path outputDir) {
        List<Path> downloaded = new ArrayList<>();
        
        // Config sections that are absent are treated as an empty list of coordinates.
        String[] coords = (patchConfig.extraLibraries != null && patchConfig.extraLibraries.coordinates != null)
            ? patchConfig.extraLibraries.coordinates : new String[0];
        
        if (coords == null || coords.length == 0) {
            return downloaded;
        }
        
        callback.log("  Downloading extra compilation libraries...");
        
        for (String coord : coords) {
            // Coordinates are group:artifact:version with an optional fourth classifier part.
            // Fewer than three parts skip the entry, and parts past the fourth are ignored; e.g.
            // 'a.b:c:1.0:sources' gives classifier 'sources'.
            String[] parts = coord.split(":");
            if (parts.length < 3) {
                callback.log("    [WARN] Invalid library format: " + coord);
                continue;
            }
            
            String groupId = parts[0];
            String artifactId = parts[1];
            String version = parts[2];
            String classifier = parts.length > 3 ? parts[3] : null;
            
            // Security: Validate coordinates to prevent path traversal
            if (!groupId.matches("[a-zA-Z0-9._-]+") ||
                !artifactId.matches("[a-zA-Z0-9._-]+") ||
                !version.matches("[a-zA-Z0-9._-]+") ||
                (classifier != null && !classifier.matches("[a-zA-Z0-9._-]+"))) {
                callback.log("    [WARN] Invalid library coordinates: " + coord);
                continue;
            }
            
            // Group dots become directory separators, as in the Maven repository layout, e.g.
            // 'a.b' maps to 'a/b'.
            String path = groupId.replace('.', '/');
            // Example: artifact c, version 1.0 and classifier sources give c-1.0-sources.jar;
            // without a classifier the name is c-1.0.jar.
            String jarFile = classifier != null 
                ? artifactId + "-" + version + "-" + classifier + ".jar"
                : artifactId + "-" + version + ".jar";
            
            // Jars are cached flat in outputDir by file name only. An existing file is reused
            // without a download.
            Path destPath = outputDir.resolve(jarFile);
            
            if (Files.exists(destPath)) {
                downloaded.add(destPath);
                continue;
            }
            
            // Always fetched from Maven Central, unlike the plugins jar, whose repository base can
            // be overridden.
            String url = "https://repo1.maven.org/maven2/" + path + "/" + artifactId + "/" + version + "/" + jarFile;
            
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                conn.setRequestProperty("User-Agent", "SampleClient/1.0");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                
                int responseCode = conn.getResponseCode();
                // Non-200 responses are logged, and that library is simply absent from the
                // returned list.
                if (responseCode == 200) {
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = Files.newOutputStream(destPath)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    callback.log("    Downloaded " + artifactId + "-" + version);
                    downloaded.add(destPath);
                } else {
                    callback.log("    [WARN] Failed to download " + artifactId + ": HTTP " + responseCode);
                }
            } catch (IOException e) {
                // Each library fails on its own, and the loop continues with the next coordinate.
                callback.log("    [WARN] Failed to download " + artifactId + ": " + e.getMessage());
                // A partial jar would be taken as present on the next run
                destPath.toFile().delete();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        
        // The list keeps config order and holds only jars that were cached or newly downloaded.
        return downloaded;
    }

    /** Applies unified diff patches using the diff-patch library. */
    private PatchSummary copyAndApplyPatches(Path patchDir, Path decompiledDir, Path patchedDir) throws IOException {
        int applied = 0;
        int failed = 0;

        callback.log("    Copying source files...");
        try (Stream<Path> walk = Files.walk(decompiledDir)) {
            // The walk visits a directory before its contents, and each file also creates its
            // parent, so a copy never lacks its target directory.
            walk.forEach(source -> {
                try {
                    Path relative = decompiledDir.relativize(source);
                    Path dest = patchedDir.resolve(relative);
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.createDirectories(dest.getParent());
                        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // Lambdas cannot throw checked exceptions, so the IOException is wrapped here
                    // and unwrapped below to keep the method's throws clause.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // Rethrows the original IOException, so the first copy failure aborts patching
            // entirely.
            throw e.getCause();
        }

        // Find patch files
        List<Path> patchFiles;
        try (Stream<Path> walk = Files.walk(patchDir)) {
            patchFiles = walk.filter(p -> p.toString().endsWith(".patch"))
                .collect(Collectors.toList());
        }

        callback.log("    Applying " + patchFiles.size() + " patches...");

        for (Path patchFile : patchFiles) {
            // The patch path minus '.patch', with backslashes normalized, gives the source path,
            // e.g. a/b/Foo.java.patch under patchDir maps to a/b/Foo.java in both trees.
            String relativePath = patchDir.relativize(patchFile).toString()
                .replace(".patch", "").replace('\\', '/');
            Path originalSource = decompiledDir.resolve(relativePath);
            Path targetSource = patchedDir.resolve(relativePath);

            // A patch whose source does not exist counts as failed; it does not create a new file.
            if (!Files.exists(originalSource)) {
                callback.log("      [SKIP] Source not found: " + relativePath);
                failed++;
                continue;
            }

            try {
                CliOperation.Result result = PatchOperation.builder()
                    .baseInput(Input.SingleInput.path(originalSource))
                    .patchesInput(Input.SingleInput.path(patchFile))
                    .patchedOutput(Output.SingleOutput.path(targetSource))
                    .mode(PatchMode.OFFSET)
                    .level(LogLevel.WARN)
                    .build()
                    .operate();

                // Exit code 0 is the only success. Each patch is counted exactly once, as applied
                // or as failed.
                if (result.exit == 0) {
                    applied++;
                    callback.log("      [OK] " + relativePath);
                } else {
                    failed++;
                    callback.log("      [FAIL] " + relativePath + " (exit: " + result.exit + ")");
                }
            } catch (Exception e) {
                failed++;
                callback.log("      [ERROR] " + relativePath + ": " + e.getMessage());
            }
        }

        return new PatchSummary(applied, failed);
    }

    /** Compile patched Java sources using javax.tools (JDK only). */
    private boolean compileSources(Path sourceDir, Path outputDir, List<Path> classpathJars, PatchConfig patchConfig) throws IOException {

        // All .java files are compiled in one batch, so references between patched and unpatched
        // classes resolve among the sources themselves.
        List<File> sourceFiles;
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            sourceFiles = walk
                .filter(p -> p.toString().endsWith(".java"))
                .map(Path::toFile)
                .collect(Collectors.toList());
        }

        // An empty tree is treated as failure, since there would be nothing to inject.
        if (sourceFiles.isEmpty()) {
            callback.log("    [WARN] No Java source files found");
            return false;
        }

        callback.log("    Compiling " + sourceFiles.size() + " source files...");

        // This returns null on a runtime without the compiler module, such as a plain JRE.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            callback.log("    [ERROR] No Java compiler available (JDK required, not JRE)");
            return false;
        }

        // Build classpath
        String classpath = classpathJars.stream()
            .filter(Files::exists)
            .map(p -> p.toAbsolutePath().toString())
            .collect(Collectors.joining(File.pathSeparator));

        // Compiler options
        List<String> options = new ArrayList<>();
        // Classes are written under outputDir in package directories. Only classpath jars that
        // exist are joined with the platform separator, and -cp is omitted when none exist.
        options.add("-d");
        options.add(outputDir.toAbsolutePath().toString());
        if (!classpath.isEmpty()) {
            options.add("-cp");
            options.add(classpath);
        }
        options.add("-encoding");
        // The source encoding defaults to UTF-8 when the config leaves it null.
        options.add(patchConfig.encoding != null ? patchConfig.encoding : "UTF-8");

        // --release is set only for a positive target and is capped at the runtime version.
        // Example: target 17 on runtime 21 compiles with --release 17, while target 25 on runtime
        // 21 warns and uses 21.
        if (patchConfig.targetJavaVersion > 0) {
            int runtimeJava = Runtime.version().feature();
            int effectiveTarget = Math.min(patchConfig.targetJavaVersion, runtimeJava);
            if (effectiveTarget < patchConfig.targetJavaVersion) {
                callback.log("    [WARN] Target Java " + patchConfig.targetJavaVersion + " capped to runtime Java " + runtimeJava);
            }
            options.add("--release");
            options.add(String.valueOf(effectiveTarget));
        }
        // Both lint switches only hide warnings about command-line options and deprecation; they
        // do not change whether compilation succeeds.
        options.add("-Xlint:-options");

        // Add warning suppression
        options.add("-Xlint:-deprecation");

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // The same collector receives diagnostics from the file manager and from the compile task.
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);

        try {
            Iterable<? extends JavaFileObject> compilationUnits =
                fileManager.getJavaFileObjectsFromFiles(sourceFiles);

            JavaCompiler.CompilationTask task = compiler.getTask(
                null,
                fileManager,
                diagnostics,
                options,
                null,
                compilationUnits
            );

            // call blocks until javac finishes and returns false if any error was reported.
            boolean success = task.call();

            // Log compilation diagnostics
            int errors = 0;
            int warnings = 0;
            // Only the first 10 errors are logged in full, and warnings are only counted. Example:
            // 14 errors log 10 lines followed by '... and 4 more errors'.
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                    errors++;
                    if (errors <= 10) {
                        callback.log("    [ERROR] " + formatDiagnostic(diagnostic));
                    }
                } else if (diagnostic.getKind() == Diagnostic.Kind.WARNING) {
                    warnings++;
                }
            }

            if (errors > 10) {
                callback.log("    ... and " + (errors - 10) + " more errors");
            }

            if (success) {
                callback.log("    Compilation successful (" + warnings + " warnings)");
            } else {
                callback.log("    Compilation failed with " + errors + " errors");
            }

            return success;
        } finally {
            // Closed also when getTask or call throws
            fileManager.close();
        }
    }

    /** Format compilation diagnostic for logging. */
    private String formatDiagnostic(Diagnostic<? extends JavaFileObject> diagnostic) {
        StringBuilder sb = new StringBuilder();
        
        // A diagnostic not tied to a file has a null source and is printed as the bare message.
        if (diagnostic.getSource() != null) {
            String fileName = diagnostic.getSource().getName();
            // Extract just the filename without path
            int lastSlash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
            if (lastSlash >= 0) {
                fileName = fileName.substring(lastSlash + 1);
            }
            sb.append(fileName).append(":").append(diagnostic.getLineNumber()).append(": ");
        }
        
        // getMessage(null) renders the text in the default locale.
        sb.append(diagnostic.getMessage(null));
        return sb.toString();
    }

    /** Inject compiled .class files back into the client JAR. */
    private int injectClasses(Path clientJar, Path compiledDir) throws IOException {

        // Collect all compiled classes
        Map<String, byte[]> classesToInject = new LinkedHashMap<>();
        
        // Keys are compiledDir-relative paths with forward slashes, the form zip entry names use,
        // e.g. a/b/Foo.class and a/b/Foo$1.class.
        try (Stream<Path> walk = Files.walk(compiledDir)) {
            walk.filter(p -> p.toString().endsWith(".class"))
                .forEach(classFile -> {
                    try {
                        String relativePath = compiledDir.relativize(classFile).toString()
                            .replace('\\', '/');
                        byte[] data = Files.readAllBytes(classFile);
                        classesToInject.put(relativePath, data);
                    } catch (IOException e) {
                        // An unreadable class file is skipped with a warning, so any original JAR
                        // entry for it is kept.
                        callback.log("    [WARN] Failed to read: " + classFile);
                    }
                });
        }

        // With nothing compiled, the JAR is left untouched.
        if (classesToInject.isEmpty()) {
            callback.log("    No classes to inject");
            return 0;
        }

        // Create new JAR with replaced classes
        Path tempJar = clientJar.resolveSibling(clientJar.getFileName() + ".tmp");

        // The new JAR is written to a sibling '.tmp' file and moved over clientJar only after both
        // zip handles close, so an exception while copying leaves the original JAR in place.
        try (ZipFile sourceJar = new ZipFile(clientJar.toFile());
             ZipOutputStream destJar = new ZipOutputStream(Files.newOutputStream(tempJar))) {

            Set<String> replacedEntries = classesToInject.keySet();

            Enumeration<? extends ZipEntry> entries = sourceJar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Upper-casing makes the signature check case-insensitive, and substring(9) drops
                // the 'META-INF/' prefix so the suffix and SIG- tests see the rest of the name.
                // Example: 'META-INF/CERT.SF' and 'META-INF/sig-x' are dropped, while
                // 'META-INF/MANIFEST.MF' is kept.
                String upper = entryName.toUpperCase();

                // Strip signature files — patched classes invalidate signatures.
                if (upper.startsWith("META-INF/") && (
                    upper.substring(9).endsWith(".SF") ||
                    upper.substring(9).endsWith(".RSA") ||
                    upper.substring(9).endsWith(".DSA") ||
                    upper.substring(9).endsWith(".EC") ||
                    upper.substring(9).startsWith("SIG-")
                )) {
                    continue;
                }

                // The new entry is built from the name alone, so other metadata of the original
                // entry is not carried over.
                destJar.putNextEntry(new ZipEntry(entryName));

                // Lookup is by exact entry name, so a compiled class replaces only the entry with
                // the same path.
                if (replacedEntries.contains(entryName)) {
                    // Replace with compiled version
                    destJar.write(classesToInject.get(entryName));
                } else {
                    // Copy original
                    try (InputStream in = sourceJar.getInputStream(entry)) {
                        // Each original entry is streamed straight from the source JAR into the
                        // new one.
                        in.transferTo(destJar);
                    }
                }

                destJar.closeEntry();
            }

            // Add new classes that didn't exist in original JAR
            for (Map.Entry<String, byte[]> entry : classesToInject.entrySet()) {
                // Compiled classes with no matching entry, such as newly added classes, are
                // appended after all original entries.
                ZipEntry existingEntry = sourceJar.getEntry(entry.getKey());
                if (existingEntry == null) {
                    destJar.putNextEntry(new ZipEntry(entry.getKey()));
                    destJar.write(entry.getValue());
                    destJar.closeEntry();
                }
            }
        }

        // Replace original with patched JAR
        Files.move(tempJar, clientJar, StandardCopyOption.REPLACE_EXISTING);
        // The count covers every compiled class written, whether it replaced an entry or was
        // added.
        return classesToInject.size();
    }

    /** Summary of patch application results. */
    static final class PatchSummary {
        /**
         * Number of patches whose operation exited with 0.
         */
        final int appliedCount;
        /**
         * Number of patches whose source was absent, whose operation returned non-zero, or that
         * threw. Together with appliedCount, it equals the number of .patch files found.
         */
        final int failedCount;
        
        /**
         * A plain holder with no validation; both counts are fixed at construction.
         */
        PatchSummary(int appliedCount, int failedCount) {
            this.appliedCount = appliedCount;
            this.failedCount = failedCount;
        }
    }
}
