package unnamed;

/**
 * The cause that MemoryLimitException hands to IOException.
 */
public class FailureCause extends Exception {
}
