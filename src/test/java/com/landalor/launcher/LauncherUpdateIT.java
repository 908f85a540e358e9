/*
 * Runs the launcher's update check in separate JVMs from a copy of the built jar, against a local
 * StandInServer that publishes a slightly different jar. Each child runs UpdateDriver with the
 * answer to the update question. The child's log files and the jar's hash show the result. A no
 * must leave the running jar unchanged and leave no update file. A yes must replace the jar and
 * restart into a launcher that reports itself up to date.
 */
package com.landalor.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import unnamed.JarHasher;

/** The launcher update, run from a copy of the built jar against the stand-in server. */
class LauncherUpdateIT {

    @TempDir
    Path dir;

    private String base;

    /**
     * The child's working directory is the temp dir, so its .landalor folder lands there; both URL
     * properties point at the local server, and the test classes follow the jar on the classpath.
     */
    private Process driver(String answer) throws Exception {
        List<String> cmd = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dlandalor.downloadsUrl=" + base, "-Dlandalor.authServer=" + base,
                "-cp", dir.resolve("landalor-launcher.jar") + File.pathSeparator + Path.of("target", "test-classes").toAbsolutePath(),
                UpdateDriver.class.getName(), answer);
        return new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
    }

    private String logs() throws Exception {
        StringBuilder text = new StringBuilder();
        // All log files are joined, because the restarted launcher writes its own.
        try (Stream<Path> files = Files.list(dir.resolve(".landalor/logs"))) {
            for (Path log : files.toArray(Path[]::new)) {
                text.append(Files.readString(log));
            }
        }
        return text.toString();
    }

    @Test
    void aDifferentPublishedJarIsOfferedAndReplacesTheRunningOneOnYes() throws Exception {
        Path running = Files.copy(Path.of(System.getProperty("launcher.jar")), dir.resolve("landalor-launcher.jar"));
        String runningHash = JarHasher.hash(running);
        // The published jar: the same launcher with one more entry
        Path published = Files.createTempFile(dir, "published", ".jar");
        try (ZipFile in = new ZipFile(running.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(published))) {
            for (ZipEntry entry : in.stream().toArray(ZipEntry[]::new)) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("published.txt"));
        }
        // Port 0 picks a free port, no accounts are needed, and the last argument is the jar the
        // server publishes.
        StandInServer server = new StandInServer(0, Map.of(), Path.of("stubs"), published).start();
        base = "http://127.0.0.1:" + server.port();
        try {
            assertEquals(0, driver("no").waitFor());
            assertTrue(logs().contains("Update postponed by user"));
            assertFalse(Files.exists(dir.resolve(".landalor/landalor-launcher-update.jar")));
            assertEquals(runningHash, JarHasher.hash(running));

            Process yes = driver("yes");
            // The yes run exits after starting its replacement, so the test then waits for the new
            // process to log that it is up to date.
            assertTrue(yes.waitFor(120, TimeUnit.SECONDS));
            SwingHelper.waitFor(() -> {
                try {
                    return logs().contains("Launcher is up to date");
                } catch (Exception e) {
                    return false;
                }
            }, "the restarted launcher");
            assertEquals(JarHasher.hash(published), JarHasher.hash(running));
        } finally {
            server.stop();
            // Any process whose command line contains the temp dir, such as the restarted
            // launcher, is ended so that none outlives the test.
            ProcessHandle.allProcesses()
                    .filter(p -> p.info().commandLine().orElse("").contains(dir.toString()))
                    .forEach(ProcessHandle::destroy);
        }
    }
}
