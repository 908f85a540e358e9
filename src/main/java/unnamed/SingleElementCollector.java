/*
 * Accepts at most one element, and a second accept throws; hasValue separates a received null from
 * no element at all.
 */
package unnamed;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public final class SingleElementCollector implements Consumer {
    @Nullable
    public Object value = null;
    public boolean hasValue = false;
    @Override
    public final void accept(final Object o) {
        if (this.hasValue) {
            throw new IllegalArgumentException("More than one element.");
        }
        this.hasValue = true;
        this.value = o;
    }
}
