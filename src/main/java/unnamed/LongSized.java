package unnamed;

public interface LongSized {
    long longSize();

    /**
     * @deprecated Users should call {@link #longSize()}.
     */
    @Deprecated
    default int size() {
        // Clamps to the int range, e.g. 3_000_000_000 becomes 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, longSize());
    }
}
