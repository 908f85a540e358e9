/*
 * Stand-in for the DiffPatch library, which Maven Central does not serve: only the members the
 * launcher's PatchApplier calls, applying unified diffs for real through java-diff-utils.
 */
package io.codechicken.diffpatch.util;

import java.nio.file.Path;

public interface Output {

    final class SingleOutput implements Output {
        public final Path path;

        private SingleOutput(Path path) {
            this.path = path;
        }

        public static SingleOutput path(Path path) {
            return new SingleOutput(path);
        }
    }
}
