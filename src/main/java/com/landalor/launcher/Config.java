/*
 * Keeps launcher settings in memory and persists them as a pretty-printed JSON object in
 * config.json. The JSON keys are snake_case and each maps to one field. load starts from the
 * defaults and overwrites each key it finds, so a missing file gives pure defaults. A bad value
 * stops reading but keeps the earlier keys. save always writes every field, creates the parent
 * directories first, and on POSIX file systems limits the file to its owner.
 */
package com.landalor.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import unnamed.VersionInstaller;

/**
 * Configuration manager for the TF launcher.
 * Manages config.json file with UUID, username, access_token, and library replacements.
 */
public class Config {
    /**
     * Pretty printing affects only save. load reads any layout.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private String uuid;
    private String username;
    private String accessToken;
    private String password;
    private Map<String, String> libraryReplacements;
    private String patchZipHash;
    private String versionManifestHash;
    private int allocatedRam;

    /**
     * The defaults are empty strings, an empty mutable map and a RAM value of 2. The setters below
     * fall back to the same values.
     */
    public Config() {
        this.uuid = "";
        this.username = "";
        this.accessToken = "";
        this.password = "";
        this.libraryReplacements = new HashMap<>();
        this.patchZipHash = "";
        this.versionManifestHash = "";
        this.allocatedRam = 2;
    }

    /**
     * Load config from file. Returns a default Config if the file doesn't exist;
     * reading stops at the first invalid entry.
     */
    public static Config load(Path configPath) {
        Config config = new Config();

        // A missing file skips parsing entirely and returns the defaults unchanged.
        if (Files.exists(configPath)) {
            try (Reader reader = new FileReader(configPath.toFile())) {
                JsonObject json = gson.fromJson(reader, JsonObject.class);

                if (json.has("uuid")) {
                    config.uuid = json.get("uuid").getAsString();
                }
                if (json.has("username")) {
                    config.username = json.get("username").getAsString();
                }
                if (json.has("access_token")) {
                    config.accessToken = json.get("access_token").getAsString();
                }
                if (json.has("password")) {
                    config.password = json.get("password").getAsString();
                }
                if (json.has("library_replacements")) {
                    // Every replacement value must be a JSON string. A nested object or array
                    // throws, which ends loading, and only the pairs copied before that point are
                    // kept.
                    JsonObject replacements = json.getAsJsonObject("library_replacements");
                    for (String key : replacements.keySet()) {
                        config.libraryReplacements.put(key, replacements.get(key).getAsString());
                    }
                }
                if (json.has("patch_zip_hash")) {
                    config.patchZipHash = json.get("patch_zip_hash").getAsString();
                }
                if (json.has("version_manifest_hash")) {
                    config.versionManifestHash = json.get("version_manifest_hash").getAsString();
                }
                if (json.has("allocated_ram")) {
                    // Goes through the setter, so a stored 0 or a negative number loads as 2.
                    config.setAllocatedRam(json.get("allocated_ram").getAsInt());
                }
            } catch (Exception e) {
                // Invalid config file, keep the values read so far
            }
        }

        return config;
    }

    /**
     * Resolves to gameDir/config.json, the same path that save(String) writes.
     */
    public static Config load(String gameDir) {
        return load(Paths.get(gameDir, "config.json"));
    }

    /**
     * Save config to file.
     */
    public void save(Path configPath) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", uuid);
        json.addProperty("username", username);
        json.addProperty("access_token", accessToken);
        json.addProperty("password", password);

        JsonObject replacements = new JsonObject();
        for (Map.Entry<String, String> entry : libraryReplacements.entrySet()) {
            replacements.addProperty(entry.getKey(), entry.getValue());
        }
        json.add("library_replacements", replacements);
        json.addProperty("patch_zip_hash", patchZipHash);
        json.addProperty("version_manifest_hash", versionManifestHash);
        json.addProperty("allocated_ram", allocatedRam);

        // getParent is null for a bare file name. In that case no directories are created and
        // markHidden is not called.
        Path parent = configPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
            VersionInstaller.markHidden(parent);
        }

        // FileWriter creates or truncates the file at this point, so the permission change below
        // applies to the file about to be filled.
        try (Writer writer = new FileWriter(configPath.toFile())) {
            // Only the owner may read the file, as it holds the password; set before anything is written
            PosixFileAttributeView view = Files.getFileAttributeView(configPath, PosixFileAttributeView.class);
            // The view is null on file systems without POSIX attributes. The file is then written
            // with whatever permissions it was created with.
            if (view != null) {
                view.setPermissions(PosixFilePermissions.fromString("rw-------"));
            }
            gson.toJson(json, writer);
        }
    }

    public void save(String gameDir) throws IOException {
        save(Paths.get(gameDir, "config.json"));
    }

    // Getters and setters

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Null is stored as "", like the default, so save writes a string rather than a JSON null.
        this.password = password != null ? password : "";
    }

    public Map<String, String> getLibraryReplacements() {
        // Returns the live map, so any edits made through it appear in the next save.
        return libraryReplacements;
    }

    public void setLibraryReplacements(Map<String, String> libraryReplacements) {
        // A null map becomes a fresh empty HashMap. Otherwise the caller's map is stored as is and
        // shared, not copied.
        this.libraryReplacements = libraryReplacements != null ? libraryReplacements : new HashMap<>();
    }

    public String getPatchZipHash() {
        return patchZipHash;
    }

    public void setPatchZipHash(String patchZipHash) {
        this.patchZipHash = patchZipHash != null ? patchZipHash : "";
    }

    public String getVersionManifestHash() {
        return versionManifestHash;
    }

    public void setVersionManifestHash(String versionManifestHash) {
        this.versionManifestHash = versionManifestHash != null ? versionManifestHash : "";
    }

    public int getAllocatedRam() {
        return allocatedRam;
    }

    public void setAllocatedRam(int allocatedRam) {
        // Zero and negative values fall back to 2. For example, a value of -1 is stored as 2 and 4
        // is stored as 4.
        this.allocatedRam = allocatedRam > 0 ? allocatedRam : 2;
    }
}
