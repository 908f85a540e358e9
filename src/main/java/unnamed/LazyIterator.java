/*
 * Base for iterators that produce elements on demand: hasNext calls computeNext at most once per
 * element and caches the result, and a subclass signals exhaustion by returning endOfData().
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

public abstract class LazyIterator<T> implements Iterator<T> {
    /**
     * 0 means nothing computed yet, 1 means a value is waiting, 2 means finished.
     */
    private int state;
    @Nullable
    private T nextValue;

    protected abstract @Nullable T computeNext();

    @Override
    public final boolean hasNext() {
        if (state == 2) {
            return false;
        }

        if (state == 0) {
            state = 1;
            nextValue = computeNext();
        }

        return state == 1;
    }

    @Override
    public final T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        state = 0;
        return nextValue;
    }

    protected final @Nullable T endOfData() {
        state = 2;
        return null;
    }
}
