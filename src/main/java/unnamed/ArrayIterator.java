package unnamed;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Walks array from start up to but not including end, with no copy. next does not check against
 * end, so callers must ask hasNext first.
 */
final class ArrayIterator implements Iterator {
    private int position;
    private int start;
    private int end;
    private Object[] array;
    ArrayIterator(int end, Object[] array) {
        this.start = 0;
        this.end = end;
        this.array = array;
        this.position = start;
    }

    /**
     * Returns {@code true} if the iteration has more elements.
     * (In other words, returns {@code true} if {@link #next} would
     * return an element rather than throwing an exception.)
     *
     * @return {@code true} if the iteration has more elements
     */
    @Override
    public final boolean hasNext() {
        if (position < end)
            return true;
        else
            return false;
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration
     */
    @Override
    public final Object next() {
        return array[position++];
    }

    @Override
    public final void forEachRemaining(final Consumer consumer) {

        // Advances position itself, so hasNext returns false afterwards.
        for(; position < end; position++) {
            consumer.accept(array[position]);
        }
    }
}
