/*
 * Reports that an operation needed more memory, in kilobytes, than the configured limit, and
 * carries both numbers and the underlying cause.
 */
package unnamed;

import java.io.IOException;

public final class MemoryLimitException extends IOException {
    
    private final long requiredKb;
    private final int limitKb;

    public MemoryLimitException(long requiredKb, int limitKb, Exception cause) {
        super(requiredKb + " kb of memory would be needed; limit was " + limitKb +
              " kb. If the file is not corrupt, consider increasing the memory limit.", cause);
        this.requiredKb = requiredKb;
        this.limitKb = limitKb;
    }
}
