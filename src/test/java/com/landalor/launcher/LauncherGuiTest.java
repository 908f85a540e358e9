/*
 * Drives the launcher window end to end through the Swing event thread. Each test writes
 * config.json, builds or starts LauncherGui, fills its fields, clicks its buttons and answers its
 * dialogs. It then checks the log area, the saved config and the file the started game writes. The
 * StandIn server accepts only player with password secret.
 */
package com.landalor.launcher;

import static com.landalor.launcher.StandIn.DATA;
import static com.landalor.launcher.StandIn.config;
import static com.landalor.launcher.StandIn.writeConfig;
import static com.landalor.launcher.SwingHelper.answerDialog;
import static com.landalor.launcher.SwingHelper.find;
import static com.landalor.launcher.SwingHelper.onEdt;
import static com.landalor.launcher.SwingHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.JarHasher;

/** The launcher's jobs, driven through its window against the stand-in server. */
class LauncherGuiTest {
    private static final Path GAME_RUN = DATA.resolve("game-run.txt");

    private LauncherGui gui;

    /**
     * The window is disposed on the event thread, and only when the test built one.
     */
    @AfterEach
    void closeWindow() throws Exception {
        if (gui != null) {
            onEdt(() -> { gui.dispose(); return null; });
        }
    }

    private String log() throws Exception {
        JTextArea area = find(gui, JTextArea.class, null);
        return onEdt(area::getText);
    }

