package com.landalor.launcher;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import standin.StandInServer;

/**
 * Test fixture: the stand-in server of stubs/, started once for the test JVM with the launcher's
 * settings pointing at it.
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
}
