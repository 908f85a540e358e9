/*
 * Stand-in for the DiffPatch library, which Maven Central does not serve: only the members the
 * launcher's PatchApplier calls, applying unified diffs for real through java-diff-utils.
 */
package io.codechicken.diffpatch.util;

public enum LogLevel {
    WARN
}
