/*
 * Stand-in for the DiffPatch library, which Maven Central does not serve: only the members the
 * launcher's PatchApplier calls, applying unified diffs for real through java-diff-utils.
 */
package io.codechicken.diffpatch.util;

/** OFFSET: hunks may apply at another line than their header gives, with exact context. */
public enum PatchMode {
    OFFSET
}
