package com.landalor.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.StandInServer;

/**
 * Test fixture: the stand-in server of stubs/, started once for the test JVM with the launcher's
 * settings pointing at it, and helpers to drive the launcher's window.
 */
final class StandIn {
    static final Path STUBS = Path.of(System.getProperty("basedir"), "stubs");
    static final Path DATA = Path.of(".landalor").toAbsolutePath();
    private static StandInServer server;
    private static int port;

    static {
        try {
            // The settings come first: the launcher's classes read them when they load.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String base = "http://127.0.0.1:" + port;
            System.setProperty("landalor.authServer", base);
            System.setProperty("landalor.downloadsUrl", base);
            System.setProperty("landalor.resourcesUrl", base + "/resources");
            System.setProperty("landalor.neoforgedMavenUrl", base + "/neoforged");
            restartServer();
            // The Vineflower jar of the test classpath, so that no test downloads it
            Path vineflower = Path.of(org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler.class
                    .getProtectionDomain().getCodeSource().getLocation().toURI());
            Path tools = Files.createDirectories(DATA.resolve("patch-work/tools"));
            Files.copy(vineflower, tools.resolve("vineflower-1.11.2.jar"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void stopServer() {
        server.stop();
    }

    static void restartServer() throws Exception {
        server = new StandInServer(port, Map.of("player", "secret"), STUBS, null).start();
    }

    static void writeConfig(String json) throws Exception {
        Files.createDirectories(DATA);
        Files.writeString(DATA.resolve("config.json"), json);
    }

    static Config config() {
        return Config.load(DATA.resolve("config.json"));
    }

    static <T> T onEdt(Supplier<T> supplier) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        return result.get();
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) throws Exception {
        return onEdt(() -> search(root, type, text));
    }

    private static <T extends Component> T search(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (child.getClass() == type && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = search((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component c) {
        return c instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) c).getText()
                : c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : null;
    }

    static void waitFor(Supplier<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 1200; i++) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Waits for the option dialog with this title, answers it with value and returns its message. */
    static String answerDialog(String title, Object value) throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    pane.set(search((JDialog) w, JOptionPane.class, null));
                    return pane.get() != null;
                }
            }
            return false;
        }, "dialog " + title);
        String message = String.valueOf(pane.get().getMessage());
        SwingUtilities.invokeAndWait(() -> pane.get().setValue(value));
        return message;
    }
}
