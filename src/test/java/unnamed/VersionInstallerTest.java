/*
 * Tests how VersionInstaller turns a version JSON under base/versions/v into a java command line.
 * It covers library rules, classpath order, argument rules with features and OS, placeholder
 * substitution and native extraction. Each test writes v.json into a fresh temporary directory,
 * optionally places empty library and client jars, and compares the full command.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line that VersionInstaller builds from a version JSON. */
class VersionInstallerTest {

    /**
     * A new installation root for each test; all library, version and natives paths are resolved
     * against it.
     */
    @TempDir
    Path base;

    /**
     * Creates an empty file with its parent directories and returns its path.
     */
    private Path file(String path) throws IOException {
        Path file = base.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, new byte[0]);
    }

    private List<String> launch(String versionJson, Map<String, Object> options) throws IOException {
        Files.createDirectories(base.resolve("versions/v"));
        Files.writeString(base.resolve("versions/v/v.json"), versionJson);
        return new VersionInstaller(base.toString()).buildLaunchArguments("v", options);
    }

    @Test
    void rulesPlaceholdersClasspathAndNativesMakeTheCommandLine() throws IOException {
        // The installer's own OS name is used so that the OS rules in the JSON match on any
        // machine.
        String os = VersionInstaller.getOsName();
        Path a = file("libraries/g/a/1/a-1.jar");
        Path b = file("libraries/g/b/2/b-2.jar");
        // other-1.jar exists on disk but is absent from the expected classpath: the later disallow
        // for this OS overrides the earlier allow.
        file("libraries/g/other/1/other-1.jar");
        Path client = file("versions/v/v.jar");
        // Of these three entries, only lib.so should appear in natives/v: META-INF is skipped, and
        // ../escape.so must not land outside the folder.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file("libraries/g/nat/1/nat-1-natives.jar")))) {
            for (String name : List.of("META-INF/MANIFEST.MF", "lib.so", "../escape.so")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        // g:b:2 has no downloads, yet b-2.jar is on the classpath, so its path comes from the
        // Maven name. The gone jar is not on disk and is left out. The natives jar is extracted,
        // not put on the classpath. --demo and --old-os are dropped because their feature and OS
        // version do not match, while has_custom_resolution false lets -Da=1 and -Db through.
        String json = "{\"mainClass\": \"m.Main\", \"assetIndex\": {\"id\": \"idx\"}, \"libraries\": ["
                + "{\"name\": \"g:a:1\", \"downloads\": {\"artifact\": {\"path\": \"g/a/1/a-1.jar\"}}},"
                + "{\"name\": \"g:b:2\"},"
                + "{\"name\": \"g:gone:1\", \"downloads\": {\"artifact\": {\"path\": \"g/gone/1/gone-1.jar\"}}},"
                + "{\"name\": \"g:other:1\", \"downloads\": {\"artifact\": {\"path\": \"g/other/1/other-1.jar\"}},"
                + " \"rules\": [{\"action\": \"allow\"}, {\"action\": \"disallow\", \"os\": {\"name\": \"" + os + "\"}}]},"
                + "{\"name\": \"g:nat:1\", \"natives\": {\"" + os + "\": \"natives\"},"
                + " \"downloads\": {\"classifiers\": {\"natives\": {\"path\": \"g/nat/1/nat-1-natives.jar\"}}}}],"
                + "\"arguments\": {\"jvm\": [\"-Dcp=${classpath}\","
                + " {\"rules\": [{\"action\": \"allow\", \"features\": {\"is_demo_user\": true}}], \"value\": \"--demo\"},"
                + " {\"rules\": [{\"action\": \"allow\", \"features\": {\"has_custom_resolution\": false}}], \"value\": [\"-Da=1\", \"-Db=${version_name}\"]}],"
                + " \"game\": [\"--name\", \"${auth_player_name}\", \"--index\", \"${assets_index_name}\", \"${unknown}\","
                + " {\"rules\": [{\"action\": \"allow\", \"os\": {\"name\": \"" + os + "\", \"version\": \"no such version\"}}], \"value\": \"--old-os\"}]}}";
        // username fills ${auth_player_name}. jvmArguments replaces the default -Xmx2G -Xms512M
        // that the legacy test expects.
        Map<String, Object> options = new HashMap<>(Map.of("username", "P", "jvmArguments", List.of("-Xmx1G")));

        List<String> cmd = launch(json, options);

        Path natives = base.resolve("natives/v");
        // Libraries come in JSON order, with the client jar last.
        String classpath = String.join(File.pathSeparator, a.toString(), b.toString(), client.toString());
        // Order: java, user JVM arguments, library path, brand and version, the version's JVM
        // arguments, main class, then game arguments. The unknown placeholder stays literal.
        assertEquals(List.of("java", "-Xmx1G", "-Djava.library.path=" + natives, "-Dminecraft.launcher.brand=LandaLor-Launcher",
                "-Dminecraft.launcher.version=1.0", "-Dcp=" + classpath, "-Da=1", "-Db=v", "m.Main",
                "--name", "P", "--index", "idx", "${unknown}"), cmd);
        assertTrue(Files.exists(natives.resolve("lib.so")));
        assertFalse(Files.exists(natives.resolve("META-INF")));
        assertFalse(Files.exists(base.resolve("natives/escape.so")));
    }

    @Test
    void legacyVersionsGetTheDefaultsAndAnExplicitClasspath() throws IOException {
        // Legacy minecraftArguments are split on whitespace, so the double space makes no empty
        // argument. With no options the defaults apply: Player as the name and 0 as the uuid. With
        // no libraries and no v.jar on disk, -cp gets an empty string.
        List<String> cmd = launch("{\"libraries\": [], \"minecraftArguments\": \"--user  ${auth_player_name} --uuid ${auth_uuid}\"}",
                new HashMap<>());
        List<String> expected = new ArrayList<>(List.of("java", "-Xmx2G", "-Xms512M", "-Djava.library.path=" + base.resolve("natives/v"),
                "-Dminecraft.launcher.brand=LandaLor-Launcher", "-Dminecraft.launcher.version=1.0", "-cp", "",
                "net.minecraft.client.main.Main", "--user", "Player", "--uuid", "0"));
        assertEquals(expected, cmd);
    }
}
