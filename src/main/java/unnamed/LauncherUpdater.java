package unnamed;

import com.landalor.launcher.LauncherGui;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares the published launcher jar with the running one, and swaps it in on request.
 */
public final class LauncherUpdater {

    private final String scriptDirectory;
    private final LauncherGui gui;

    public LauncherUpdater(String scriptDirectory, LauncherGui gui) {
        this.scriptDirectory = scriptDirectory;
        this.gui = gui;
    }

    /** The jar this launcher runs from, or null when it runs from a classes folder. */
    private static Path runningJar() {
        try {
            Path location = Paths.get(LauncherUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(location) ? location : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads the published launcher jar into .landalor/. Returns it when it differs from the
     * running jar, else null; a failed download also gives null.
     */
    public Path findUpdate() {
        Path jar = runningJar();
        if (jar == null) {
            gui.log("Not running from a jar, launcher update check skipped");
            return null;
        }
        Path updateFile = Paths.get(scriptDirectory, ".landalor", "landalor-launcher-update.jar");
        try {
            // Deleted first, as downloadFile would accept any existing file without a hash.
            Files.deleteIfExists(updateFile);
            String[] result = VersionInstaller.downloadFile(VersionInstaller.DOWNLOADS_URL + "/landalor-launcher.jar",
                    updateFile.toString(), null, gui);
            if (!Boolean.parseBoolean(result[0])) {
                gui.log("Launcher update check failed: " + result[1]);
                return null;
            }
            if (JarHasher.hash(updateFile).equals(JarHasher.hash(jar))) {
                Files.delete(updateFile);
                gui.log("Launcher is up to date");
                return null;
            }
            gui.log("Launcher update available");
            return updateFile;
        } catch (IOException e) {
            gui.log("Launcher update check failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the running jar with the update, starts it with the same java and JVM options, and
     * exits.
     */
    public void applyUpdate(Path updateFile) {
        try {
            Path jar = runningJar();
            Files.move(updateFile, jar, StandardCopyOption.REPLACE_EXISTING);
            List<String> cmd = new ArrayList<>();
            cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            cmd.add("-jar");
            cmd.add(jar.toString());
            new ProcessBuilder(cmd).inheritIO().start();
            gui.log("Launcher updated, restarting...");
            System.exit(0);
        } catch (Exception e) {
            gui.log("Failed to apply launcher update: " + e.getMessage());
            gui.setStatus("Ready");
        }
    }
}
