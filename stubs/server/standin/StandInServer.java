/*
 * Stand-in server, for running the launcher on this machine without the real servers: one JDK
 * HTTP server on 127.0.0.1 holding the sign-in service (POST /auth/authenticate, accounts from the
 * command line), the downloads server (/landalor.json, made at start from the files it serves,
 * /patches.zip, /files/...), the assets server (/resources/...), the Vineflower plugins jar
 * (/neoforged/..., an empty jar) and, when given, the published launcher jar
 * (/landalor-launcher.jar). The client jar is the stand-in game, stubs/game, compiled at start.
 *
 * Start from the project's root, after mvn package:
 *   java -cp target/landalor-launcher.jar stubs/server/standin/StandInServer.java PORT NAME:PASSWORD... [--launcher-jar FILE]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import unnamed.VersionInstaller;

public final class StandInServer {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private final HttpServer http;
    private final Map<String, String> accounts;
    private final Map<String, byte[]> files = new HashMap<>();
    private final byte[] emptyJar = zip(Map.of());

    /**
     * stubsDir is the project's stubs/ folder; launcherJar may be null, and then
     * /landalor-launcher.jar answers 404.
     */
    public StandInServer(int port, Map<String, String> accounts, Path stubsDir, Path launcherJar) throws IOException {
        this.accounts = accounts;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();

        JsonObject manifest = new JsonObject();
        manifest.addProperty("id", "landalor");
        manifest.addProperty("mainClass", "standin.Game");
        JsonObject downloads = new JsonObject();
        downloads.add("client", publish(base, "/files/landalor.jar", zip(compileGame(stubsDir))));
        manifest.add("downloads", downloads);

        JsonArray libraries = new JsonArray();
        JsonObject plain = library("standin:lib:1.0");
        String libPath = "standin/lib/1.0/lib-1.0.jar";
        JsonObject artifact = publish(base, "/files/libraries/" + libPath, zip(Map.of("standin/lib.txt", bytes("library"))));
        artifact.addProperty("path", libPath);
        plain.getAsJsonObject("downloads").add("artifact", artifact);
        libraries.add(plain);

        // Natives per OS, each a classifier jar holding a stand-in native file.
        JsonObject natives = library("standin:natives:1.0");
        JsonObject classifiers = new JsonObject();
        JsonObject nativesByOs = new JsonObject();
        for (String os : List.of("linux", "windows", "osx")) {
            String path = "standin/natives/1.0/natives-1.0-natives-" + os + ".jar";
            JsonObject jar = publish(base, "/files/libraries/" + path, zip(Map.of("standin-native.txt", bytes("native for " + os))));
            jar.addProperty("path", path);
            classifiers.add("natives-" + os, jar);
            nativesByOs.addProperty(os, "natives-" + os);
        }
        natives.getAsJsonObject("downloads").add("classifiers", classifiers);
        natives.add("natives", nativesByOs);
        libraries.add(natives);

        // Left out on this OS by its rules, and not served: fetching it fails the install.
        JsonObject otherOs = library("standin:other-os:1.0");
        JsonObject missing = new JsonObject();
        missing.addProperty("path", "standin/other-os/1.0/other-os-1.0.jar");
        missing.addProperty("url", base + "/files/libraries/standin/other-os/1.0/other-os-1.0.jar");
        otherOs.getAsJsonObject("downloads").add("artifact", missing);
        otherOs.add("rules", gson.fromJson("[{\"action\": \"allow\"}, {\"action\": \"disallow\", \"os\": {\"name\": \""
                + VersionInstaller.getOsName() + "\"}}]", JsonArray.class));
        libraries.add(otherOs);
        manifest.add("libraries", libraries);

        JsonObject objects = new JsonObject();
        for (String name : List.of("standin/lang/en.json", "standin/sounds/click.ogg")) {
            byte[] content = bytes("asset " + name);
            String hash = sha1(content);
            files.put("/resources/" + hash.substring(0, 2) + "/" + hash, content);
            JsonObject object = new JsonObject();
            object.addProperty("hash", hash);
            object.addProperty("size", content.length);
            objects.add(name, object);
        }
        JsonObject assetIndex = new JsonObject();
        assetIndex.add("objects", objects);
        JsonObject assetIndexRef = publish(base, "/files/indexes/standin.json", bytes(gson.toJson(assetIndex)));
        assetIndexRef.addProperty("id", "standin");
        manifest.add("assetIndex", assetIndexRef);

        manifest.add("arguments", gson.fromJson("{\"game\": [\"--username\", \"${auth_player_name}\", \"--uuid\", \"${auth_uuid}\","
                + " \"--accessToken\", \"${auth_access_token}\", \"--version\", \"${version_name}\", \"--gameDir\", \"${game_directory}\","
                + " \"--assetsDir\", \"${assets_root}\", \"--assetIndex\", \"${assets_index_name}\"],"
                + " \"jvm\": [\"-Dstandin.natives=${natives_directory}\", \"-cp\", \"${classpath}\"]}", JsonObject.class));
        files.put("/landalor.json", bytes(gson.toJson(manifest)));

        Map<String, byte[]> patches = new LinkedHashMap<>();
        patches.put("patch-config.json", Files.readAllBytes(stubsDir.resolve("patches/patch-config.json")));
        patches.put("standin/Game.java.patch", Files.readAllBytes(stubsDir.resolve("patches/standin/Game.java.patch")));
        files.put("/patches.zip", zip(patches));

        if (launcherJar != null) {
            files.put("/landalor-launcher.jar", Files.readAllBytes(launcherJar));
        }
        http.createContext("/", this::handle);
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if (path.equals("/auth/authenticate") && exchange.getRequestMethod().equals("POST")) {
            JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String name = request.get("username").getAsString();
            JsonObject response = new JsonObject();
            if (request.get("password").getAsString().equals(accounts.get(name))) {
                response.addProperty("accessToken", UUID.randomUUID().toString().replace("-", ""));
                response.addProperty("clientToken", UUID.randomUUID().toString().replace("-", ""));
                JsonObject profile = new JsonObject();
                profile.addProperty("id", UUID.nameUUIDFromBytes(bytes(name)).toString().replace("-", ""));
                profile.addProperty("name", name);
                response.add("selectedProfile", profile);
            } else {
                code = 403;
                response.addProperty("error", "ForbiddenOperationException");
                response.addProperty("errorMessage", "Invalid credentials. Invalid username or password.");
            }
            body = bytes(gson.toJson(response));
        } else if (path.startsWith("/neoforged/") && path.endsWith(".jar")) {
            body = emptyJar;
        } else {
            body = files.get(path);
        }
        if (body == null) {
            code = 404;
            body = bytes("Not found: " + path);
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject publish(String base, String path, byte[] content) {
        files.put(path, content);
        JsonObject ref = new JsonObject();
        ref.addProperty("url", base + path);
        ref.addProperty("sha1", sha1(content));
        ref.addProperty("size", content.length);
        return ref;
    }

    private static JsonObject library(String name) {
        JsonObject library = new JsonObject();
        library.addProperty("name", name);
        library.add("downloads", new JsonObject());
        return library;
    }

    /** Compiles the stand-in game's source and returns its class files by jar entry name. */
    private static Map<String, byte[]> compileGame(Path stubsDir) throws IOException {
        Path classes = Files.createTempDirectory("standin-game");
        int exit = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                stubsDir.resolve("game/standin/Game.java").toString());
        if (exit != 0) {
            throw new IOException("Stand-in game does not compile");
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(classes)) {
            for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                entries.put(classes.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // A fixed time keeps the files, and so the manifest, the same at every start.
                zipEntry.setTime(315532800000L);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new LinkedHashMap<>();
        Path launcherJar = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--launcher-jar")) {
                launcherJar = Path.of(args[++i]);
            } else {
                String[] account = args[i].split(":", 2);
                accounts.put(account[0], account[1]);
            }
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), accounts, Path.of("stubs"), launcherJar).start();
        String base = "http://127.0.0.1:" + server.port();
        System.out.println("Stand-in server on " + base + " with accounts " + accounts.keySet());
        System.out.println("Launcher settings: -Dlandalor.authServer=" + base + " -Dlandalor.downloadsUrl=" + base
                + " -Dlandalor.resourcesUrl=" + base + "/resources -Dlandalor.neoforgedMavenUrl=" + base + "/neoforged");
    }
}
