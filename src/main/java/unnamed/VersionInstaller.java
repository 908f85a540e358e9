/*
 * Installs a game version described by a remote JSON manifest and builds the command line that
 * launches it. installVersion fetches the manifest, falling back to a cached copy when offline. It
 * then compares the manifest's hash with the one kept in Config, makes sure the client jar is
 * present, and downloads the rule-filtered libraries, their natives, the asset index and the asset
 * objects before handing over to the patch applier. buildLaunchArguments later reads
 * versions/<id>/<id>.json from disk, which must already exist, extracts natives, builds the
 * classpath and fills placeholders. Every path derives from the base directory given to the
 * constructor, and the public replacements map is consulted both when installing and when building
 * the classpath.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landalor.launcher.Config;
import com.landalor.launcher.LauncherGui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class VersionInstaller {

   /**
    * All of these are fixed once in the constructor as subfolders of the base directory; baseDir
    * itself is also what the game directory placeholder expands to.
    */
   private final String baseDir;
   private final String versionsDir;
   private final String librariesDir;
   private final String assetsDir;
   private final String localLibrariesDir;
   /**
    * Maps a library's full manifest "name" string to a local file path; findLocalLibrary honours
    * an entry only if that file exists, and a hit both skips the download in installVersion and
    * puts that path on the classpath in buildClasspath.
    */
   public final Map<String, String> replacements;
   private final Gson gson;

   /**
    * Read once when the class is initialized, so setting the landalor.downloadsUrl property after
    * that has no effect on any download.
    */
   static final String DOWNLOADS_URL = System.getProperty("landalor.downloadsUrl", "https://downloads.launcher.example");

   /**
    * The manifest is always fetched from this single URL, whatever version name installVersion is
    * given.
    */
   private static final String VERSION_MANIFEST_URL =
           DOWNLOADS_URL + "/landalor.json";

   /**
    * Maps os.name to the three tokens that manifest rules and "natives" keys use. The mac/darwin
    * test must come first because "darwin" also contains "win"; anything else that matches
    * neither, such as "SunOS", becomes linux.
    */
   public static String getOsName() {
      String landalor$os = System.getProperty("os.name").toLowerCase();
      return landalor$os.contains("mac") || landalor$os.contains("darwin") ? "osx"
              : (landalor$os.contains("win") ? "windows" : "linux");
   }

   /**
    * Normalizes os.arch for rule matching; "aarch64" and "arm64" are tested before the generic
    * "arm" prefix so they are not reported as arm32, while "armv7l" becomes arm32 and an unlisted
    * value such as "ppc64le" is returned lowercased as is.
    */
   private static String getOsArch() {
      String landalor$a = System.getProperty("os.arch").toLowerCase();
      if (landalor$a.equals("amd64") || landalor$a.equals("x86_64")) {
         return "x64";
      } else if (landalor$a.equals("i386") || landalor$a.equals("i686") || landalor$a.equals("x86")) {
         return "x86";
      } else {
         return landalor$a.equals("aarch64") || landalor$a.equals("arm64") ? "arm64"
                 : (landalor$a.startsWith("arm") ? "arm32" : landalor$a);
      }
   }

   /**
    * Best effort: nothing happens off Windows or when the file system offers no DOS attribute
    * view, and an IOException from setting the flag is swallowed.
    */
   public static void markHidden(Path p) {
      if (!"windows".equals(getOsName()))
         return;
      try {
         DosFileAttributeView landalor$view = Files.getFileAttributeView(p, DosFileAttributeView.class);
         if (landalor$view != null) {
            landalor$view.setHidden(true);
         }
      } catch (IOException e) {
         // Ignore
      }
   }

   /**
    * Evaluates the rules in order, and each matching rule overwrites the result, so the last
    * matching rule decides. No rules at all means allowed, but a non-empty list in which nothing
    * matches means disallowed. Example: [{allow}, {disallow, os:{name:"osx"}}] gives false on osx
    * and true on linux.
    */
   private static boolean isAllowed(JsonArray rules) {
      if (rules == null || rules.isEmpty())
         return true;
      boolean landalor$allowed = false;
      // Nothing is ever put in this map, so a rule whose "features" require any flag to be true
      // never matches, and one that lists only false flags passes the feature test.
      Map<String, Boolean> landalor$featuresEnabled = new HashMap<>();
      String landalor$curOs = getOsName();
      String landalor$curArch = getOsArch();

      for (JsonElement elem : rules) {
         JsonObject rule = elem.getAsJsonObject();
         // A rule with no "action" counts as an allow rule.
         String landalor$action = rule.has("action") ? rule.get("action").getAsString() : "allow";

         JsonObject landalor$ruleOS = rule.has("os") ? rule.getAsJsonObject("os") : null;
         JsonObject landalor$ruleFeatures = rule.has("features") ? rule.getAsJsonObject("features") : null;

         boolean landalor$match = true;
         if (landalor$ruleOS != null) {
            if (landalor$ruleOS.has("name") && !landalor$ruleOS.get("name").getAsString().equals(landalor$curOs))
               landalor$match = false;
            if (landalor$ruleOS.has("arch") && !landalor$ruleOS.get("arch").getAsString().equals(landalor$curArch))
               landalor$match = false;
            // Pattern.matches needs the whole os.version string to match the rule's regex; a match
            // on only part of it does not count.
            if (landalor$ruleOS.has("version")) {
               String landalor$osVer = System.getProperty("os.version");
               if (!Pattern.matches(landalor$ruleOS.get("version").getAsString(), landalor$osVer)) {
                  landalor$match = false;
               }
            }
         }

         if (landalor$ruleFeatures != null) {
            for (String feat : landalor$ruleFeatures.keySet()) {
               boolean landalor$expected = landalor$ruleFeatures.get(feat).getAsBoolean();
               boolean landalor$actual = landalor$featuresEnabled.getOrDefault(feat, false);
               if (landalor$actual != landalor$expected) {
                  landalor$match = false;
                  break;
               }
            }
         }

         // Only matching rules change the outcome; non-matching ones leave the previous decision
         // in place.
         if (landalor$match) {
            landalor$allowed = landalor$action.equals("allow");
         }
      }
      return landalor$allowed;
   }

   /**
    * Returns the on-disk path of this library's native jar for the current OS, or null at the
    * first missing piece: no downloads.classifiers, no natives map, no entry for this OS, no
    * classifier of that name, or a path that escapes the libraries folder.
    */
   private String resolveNativePath(JsonObject libObj) {
      if (!libObj.has("downloads"))
         return null;
      JsonObject landalor$downloads = libObj.getAsJsonObject("downloads");
      if (!landalor$downloads.has("classifiers"))
         return null;
      if (!libObj.has("natives"))
         return null;

      JsonObject landalor$nativesObj = libObj.getAsJsonObject("natives");
      if (!landalor$nativesObj.has(getOsName()))
         return null;

      // "${arch}" becomes "64" only on x64 and "32" on every other arch, arm64 included; for
      // example "natives-windows-${arch}" on x64 gives "natives-windows-64".
      String cls = landalor$nativesObj.get(getOsName()).getAsString().replace("${arch}", getOsArch().equals("x64") ? "64" : "32");
      JsonObject landalor$classifiers = landalor$downloads.getAsJsonObject("classifiers");
      if (!landalor$classifiers.has(cls))
         return null;

      String path = landalor$classifiers.getAsJsonObject(cls).get("path").getAsString();
      Path landalor$nativeFile = resolveUnder(librariesDir, path);
      return landalor$nativeFile != null ? landalor$nativeFile.toString() : null;
   }

   /**
    * Compares normalized absolute forms so that "../" segments are caught. For example, base
    * "libraries" with "../x.jar" normalizes to a sibling folder and yields null. An accepted path
    * is returned joined but not normalized.
    */
   private static Path resolveUnder(String base, String... more) {
      Path landalor$root = Paths.get(base).toAbsolutePath().normalize();
      Path landalor$p = Paths.get(base, more);
      return landalor$p.toAbsolutePath().normalize().startsWith(landalor$root) ? landalor$p : null;
   }

   /**
    * Streams the file in 8 KB chunks, so large jars are never held in memory, and returns the
    * digest as 40 lowercase hex characters; %02x prints a negative byte as its unsigned value,
    * e.g. -1 as "ff".
    */
   private static String fileSha1(String path) throws IOException, NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      try (InputStream fis = new FileInputStream(path)) {
         byte[] buf = new byte[8192];
         int len;
         while ((len = fis.read(buf)) != -1)
            md.update(buf, 0, len);
      }
      byte[] digest = md.digest();
      StringBuilder hex = new StringBuilder();
      for (byte b : digest)
         hex.append(String.format("%02x", b));
      return hex.toString();
   }

   /**
    * Returns a two-element array: "true" or "false", then a message. Callers parse element 0 with
    * Boolean.parseBoolean and compare the message with "downloaded" or the "skipped" prefix to
    * update their counters, so changing these strings changes those counts. Every exception is
    * caught and reported as "false" with its message.
    */
   static String[] downloadFile(String urlStr, String destPath, String expectedSha1, LauncherGui gui) {
      try {
         Path dest = Paths.get(destPath);
         boolean landalor$fileExists = Files.exists(dest);

         if (landalor$fileExists) {
            // Without an expected hash any existing file is kept unchecked, whatever its content.
            if (expectedSha1 == null || expectedSha1.isEmpty()) {
               return new String[] { "true", "skipped (exists)" };
            }

            String diskHash = fileSha1(destPath);
            if (diskHash.equals(expectedSha1)) {
               return new String[] { "true", "skipped (valid)" };
            } else {
               if (gui != null) {
                  gui.log("Re-downloading: " + Paths.get(destPath).getFileName() + " - SHA1 mismatch");
               }
               // The stale file is removed first so the fresh download writes into an empty path.
               Files.delete(dest);
            }
         }

         Files.createDirectories(dest.getParent());
         HttpURLConnection conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
         // Both connecting and each read may wait up to 30 seconds before a timeout exception is
         // turned into a failure result.
         conn.setConnectTimeout(30_000);
         conn.setReadTimeout(30_000);
         conn.setRequestProperty("User-Agent", "LandaLor-Launcher/1.0");

         int landalor$code = conn.getResponseCode();
         // Any status other than 200, such as 304 or 404, fails without writing anything to disk.
         if (landalor$code != 200) {
            return new String[] { "false", "HTTP " + landalor$code };
         }

         try (InputStream in = conn.getInputStream();
              OutputStream out = new FileOutputStream(destPath)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
               out.write(buf, 0, len);
         }

         // A file that fails verification is deleted so that a later call does not find it and
         // treat it as an existing file.
         if (expectedSha1 != null && !expectedSha1.isEmpty()) {
            String actual = fileSha1(destPath);
            if (!actual.equals(expectedSha1)) {
               Files.delete(dest);
               return new String[] { "false", "SHA1 mismatch after download" };
            }
         }
         return new String[] { "true", "downloaded" };
      } catch (Exception e) {
         return new String[] { "false", e.getMessage() };
      }
   }

   private String findLocalLibrary(JsonObject libObj) {
      String landalor$libName = libObj.has("name") ? libObj.get("name").getAsString() : "";
      if (replacements.containsKey(landalor$libName)) {
         String path = replacements.get(landalor$libName);
         if (Files.exists(Paths.get(path))) {
            return path;
         }
      }
      if (libObj.has("name")) {
         String[] parts = libObj.get("name").getAsString().split(":");
         if (parts.length >= 3) {
            String landalor$artifact = parts[1];
            String landalor$version = parts[2];
            String landalor$classifier = parts.length > 3 ? parts[3] : null;
            String landalor$fileName;
            if (landalor$classifier != null) {
               landalor$fileName = landalor$artifact + "-" + landalor$version + "-" + landalor$classifier + ".jar";
            } else {
               landalor$fileName = landalor$artifact + "-" + landalor$version + ".jar";
            }
            Path localPath = Paths.get(localLibrariesDir, landalor$fileName);
            if (Files.exists(localPath)) {
               return localPath.toString();
            }
            String landalor$groupPath = parts[0].replace(".", File.separator);
            localPath = Paths.get(localLibrariesDir, landalor$groupPath, landalor$artifact, landalor$version, landalor$fileName);
            if (Files.exists(localPath)) {
               return localPath.toString();
            }
         }
      }
      return null;
   }

   /**
    * Fetches the LandaLor version JSON from the remote URL.
    * Saves the fetched JSON to versions/landalor/landalor.json for future use (Offline fallback).
    */
   private VersionManifest fetchVersionManifest() throws IOException {
      // The cache location is fixed, so the manifest is always stored at
      // versions/landalor/landalor.json regardless of the version installVersion was asked for.
      String version = "landalor";
      Path localVersionDir = Paths.get(versionsDir, version);
      Path localVersionFile = localVersionDir.resolve(version + ".json");

      // Any failure in this block, whether a connection error, a timeout or unparsable JSON, drops
      // through to the cached copy below; a non-200 status does the same without throwing.
      try {
         HttpURLConnection conn = (HttpURLConnection) URI.create(VERSION_MANIFEST_URL).toURL().openConnection();
         conn.setConnectTimeout(30_000);
         conn.setReadTimeout(30_000);
         conn.setRequestProperty("User-Agent", "LandaLor-Launcher/1.0");
         if (conn.getResponseCode() == 200) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
               byte[] buf = new byte[8192];
               int len;
               while ((len = is.read(buf)) != -1) {
                  baos.write(buf, 0, len);
               }
            }
            byte[] responseBytes = baos.toByteArray();
            String json = new String(responseBytes, StandardCharsets.UTF_8);
            String manifestHash = bytesSha1(responseBytes);

            // Cache the fetched bytes as they are, so that the offline hash is the one taken here
            JsonObject manifest = gson.fromJson(json, JsonObject.class);
            // Parsing happens before the write, so a response that Gson cannot parse as an object
            // throws into the catch and leaves the previously cached file untouched.
            Files.createDirectories(localVersionDir);
            Files.write(localVersionFile, responseBytes);

            return new VersionManifest(manifest, manifestHash);
         }
      } catch (Exception e) {
         // Ignore, fall back to local version check
      }

      // Hashing the cached bytes gives the same value that was computed when they were fetched, so
      // going offline alone never looks like a manifest change.
      if (Files.exists(localVersionFile)) {
         byte[] localBytes = Files.readAllBytes(localVersionFile);
         String manifestHash = bytesSha1(localBytes);
         String json = new String(localBytes, StandardCharsets.UTF_8);
         JsonObject manifest = gson.fromJson(json, JsonObject.class);
         return new VersionManifest(manifest, manifestHash);
      }

      throw new IOException("Failed to fetch LandaLor version from "
              + VERSION_MANIFEST_URL + " and no local version found. Please check your internet connection.");
   }

   /**
    * Same hex format as fileSha1 but over bytes already in memory; the checked exception is
    * wrapped so callers need not declare it.
    */
   private static String bytesSha1(byte[] data) {
      try {
         MessageDigest md = MessageDigest.getInstance("SHA-1");
         byte[] digest = md.digest(data);
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            sb.append(String.format("%02x", b));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException("SHA-1 algorithm not available", e);
      }
   }

   /**
    * Only computes path strings; no directory is created here, and the replacements map starts
    * empty for callers to fill.
    */
   public VersionInstaller(String baseDirectory) {
      this.baseDir = baseDirectory;
      this.versionsDir = Paths.get(baseDirectory, "versions").toString();
      this.librariesDir = Paths.get(baseDirectory, "libraries").toString();
      this.assetsDir = Paths.get(baseDirectory, "assets").toString();
      this.localLibrariesDir = Paths.get(baseDirectory, "local_libraries").toString();
      this.replacements = new HashMap<>();
      this.gson = new Gson();
   }

   /**
    * A subfolder counts as a version only if it holds a regular file named after the folder with
    * ".json"; the jar is only reported through jar_exists. A missing versions folder gives an
    * empty list, and an IOException during listing returns whatever was collected so far, in
    * directory-stream order.
    */
   public final List<Map<String, Object>> listVersions() {
      List<Map<String, Object>> result = new ArrayList<>();
      Path versionsPath = Paths.get(versionsDir);
      if (!Files.exists(versionsPath))
         return result;

      try (DirectoryStream<Path> ds = Files.newDirectoryStream(versionsPath)) {
         for (Path entry : ds) {
            if (!Files.isDirectory(entry))
               continue;
            String id = entry.getFileName().toString();
            Path json = entry.resolve(id + ".json");
            Path jar = entry.resolve(id + ".jar");
            if (!Files.isRegularFile(json))
               continue;
            Map<String, Object> info = new HashMap<>();
            info.put("id", id);
            info.put("json_path", json.toString());
            info.put("jar_exists", Files.isRegularFile(jar));
            result.add(info);
         }
      } catch (IOException ignored) {
      }
      return result;
   }

   /**
    * Returns true or throws; client, library, native and asset-index failures abort with an
    * exception, while single asset failures are only counted and patch failures only logged. gui
    * must not be null since it is used at once. A null config disables both the manifest-change
    * check and patching.
    */
   public final boolean installVersion(String version, LauncherGui gui, String patchZipHash, Config config)
           throws Exception {
      gui.setStatus("Fetching version info for " + version + "...");

      // Fetch version JSON from remote URL
      VersionManifest vm = fetchVersionManifest();
      JsonObject versionData = vm.manifest;
      String landalor$manifestHash = vm.manifestHash;
      String landalor$savedManifestHash = config != null ? config.getVersionManifestHash() : "";

      // Check SHA1 of version manifest - if changed, trigger full re-download
      boolean landalor$manifestChanged = !landalor$savedManifestHash.isEmpty() && !landalor$savedManifestHash.equals(landalor$manifestHash);
      if (landalor$manifestChanged) {
         gui.log("Version manifest changed, triggering full re-download...");
      }

      gui.setStatus("Downloading client...");
      gui.log("Checking client JAR for version " + version + "...");

      JsonObject downloads = versionData.getAsJsonObject("downloads");
      JsonObject landalor$clientInfo = downloads.getAsJsonObject("client");
      String landalor$clientUrl = landalor$clientInfo.get("url").getAsString();
      String expectedClientSha1 = landalor$clientInfo.has("sha1") ? landalor$clientInfo.get("sha1").getAsString() : null;
      // The marker file holds the expected hash of the unpatched jar. Later runs trust it without
      // rehashing, so the jar on disk may differ from that hash while the marker still reports it
      // as present.
      Path landalor$clientPath = Paths.get(versionsDir, version, version + ".jar");
      Path originalSha1Path = Paths.get(versionsDir, version, version + ".jar.original-sha1");
      Path landalor$originalBackup = Paths.get(versionsDir, version, version + ".jar.original");

      boolean landalor$needClientDownload = true;

      // Force re-download if manifest changed
      if (landalor$manifestChanged) {
         if (Files.exists(landalor$clientPath)) {
            Files.deleteIfExists(landalor$clientPath);
            gui.log("Deleted old JAR for re-download");
         }
         if (Files.exists(landalor$originalBackup)) {
            Files.deleteIfExists(landalor$originalBackup);
         }
         if (Files.exists(originalSha1Path)) {
            Files.deleteIfExists(originalSha1Path);
         }
         // Clear patch zip hash so patches will be re-checked
         if (config != null) {
            config.setPatchZipHash("");
            patchZipHash = "";
         }
      }

      // Only the first existing file in the order marker, backup, jar is examined because of the
      // else-if chain. A marker holding an outdated hash therefore triggers a download even if a
      // valid backup exists. When the manifest gives no sha1, none of the branches clears the
      // flag.
      if (Files.exists(originalSha1Path)) {
         String storedOriginalSha1 = Files.readString(originalSha1Path).trim();
         if (expectedClientSha1 != null && expectedClientSha1.equals(storedOriginalSha1)) {
            gui.log("Original JAR already downloaded, checking patches...");
            landalor$needClientDownload = false;
         }
      } else if (Files.exists(landalor$originalBackup)) {
         String backupSha1 = fileSha1(landalor$originalBackup.toString());
         if (expectedClientSha1 != null && expectedClientSha1.equals(backupSha1)) {
            Files.writeString(originalSha1Path, expectedClientSha1);
            gui.log("Original JAR backup verified, restored SHA1 marker...");
            landalor$needClientDownload = false;
         }
      } else if (Files.exists(landalor$clientPath)) {
         String landalor$diskSha1 = fileSha1(landalor$clientPath.toString());
         if (expectedClientSha1 != null && expectedClientSha1.equals(landalor$diskSha1)) {
            Files.writeString(originalSha1Path, expectedClientSha1);
            gui.log("Client JAR verified...");
            landalor$needClientDownload = false;
         }
      }

      if (landalor$needClientDownload) {
         // With a backup present the fresh copy replaces the backup rather than the jar. When the
         // manifest has no sha1 and the target exists, downloadFile returns "skipped (exists)" and
         // nothing is fetched.
         String landalor$downloadTarget = Files.exists(landalor$originalBackup) ? landalor$originalBackup.toString() : landalor$clientPath.toString();
         String[] landalor$r = downloadFile(landalor$clientUrl, landalor$downloadTarget, expectedClientSha1, gui);
         if (!Boolean.parseBoolean(landalor$r[0])) {
            throw new Exception("Failed to download client JAR: " + landalor$r[1]);
         }
         if (expectedClientSha1 != null) {
            Files.writeString(originalSha1Path, expectedClientSha1);
         }
      }

      // Remember the manifest hash once the client JAR is in place
      if (config != null && landalor$manifestHash != null && !landalor$manifestHash.isEmpty()) {
         config.setVersionManifestHash(landalor$manifestHash);
      }

      JsonArray landalor$libs = versionData.getAsJsonArray("libraries");
      gui.setStatus("Downloading libraries...");

      int skippedLibs = 0;
      int downloadedLibs = 0;
      int replacementLibs = 0;

      gui.log("Processing " + landalor$libs.size() + " libraries...");
      // Progress is counted per library entry, not per file, even though one entry may fetch both
      // an artifact and a native jar.
      gui.setMax(landalor$libs.size());

      for (int i = 0; i < landalor$libs.size(); i++) {
         gui.setProgress(i);
         JsonObject libEntry = landalor$libs.get(i).getAsJsonObject();
         String landalor$libName = libEntry.has("name") ? libEntry.get("name").getAsString() : "unknown library";

         if (!isAllowed(libEntry.has("rules") ? libEntry.getAsJsonArray("rules") : null)) {
            gui.log("Skipped (rules): " + landalor$libName + " - Not applicable for this OS/arch");
            skippedLibs++;
            continue;
         }

         // A local replacement skips both the artifact and the natives of this entry.
         String localReplacement = findLocalLibrary(libEntry);
         if (localReplacement != null) {
            gui.log("Skipped (replacement): " + landalor$libName + " - Using local replacement");
            replacementLibs++;
            continue;
         }

         if (libEntry.has("downloads")) {
            JsonObject landalor$libDownloads = libEntry.getAsJsonObject("downloads");
            if (landalor$libDownloads.has("artifact")) {
               JsonObject landalor$artifact = landalor$libDownloads.getAsJsonObject("artifact");
               // A path that escapes the libraries folder aborts the whole install rather than
               // skipping this library.
               Path landalor$artifactFile = resolveUnder(librariesDir, landalor$artifact.get("path").getAsString());
               if (landalor$artifactFile == null) {
                  throw new Exception("Failed to download library: " + landalor$libName + " - invalid path");
               }
               String landalor$artifactPath = landalor$artifactFile.toString();
               String url = landalor$artifact.get("url").getAsString();
               String sha1 = landalor$artifact.has("sha1") ? landalor$artifact.get("sha1").getAsString() : null;
               String[] landalor$r = downloadFile(url, landalor$artifactPath, sha1, gui);
               if (!Boolean.parseBoolean(landalor$r[0])) {
                  throw new Exception("Failed to download library: " + landalor$libName + " - " + landalor$r[1]);
               }
               // Both "skipped (exists)" and "skipped (valid)" count as skipped; one entry can add
               // twice to the counters, once for its artifact and once for its natives.
               if ("downloaded".equals(landalor$r[1])) {
                  downloadedLibs++;
               } else if (landalor$r[1].startsWith("skipped")) {
                  skippedLibs++;
               }
            }

            // resolveNativePath has already checked the classifier and path; the classifier is
            // derived again here only to read that entry's url and sha1.
            String landalor$nativeJarPath = resolveNativePath(libEntry);
            if (landalor$nativeJarPath != null) {
               String landalor$curOs = getOsName();
               if (libEntry.has("natives")) {
                  JsonObject nativesObj = libEntry.getAsJsonObject("natives");
                  if (nativesObj.has(landalor$curOs)) {
                     String cls = nativesObj.get(landalor$curOs).getAsString().replace("${arch}",
                             getOsArch().equals("x64") ? "64" : "32");
                     JsonObject landalor$classifiers = landalor$libDownloads.getAsJsonObject("classifiers");
                     if (landalor$classifiers != null && landalor$classifiers.has(cls)) {
                        JsonObject landalor$nativesInfo = landalor$classifiers.getAsJsonObject(cls);
                        String url = landalor$nativesInfo.get("url").getAsString();
                        String sha1 = landalor$nativesInfo.has("sha1") ? landalor$nativesInfo.get("sha1").getAsString()
                                : null;
                        String[] landalor$r = downloadFile(url, landalor$nativeJarPath, sha1, gui);
                        if (!Boolean.parseBoolean(landalor$r[0])) {
                           throw new Exception("Failed to download natives: " + landalor$libName + " - " + landalor$r[1]);
                        }
                        if ("downloaded".equals(landalor$r[1])) {
                           downloadedLibs++;
                        } else if (landalor$r[1].startsWith("skipped")) {
                           skippedLibs++;
                        }
                     }
                  }
               }
            }
         }
      }

      gui.log("Libraries summary: " + downloadedLibs + " downloaded, " + skippedLibs + " skipped, " + replacementLibs
              + " replacements");
      gui.setProgress(landalor$libs.size());

      gui.setStatus("Downloading assets...");
      if (!versionData.has("assetIndex")) {
         gui.log("No asset index found in version JSON");
      } else {
         JsonObject assetIndexObj = versionData.getAsJsonObject("assetIndex");
         String landalor$assetIndexId = assetIndexObj.get("id").getAsString();
         // The id becomes the file name under assets/indexes, e.g. id "17" gives indexes/17.json;
         // an id that climbs out of that folder aborts the install.
         Path assetIndexPath = resolveUnder(Paths.get(assetsDir, "indexes").toString(), landalor$assetIndexId + ".json");
         if (assetIndexPath == null) {
            throw new Exception("Failed to download asset index: invalid id " + landalor$assetIndexId);
         }

         gui.log("Checking asset index: " + landalor$assetIndexId + "...");
         String url = assetIndexObj.get("url").getAsString();
         String sha1 = assetIndexObj.has("sha1") ? assetIndexObj.get("sha1").getAsString() : null;
         String[] landalor$r = downloadFile(url, assetIndexPath.toString(), sha1, gui);
         if (!Boolean.parseBoolean(landalor$r[0])) {
            throw new Exception("Failed to download asset index: " + landalor$r[1]);
         }

         JsonObject assetIndex;
         // The index is read from disk whether it was just downloaded or kept from an earlier run.
         try (Reader r = new FileReader(assetIndexPath.toString())) {
            assetIndex = gson.fromJson(r, JsonObject.class);
         }

         // An index without "objects" yields zero assets, so the loop below is skipped and all
         // counters stay 0.
         JsonObject landalor$objects = assetIndex.has("objects") ? assetIndex.getAsJsonObject("objects")
                 : new JsonObject();
         int landalor$totalAssets = landalor$objects.size();

         gui.setStatus("Downloading assets...");
         gui.log("Processing " + landalor$totalAssets + " assets...");
         gui.setMax(landalor$totalAssets);

         int skippedAssets = 0;
         int downloadedAssets = 0;
         int failedAssets = 0;
         int assetIndexCounter = 0;

         for (String assetName : landalor$objects.keySet()) {
            gui.setProgress(assetIndexCounter++);
            JsonObject obj = landalor$objects.getAsJsonObject(assetName);
            String hash = obj.get("hash").getAsString();
            long expectedSize = obj.has("size") ? obj.get("size").getAsLong() : -1L;
            // Objects are stored under a folder named after the first two hex characters of their
            // hash, e.g. hash "a1b2…" goes to objects/a1/a1b2…, and the same layout is used in the
            // URL.
            String landalor$prefix = hash.substring(0, 2);
            Path landalor$objectPath = resolveUnder(Paths.get(assetsDir, "objects").toString(), landalor$prefix, hash);
            if (landalor$objectPath == null) {
               gui.log("Failed to download asset: " + assetName + " - invalid hash");
               failedAssets++;
               continue;
            }
            // Unlike DOWNLOADS_URL, the landalor.resourcesUrl property is read again for every
            // asset.
            String assetUrl = System.getProperty("landalor.resourcesUrl", "https://resources.download.minecraft.net") + "/" + landalor$prefix + "/" + hash;

            // When a size is given, a matching size alone accepts the file without hashing it;
            // only entries without a size are hashed in full.
            boolean fileValid = false;
            if (Files.exists(landalor$objectPath)) {
               if (expectedSize >= 0L) {
                  if (Files.size(landalor$objectPath) == expectedSize) {
                     fileValid = true;
                  } else {
                     gui.log("Re-downloading asset: " + assetName + " - Size mismatch");
                     Files.delete(landalor$objectPath);
                  }
               } else {
                  if (fileSha1(landalor$objectPath.toString()).equals(hash)) {
                     fileValid = true;
                  } else {
                     gui.log("Re-downloading asset: " + assetName + " - SHA1 mismatch");
                     Files.delete(landalor$objectPath);
                  }
               }
            } else {
               gui.log("Downloading asset: " + assetName + " - File does not exist");
            }

            if (fileValid) {
               skippedAssets++;
            } else {
               // The asset's hash doubles as its expected SHA-1, so the download is verified;
               // passing a null gui keeps downloadFile from logging for each asset. The file was
               // absent or just deleted, so the result is either "downloaded" or a failure.
               String[] landalor$assetResult = downloadFile(assetUrl, landalor$objectPath.toString(), hash, null);
               if (Boolean.parseBoolean(landalor$assetResult[0]) && "downloaded".equals(landalor$assetResult[1])) {
                  downloadedAssets++;
               } else if (!Boolean.parseBoolean(landalor$assetResult[0])) {
                  gui.log("Failed to download asset: " + assetName + " - " + landalor$assetResult[1]);
                  failedAssets++;
               }
            }
         }

         gui.log("Assets summary: " + downloadedAssets + " downloaded, " + skippedAssets + " skipped (valid), "
                 + failedAssets + " failed");
         gui.setProgress(landalor$totalAssets);
      }

      // patchZipHash may have been cleared above after a manifest change; a non-empty hash
      // returned by the applier is stored for the next run.
      if (config != null) {
         gui.setStatus("Checking for patches...");
         PatchZipApplier landalor$pa = new PatchZipApplier(baseDir);
         try {
            String newHash = landalor$pa.applyPatches(version, patchZipHash, gui);
            if (newHash != null && !newHash.isEmpty()) {
               config.setPatchZipHash(newHash);
               gui.log("Patches applied, hash updated");
            }
         } catch (Exception e) {
            gui.log("Patching failed: " + e.getMessage() + " - continuing without patches");
         }
      }

      gui.setStatus("Version " + version + " installed successfully!");
      return true;
   }

   /**
    * Applies the same rule filter and local replacements as installVersion so that the classpath
    * lists exactly what was installed. A library without downloads.artifact is located from its
    * name in the nested layout under libraries. Files that do not exist are left out silently. The
    * client jar comes last, and entries are joined with ";" on Windows and ":" elsewhere.
    */
   private String buildClasspath(String version) throws IOException {
      Path vFile = Paths.get(versionsDir, version, version + ".json");
      JsonObject vData;
      try (Reader r = new FileReader(vFile.toString())) {
         vData = gson.fromJson(r, JsonObject.class);
      }
      List<String> cp = new ArrayList<>();

      for (JsonElement el : vData.getAsJsonArray("libraries")) {
         JsonObject lib = el.getAsJsonObject();
         if (!isAllowed(lib.has("rules") ? lib.getAsJsonArray("rules") : null))
            continue;
         String local = findLocalLibrary(lib);
         if (local != null) {
            cp.add(local);
         } else {
            String path = null;
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
               path = Paths.get(librariesDir, lib.getAsJsonObject("downloads").getAsJsonObject("artifact")
                       .get("path").getAsString()).toString();
            } else if (lib.has("name")) {
               String[] parts = lib.get("name").getAsString().split(":");
               if (parts.length >= 3) {
                  String landalor$groupPath = parts[0].replace(".", File.separator);
                  String landalor$artifact = parts[1];
                  String landalor$version = parts[2];
                  String landalor$classifier = parts.length > 3 ? parts[3] : null;
                  String landalor$fileName;
                  if (landalor$classifier != null) {
                     landalor$fileName = landalor$artifact + "-" + landalor$version + "-" + landalor$classifier + ".jar";
                  } else {
                     landalor$fileName = landalor$artifact + "-" + landalor$version + ".jar";
                  }
                  path = Paths.get(librariesDir, landalor$groupPath, landalor$artifact, landalor$version, landalor$fileName)
                          .toString();
               }
            }
            if (path != null && Files.exists(Paths.get(path))) {
               cp.add(path);
            }
         }
      }
      Path jar = Paths.get(versionsDir, version, version + ".jar");
      if (Files.exists(jar)) {
         cp.add(jar.toString());
      }
      return String.join(getOsName().equals("windows") ? ";" : ":", cp);
   }

   /**
    * Writes "version" and "assetIndex" into the caller's options map, so it must be mutable;
    * replaceGamePlaceholders reads both back from there. The result is the executable, then the
    * JVM arguments, the main class and finally the game arguments.
    */
   public final List<String> buildLaunchArguments(String version, Map<String, Object> options) throws IOException {
      Path vFile = Paths.get(versionsDir, version, version + ".json");
      JsonObject vData;
      try (Reader r = new FileReader(vFile.toString())) {
         vData = gson.fromJson(r, JsonObject.class);
      }

      options.put("version", version);
      JsonObject landalor$assetIndexObj = vData.has("assetIndex") ? vData.getAsJsonObject("assetIndex") : null;
      // A manifest without assetIndex or without its id falls back to "legacy".
      String landalor$assetIndexId = landalor$assetIndexObj != null && landalor$assetIndexObj.has("id")
              ? landalor$assetIndexObj.get("id").getAsString()
              : "legacy";
      options.put("assetIndex", landalor$assetIndexId);

      List<String> args = new ArrayList<>();
      String landalor$javaPath = options.containsKey("executablePath") ? (String) options.get("executablePath") : "java";
      args.add(landalor$javaPath);

      // --- JVM arguments ---
      List<String> landalor$jvmArgs = new ArrayList<>();
      // Only String elements are kept; any usable user flag replaces both default heap flags
      // rather than adding to them.
      Object landalor$rawJvm = options.get("jvmArguments");
      if (landalor$rawJvm instanceof List) {
         for (Object o : (List<?>) landalor$rawJvm) {
            if (o instanceof String) {
               landalor$jvmArgs.add((String) o);
            }
         }
      }

      if (landalor$jvmArgs.isEmpty()) {
         landalor$jvmArgs.add("-Xmx2G");
         landalor$jvmArgs.add("-Xms512M");
      }

      Path landalor$nativesVersionDir = Paths.get(baseDir, "natives", version);
      Files.createDirectories(landalor$nativesVersionDir);

      // Extracts every applicable native jar into natives/<version>, skipping META-INF and any
      // entry whose normalized target leaves that folder, e.g. "../x.dll". Existing files are
      // overwritten. An error inside one jar stops extraction of that jar only, and the loop moves
      // on.
      Path landalor$safeNativesRoot = Paths.get(landalor$nativesVersionDir.toString()).toAbsolutePath().normalize();
      for (JsonElement le : vData.getAsJsonArray("libraries")) {
         JsonObject lib = le.getAsJsonObject();
         if (!isAllowed(lib.has("rules") ? lib.getAsJsonArray("rules") : null))
            continue;
         String nativePath = resolveNativePath(lib);
         if (nativePath == null || !Files.exists(Paths.get(nativePath)))
            continue;
         try (ZipFile zf = new ZipFile(nativePath)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
               ZipEntry entry = entries.nextElement();
               String name = entry.getName();
               if (name.startsWith("META-INF/"))
                  continue;
               Path target = landalor$safeNativesRoot.resolve(name).toAbsolutePath().normalize();
               if (!target.startsWith(landalor$safeNativesRoot))
                  continue;
               if (entry.isDirectory()) {
                  Files.createDirectories(target);
                  continue;
               }
               Files.createDirectories(target.getParent());
               try (InputStream in = zf.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target.toFile())) {
                  byte[] buf = new byte[8192];
                  int len;
                  while ((len = in.read(buf)) != -1) {
                     out.write(buf, 0, len);
                  }
               }
            }
         } catch (Exception ignored) {
         }
      }

      // Built before the manifest arguments because the ${classpath} placeholder needs it.
      String landalor$curClasspath = buildClasspath(version);
      // These three flags follow the user's flags and come before any flags taken from the
      // manifest.
      landalor$jvmArgs.add("-Djava.library.path=" + landalor$nativesVersionDir);
      landalor$jvmArgs.add("-Dminecraft.launcher.brand=LandaLor-Launcher");
      landalor$jvmArgs.add("-Dminecraft.launcher.version=1.0");

      // With an "arguments" section the classpath only reaches the command line through the
      // manifest's own ${classpath} entries; manifests without it get -cp added explicitly.
      if (vData.has("arguments")) {
         JsonObject landalor$vArgs = vData.getAsJsonObject("arguments");
         if (landalor$vArgs.has("jvm")) {
            for (JsonElement a : landalor$vArgs.getAsJsonArray("jvm")) {
               // Plain string entries are always used, while object entries pass through isAllowed
               // first and may carry one string or an array; values that end up empty are dropped.
               if (a.isJsonPrimitive()) {
                  String v = replaceJvmPlaceholders(a.getAsString(), version, landalor$curClasspath);
                  if (v != null && !v.isEmpty())
                     landalor$jvmArgs.add(v);
               } else if (a.isJsonObject()) {
                  JsonObject landalor$ao = a.getAsJsonObject();
                  if (isAllowed(landalor$ao.has("rules") ? landalor$ao.getAsJsonArray("rules") : null)) {
                     JsonElement landalor$val = landalor$ao.get("value");
                     if (landalor$val.isJsonPrimitive()) {
                        String v = replaceJvmPlaceholders(landalor$val.getAsString(), version, landalor$curClasspath);
                        if (v != null && !v.isEmpty())
                           landalor$jvmArgs.add(v);
                     } else if (landalor$val.isJsonArray()) {
                        for (JsonElement sub : landalor$val.getAsJsonArray()) {
                           String v = replaceJvmPlaceholders(sub.getAsString(), version, landalor$curClasspath);
                           if (v != null && !v.isEmpty())
                              landalor$jvmArgs.add(v);
                        }
                     }
                  }
               }
            }
         }
      } else {
         landalor$jvmArgs.add("-cp");
         landalor$jvmArgs.add(landalor$curClasspath);
      }

      args.addAll(landalor$jvmArgs);
      // A manifest without mainClass falls back to a fixed default class name.
      args.add(vData.has("mainClass") ? vData.get("mainClass").getAsString() : "net.minecraft.client.main.Main");

      // --- Game arguments ---
      List<String> landalor$gameArgs = new ArrayList<>();
      if (vData.has("arguments")) {
         JsonObject landalor$vArgs = vData.getAsJsonObject("arguments");
         if (landalor$vArgs.has("game")) {
            for (JsonElement a : landalor$vArgs.getAsJsonArray("game")) {
               if (a.isJsonPrimitive()) {
                  String v = replaceGamePlaceholders(a.getAsString(), options);
                  if (v != null && !v.isEmpty())
                     landalor$gameArgs.add(v);
               } else if (a.isJsonObject()) {
                  JsonObject landalor$ao = a.getAsJsonObject();
                  if (isAllowed(landalor$ao.has("rules") ? landalor$ao.getAsJsonArray("rules") : null)) {
                     JsonElement landalor$val = landalor$ao.get("value");
                     if (landalor$val.isJsonPrimitive()) {
                        String v = replaceGamePlaceholders(landalor$val.getAsString(), options);
                        if (v != null && !v.isEmpty())
                           landalor$gameArgs.add(v);
                     } else if (landalor$val.isJsonArray()) {
                        for (JsonElement sub : landalor$val.getAsJsonArray()) {
                           String v = replaceGamePlaceholders(sub.getAsString(), options);
                           if (v != null && !v.isEmpty())
                              landalor$gameArgs.add(v);
                        }
                     }
                  }
               }
            }
         }
      } else if (vData.has("minecraftArguments")) {
         // Splitting on single spaces turns a double space into an empty token, e.g. "a  b" gives
         // ["a","","b"], and the empty check below drops it.
         for (String a : vData.get("minecraftArguments").getAsString().split(" ")) {
            String v = replaceGamePlaceholders(a, options);
            if (v != null && !v.isEmpty())
               landalor$gameArgs.add(v);
         }
      }

      args.addAll(landalor$gameArgs);
      return args;
   }

   /**
    * Uses literal String.replace on every occurrence, so no regex rules apply; the natives path is
    * built the same way as the folder created in buildLaunchArguments, so both point to one place.
    */
   private String replaceJvmPlaceholders(String val, String version, String classpath) {
      Map<String, String> map = new HashMap<>();
      map.put("${natives_directory}", Paths.get(baseDir, "natives", version).toString());
      map.put("${launcher_name}", "LandaLor-Launcher");
      map.put("${launcher_version}", "1.0");
      map.put("${classpath}", classpath);
      map.put("${classpath_separator}", getOsName().equals("windows") ? ";" : ":");
      map.put("${library_directory}", librariesDir);
      map.put("${version_name}", version);
      for (Map.Entry<String, String> entry : map.entrySet()) {
         val = val.replace(entry.getKey(), entry.getValue());
      }
      return val;
   }

   /**
    * Options missing a key fall back to defaults, e.g. no "username" gives "Player". Placeholders
    * not in this map, such as "${resolution_width}", are passed through unchanged.
    */
   private String replaceGamePlaceholders(String val, Map<String, Object> options) {
      String landalor$assetIndex = (String) options.getOrDefault("assetIndex", "legacy");
      Map<String, String> map = new HashMap<>();
      map.put("${auth_player_name}", (String) options.getOrDefault("username", "Player"));
      map.put("${version_name}", (String) options.getOrDefault("version", "unknown"));
      map.put("${game_directory}", baseDir);
      map.put("${assets_root}", assetsDir);
      map.put("${assets_index_name}", landalor$assetIndex);
      map.put("${auth_uuid}", (String) options.getOrDefault("uuid", "0"));
      map.put("${auth_access_token}", (String) options.getOrDefault("token", "0"));
      map.put("${user_type}", (String) options.getOrDefault("userType", "msa"));
      map.put("${version_type}", (String) options.getOrDefault("versionType", "release"));
      map.put("${clientid}", (String) options.getOrDefault("clientId", ""));
      map.put("${auth_xuid}", (String) options.getOrDefault("xuid", ""));
      map.put("${user_properties}", (String) options.getOrDefault("userProperties", "{}"));
      for (Map.Entry<String, String> entry : map.entrySet()) {
         val = val.replace(entry.getKey(), entry.getValue());
      }
      return val;
   }

   // Holder for version manifest with hash
   public static final class VersionManifest {
      /**
       * Lowercase hex SHA-1 of the raw manifest bytes; installVersion compares it with the hash
       * saved in Config.
       */
      public final JsonObject manifest;
      public final String manifestHash;

      public VersionManifest(JsonObject manifest, String manifestHash) {
         this.manifest = manifest;
         this.manifestHash = manifestHash;
      }
   }
}
