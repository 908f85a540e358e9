/*
 * Stand-in for the DiffPatch library, which Maven Central does not serve: only the members the
 * launcher's PatchApplier calls, applying unified diffs for real through java-diff-utils.
 */
package io.codechicken.diffpatch.util;

import java.nio.file.Path;

public interface Input {

    final class SingleInput implements Input {
        public final Path path;

        private SingleInput(Path path) {
            this.path = path;
        }

        public static SingleInput path(Path path) {
            return new SingleInput(path);
        }
    }
}
