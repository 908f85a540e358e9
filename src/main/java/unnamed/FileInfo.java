/*
 * Describes a named entry that may be a directory.
 */
package unnamed;

public interface FileInfo {
    String getName();

    boolean isDirectory();
}
