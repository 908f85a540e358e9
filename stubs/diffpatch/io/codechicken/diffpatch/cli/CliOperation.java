/*
 * Stand-in for the DiffPatch library, which Maven Central does not serve: only the members the
 * launcher's PatchApplier calls, applying unified diffs for real through java-diff-utils.
 */
package io.codechicken.diffpatch.cli;

import java.io.IOException;

public abstract class CliOperation {

    public abstract Result operate() throws IOException;

    /** exit is 0 when the operation did all its work. */
    public static final class Result {
        public final int exit;

        public Result(int exit) {
            this.exit = exit;
        }
    }
}
