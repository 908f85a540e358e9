/*
 * Stand-in for the DiffPatch library, which Maven Central does not serve: only the members the
 * launcher's PatchApplier calls, applying unified diffs for real through java-diff-utils.
 */
package io.codechicken.diffpatch.cli;

import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.github.difflib.patch.PatchFailedException;
import io.codechicken.diffpatch.util.Input;
import io.codechicken.diffpatch.util.LogLevel;
import io.codechicken.diffpatch.util.Output;
import io.codechicken.diffpatch.util.PatchMode;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Applies one unified diff to one base file and writes the patched file. Exit 1, with nothing
 * written, when a hunk does not apply.
 */
public final class PatchOperation extends CliOperation {

    private final Builder builder;

    private PatchOperation(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Result operate() throws IOException {
        List<String> base = Files.readAllLines(builder.baseInput.path);
        Patch<String> patch = UnifiedDiffUtils.parseUnifiedDiff(Files.readAllLines(builder.patchesInput.path));
        List<String> patched;
        try {
            // OFFSET: a hunk may sit at another line than its header says, but its context must match exactly.
            patched = patch.applyFuzzy(base, 0);
        } catch (PatchFailedException e) {
            if (builder.level == LogLevel.WARN) {
                System.err.println("WARN: " + builder.patchesInput.path + ": " + e.getMessage());
            }
            return new Result(1);
        }
        Files.createDirectories(builder.patchedOutput.path.toAbsolutePath().getParent());
        Files.write(builder.patchedOutput.path, patched);
        return new Result(0);
    }

    public static final class Builder {
        private Input.SingleInput baseInput;
        private Input.SingleInput patchesInput;
        private Output.SingleOutput patchedOutput;
        private PatchMode mode;
        private LogLevel level;

        public Builder baseInput(Input.SingleInput baseInput) {
            this.baseInput = baseInput;
            return this;
        }

        public Builder patchesInput(Input.SingleInput patchesInput) {
            this.patchesInput = patchesInput;
            return this;
        }

        public Builder patchedOutput(Output.SingleOutput patchedOutput) {
            this.patchedOutput = patchedOutput;
            return this;
        }

        public Builder mode(PatchMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder level(LogLevel level) {
            this.level = level;
            return this;
        }

        public PatchOperation build() {
            return new PatchOperation(this);
        }
    }
}