    private void waitForLog(String text) throws Exception {
        // A failed log read ends the wait with an exception instead of counting as not yet.
        waitFor(() -> {
            try {
                return log().contains(text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "log line " + text);
    }

    private void login(String name, String password) throws Exception {
        JTextField nameField = find(gui, JTextField.class, null);
        JPasswordField passwordField = find(gui, JPasswordField.class, null);
        onEdt(() -> {
            nameField.setText(name);
            passwordField.setText(password);
            return null;
        });
        // The click is queued on the event thread, not run here, which leaves the test thread free
        // to answer any modal dialog the click opens.
        clickLater("Login");
    }

    private void clickLater(String button) throws Exception {
        JButton b = find(gui, JButton.class, button);
        javax.swing.SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Launches, waits for the game to have run, and returns what it wrote. The game writes much to
     * its console before its file, so it gets there only when its output is not left in a pipe.
     */
    private List<String> launch() throws Exception {
        // Removing the old file keeps the wait below from being satisfied by an earlier launch.
        Files.deleteIfExists(GAME_RUN);
        String before = log();
        clickLater("Launch Minecraft");
        waitFor(() -> Files.exists(GAME_RUN), "the game's file");
        waitFor(() -> {
            try {
                // The log must have grown and must end with the launch's last line, so an
                // identical ending left by an earlier launch does not count.
                return log().length() > before.length() && log().endsWith("Minecraft is now running!\n");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "the launch to finish");
        waitFor(() -> {
            try {
                // The file can exist before all four lines are written; a read error during
                // writing counts as not done yet.
                return Files.readAllLines(GAME_RUN).size() == 4;
            } catch (Exception e) {
                return false;
            }
        }, "the game to finish its file");
        return Files.readAllLines(GAME_RUN);
    }

    private void newLoggedInGui() throws Exception {
        newLoggedInGui("{}");
    }

    /**
     * Builds the window on the event thread, logs in with the account the server accepts, and
     * dismisses the success dialog before returning.
     */
    private void newLoggedInGui(String config) throws Exception {
        writeConfig(config);
        gui = onEdt(LauncherGui::new);
        login("player", "secret");
        answerDialog("Login Successful", JOptionPane.OK_OPTION);
    }

    @Test
    void startOpensTheWindowWithTheSavedNameAndRamAndALogFile() throws Exception {
        // main opens its own window, so the test finds it among the showing frames.
        writeConfig("{\"username\": \"player\", \"allocated_ram\": 6}");
        LauncherGui.main(new String[0]);
        waitFor(() -> Stream.of(Frame.getFrames()).anyMatch(f -> f.isShowing() && f instanceof LauncherGui), "the window");
        gui = (LauncherGui) Stream.of(Frame.getFrames()).filter(f -> f.isShowing() && f instanceof LauncherGui).findFirst().get();

        assertEquals("LandaLor Launcher", gui.getTitle());
        assertEquals("player", onEdt(find(gui, JTextField.class, null)::getText));
        // allocated_ram 6 shows as the item "6 GB" in the RAM box.
        assertEquals("6 GB", onEdt(find(gui, JComboBox.class, null)::getSelectedItem));
        waitForLog("No saved password - manual login required");
        // substring(10) drops exactly the "Log file: " prefix. The file must sit in DATA/logs, be
        // named launcher_ followed by digits, dashes or underscores and .log, and hold the same
        // lines as the window.
        Path logFile = Path.of(log().lines().filter(l -> l.startsWith("Log file: ")).findFirst().get().substring(10));
        assertEquals(DATA.resolve("logs"), logFile.getParent());
        assertTrue(logFile.getFileName().toString().matches("launcher_[0-9_-]+\\.log"), logFile.toString());
        assertTrue(Files.readString(logFile).contains("No saved password - manual login required"));
    }

    @Test
    void loginSavesTheAccountAndShowsTheServersMessageOnFailure() throws Exception {
        writeConfig("{}");
        gui = onEdt(LauncherGui::new);

        // Empty fields are reported password first, then username; a wrong password shows the
        // server's message and leaves the saved token empty.
        login("player", "");
        assertEquals("Please enter your password", answerDialog("Error", JOptionPane.OK_OPTION));
        login("", "secret");
        assertEquals("Please enter your login username", answerDialog("Error", JOptionPane.OK_OPTION));
        login("player", "wrong");
        assertEquals("Authentication failed: Invalid credentials. Invalid username or password.",
                answerDialog("Login Failed", JOptionPane.OK_OPTION));
        assertEquals("", config().getAccessToken());

        login("player", "secret");
        assertTrue(answerDialog("Login Successful", JOptionPane.OK_OPTION).startsWith("Logged in as player!"));
        Config saved = config();
        assertEquals("player", saved.getUsername());
        assertEquals("secret", saved.getPassword());
        // A successful login saves username, password, a dashed UUID and a 32-hex-digit token, in
        // a config.json that only its owner can read and write.
        assertTrue(saved.getUuid().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), saved.getUuid());
        assertTrue(saved.getAccessToken().matches("[0-9a-f]{32}"), saved.getAccessToken());
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(DATA.resolve("config.json"))));
    }

    @Test
    void startRenewsTheTokenWithTheSavedPassword() throws Exception {
        // With a saved password, start-up logs in again by itself and replaces the old token; the
        // wait watches config.json for that change.
        writeConfig("{\"username\": \"player\", \"password\": \"secret\", \"access_token\": \"old\"}");
        LauncherGui.main(new String[0]);
        waitFor(() -> !config().getAccessToken().equals("old"), "a new token in config.json");
        assertTrue(config().getAccessToken().matches("[0-9a-f]{32}"));
        gui = (LauncherGui) Stream.of(Frame.getFrames()).filter(f -> f.isShowing() && f instanceof LauncherGui).findFirst().get();
        waitForLog("Token regenerated successfully for player");
    }

    @Test
    void launchNeedsALogin() throws Exception {
        writeConfig("{}");
        gui = onEdt(LauncherGui::new);
        clickLater("Launch Minecraft");
        assertEquals("Please login first to get your credentials", answerDialog("Error", JOptionPane.OK_OPTION));
    }

    @Test
    void launchInstallsTheVersionAndStartsTheGameWithTheAccount() throws Exception {
        newLoggedInGui();
        Config account = config();
        List<String> run = launch();

        // The game gets the logged-in account, version landalor, DATA as game directory and its
        // assets folder. Memory defaults to -Xmx2G and -Xms512M, and natives go to
        // natives/landalor.
        assertEquals("args --username player --uuid " + account.getUuid() + " --accessToken " + account.getAccessToken()
                + " --version landalor --gameDir " + DATA + " --assetsDir " + DATA.resolve("assets")
                + " --assetIndex standin", run.get(1));
        assertTrue(run.get(2).startsWith("jvm -Xmx2G -Xms512M -Djava.library.path=" + DATA.resolve("natives/landalor")), run.get(2));
        assertTrue(run.get(3).contains(DATA.resolve("libraries/standin/lib/1.0/lib-1.0.jar").toString()), run.get(3));
        // Only this system's native is unpacked, nothing is stored under other-os, and two asset
        // objects are stored.
        assertTrue(Files.exists(DATA.resolve("natives/landalor/standin-native.txt")));
        assertFalse(Files.exists(DATA.resolve("libraries/standin/other-os")));
        assertEquals(2, Files.list(DATA.resolve("assets/objects")).count());
    }

    @Test
    void ramChoiceIsSavedAndPassedToTheGame() throws Exception {
        newLoggedInGui();
        JComboBox<?> ram = find(gui, JComboBox.class, null);
        // The choice is saved as soon as it is selected, before any launch, and the next launch
        // passes it as -Xmx3G.
        onEdt(() -> { ram.setSelectedItem("3 GB"); return null; });
        assertEquals(3, config().getAllocatedRam());
        assertTrue(launch().get(2).startsWith("jvm -Xmx3G "));
    }

    @Test
    void publishedPatchesAreAppliedOnceAndKeptAsTheirHash() throws Exception {
        newLoggedInGui();
        // The first launch patches the client and stores the SHA-1 of patches.zip as the patch
        // hash.
        assertEquals("state patched", launch().get(0));
        String zipHash = config().getPatchZipHash();
        assertEquals(JarHasher.hash(DATA.resolve("patches.zip")), zipHash);
        assertTrue(log().contains("Patches applied, hash updated"));

        String before = log();
        assertEquals("state patched", launch().get(0));
        // Only the log written by the second launch is searched: with the same zip, patching is
        // skipped.
        String second = log().substring(before.length());
        assertTrue(second.contains("Patches are up to date"), second);
        assertFalse(second.contains("Starting code patch application"), second);
    }

    @Test
    void aCutPluginsDownloadLeavesNoJarToBeTakenAsCachedLater() throws Exception {
        // Without the plugins jar and the cache marker, patching has to fetch the plugins, from
        // the server the property below points to.
        Path plugins = DATA.resolve("patch-work/tools/vineflower-plugins-0.1.5.jar");
        Files.deleteIfExists(plugins);
        Files.deleteIfExists(DATA.resolve("patch-work/.decompile-cache-marker"));
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A chunked body whose connection is dropped after its first chunk
        cut.createContext("/", exchange -> {
            // Length 0 makes the response chunked; throwing after the first chunk drops the
            // connection mid-body, so the download ends short.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        cut.start();
        String mavenUrl = System.getProperty("landalor.neoforgedMavenUrl");
        System.setProperty("landalor.neoforgedMavenUrl", "http://127.0.0.1:" + cut.getAddress().getPort());
        try {
            newLoggedInGui();
            // Patching fails, yet the game still starts unpatched, and no partly written plugins
            // jar is left behind to be reused.
            assertEquals("state unpatched", launch().get(0));
        } finally {
            System.setProperty("landalor.neoforgedMavenUrl", mavenUrl);
            cut.stop(0);
        }
        assertTrue(log().contains("Patching failed"));
        assertFalse(Files.exists(plugins));
    }

    @Test
    void aChangedManifestInstallsTheClientAfreshAndPatchesItAgain() throws Exception {
        // Saved hashes that match nothing make the launcher install the client again, patch it
        // again and store the new hashes of landalor.json and patches.zip.
        newLoggedInGui("{\"version_manifest_hash\": \"0123\", \"patch_zip_hash\": \"4567\"}");
        assertEquals("state patched", launch().get(0));
        assertTrue(log().contains("Version manifest changed, triggering full re-download..."));
        assertEquals(JarHasher.hash(DATA.resolve("versions/landalor/landalor.json")), config().getVersionManifestHash());
        assertEquals(JarHasher.hash(DATA.resolve("patches.zip")), config().getPatchZipHash());
    }

    @Test
    void offlineLaunchUsesTheCachedManifestAndFiles() throws Exception {
        newLoggedInGui();
        launch();
        String before = log();
        // One online launch fills the cache first; with the server stopped, the second launch must
        // not treat the cached manifest as changed or fetch files again.
        StandIn.stopServer();
        try {
            assertEquals("state patched", launch().get(0));
        } finally {
            // The server restarts in finally, so later tests find it on the same port.
            StandIn.restartServer();
        }
        String offline = log().substring(before.length());
        assertFalse(offline.contains("Version manifest changed"), offline);
        assertFalse(offline.contains("Re-downloading"), offline);
    }

    @Test
    void openLogsFolderHandsTheLogsFolderToTheFileManager() throws Exception {
        writeConfig("{}");
        // Opening the folder is expected to leave its path in opened-folder.txt in the working
        // directory; the test waits until that file is non-empty.
        Path opened = Path.of("opened-folder.txt").toAbsolutePath();
        Files.deleteIfExists(opened);
        gui = onEdt(LauncherGui::new);
        clickLater("Open Logs Folder");
        waitFor(() -> Files.exists(opened) && opened.toFile().length() > 0, "the file manager");
        assertEquals(DATA.resolve("logs").toString(), Files.readString(opened).trim());
    }
}
