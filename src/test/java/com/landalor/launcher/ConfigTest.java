/*
 * Saves a Config to its JSON file and loads it back, checking the defaults that replace zero and
 * null values and how loading treats a malformed entry.
 */
package com.landalor.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void savedValuesLoadAgainAndReadingStopsAtTheFirstInvalidEntry(@TempDir Path dir) throws Exception {
        Config config = new Config();
        config.setUsername("player");
        config.setLibraryReplacements(Map.of("g:a:1", "/x.jar"));
        config.setAllocatedRam(0);
        config.setPatchZipHash(null);
        // The sub directory does not exist yet, so save creates it.
        config.save(dir.resolve("sub/config.json"));
        Config loaded = Config.load(dir.resolve("sub/config.json"));
        assertEquals("player", loaded.getUsername());
        assertEquals(Map.of("g:a:1", "/x.jar"), loaded.getLibraryReplacements());
        // A RAM of 0 loads back as 2, and a null hash loads back as the empty string.
        assertEquals(2, loaded.getAllocatedRam());
        assertEquals("", loaded.getPatchZipHash());

        // library_replacements holds a string instead of an object: username, read before it,
        // survives, while patch_zip_hash, which comes after it, falls back to empty.
        Files.writeString(dir.resolve("config.json"),
                "{\"username\": \"kept\", \"library_replacements\": \"not an object\", \"patch_zip_hash\": \"lost\"}");
        Config partial = Config.load(dir.toString());
        assertEquals("kept", partial.getUsername());
        assertEquals("", partial.getPatchZipHash());
    }
}
