/*
 * Builds lazy, chainable sequences. Factory methods wrap an Iterable, a Spliterator or a Stream,
 * and default methods such as filter, map and flatMap return wrapper objects that hold their
 * source and a function and do no work until the sequence is traversed. Each wrapper offers two
 * paths: a pull-style iterator, mostly built on LazyIterator, and a push-style forEach that passes
 * a consumer down the chain. Terminal methods such as count, toList and toTypedArray use forEach.
 * sizeHint carries a known element count through the chain, with -1 meaning unknown. One shared
 * empty instance short-circuits every operation, and the sorted and cached sequences store an
 * array on first use.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public interface LazySequence<T> extends Iterable<T> {
    /**
     * This single shared instance holds no elements, so one object serves every element type
     * through the cast in empty().
     */
    EmptyHolder.EmptySequence EMPTY = new EmptyHolder.EmptySequence<>();

    /// Only safe when reusing an existing instance
    static <T> LazySequence<T> empty() {
        // The unchecked cast holds because the empty sequence never produces or stores an element
        // of T.
        return FunctionUtil.cast(EMPTY);
    }

    static <T> LazySequence<T> fromIterable(Iterable<? extends T> iterable) {
        // A value that is already a sequence is returned as it is, not wrapped, so its own
        // overrides and sizeHint stay in effect.
        if (iterable instanceof LazySequence<?>) {
            @SuppressWarnings("unchecked")
            LazySequence<T> result = (LazySequence<T>) iterable;
            return result;
        }

        // A Collection reports its size; any other Iterable gets -1, meaning unknown. Example: a
        // three-element List gives hint 3, which toList later uses as the ArrayList capacity.
        int sizeHint;
        if (iterable instanceof Collection) {
            sizeHint = ((Collection) iterable).size();
        } else if (iterable instanceof LazySequence) {
            sizeHint = ((LazySequence<?>) iterable).sizeHint(false);
        } else {
            sizeHint = -1;
        }

        if (sizeHint == 0) {
            // We can only avoid allocations for an empty Iterable if we actually know it's length
            return empty();
        }

        // The cast only narrows the wildcard; elements are only read through it, so it holds for
        // any T.
        return new IterableSequence<>((Iterable<T>) iterable, sizeHint);
    }

    static <T> LazySequence<T> fromSpliterator(Spliterator<? extends T> spliterator) {
        // getExactSizeIfKnown returns -1 when the spliterator is not SIZED, so that case passes
        // through as an unknown hint.
        long exactSize = spliterator.getExactSizeIfKnown();
        if (exactSize == 0) {
            // Fast-path for known empty Spliterators
            return empty();
        }

        // A size such as 3,000,000,000 does not fit an int, so it is stored as -1 instead of as a
        // truncated, wrong count.
        if (exactSize > Integer.MAX_VALUE) {
            // This is merely a "hint"
            exactSize = -1;
        }
        return new SpliteratorSequence<>((Spliterator<T>) spliterator, (int) exactSize);
    }

    static <T> LazySequence<T> fromStream(Stream<? extends T> stream) {
        // Taking the spliterator is a terminal operation on the stream, so the stream cannot be
        // used again afterwards.
        return fromSpliterator(stream.spliterator());
    }

    /// Kotlin: Sequence.filter
    default LazySequence<T> filter(Predicate<? super T> predicate) {
        // The result has no size hint, because the number of matches is unknown until the sequence
        // is traversed.
        return new FilteredSequence<>(this, predicate);
    }

    /// Kotlin: Sequence.filterNot
    default LazySequence<T> reject(Predicate<? super T> predicate) {
        // Same as filter with the predicate inverted, so an element is kept when the predicate
        // returns false.
        return new FilteredSequence<T>(this, predicate.negate());
    }

    /// Kotlin: Sequence.map
    default <R> LazySequence<R> map(Function<? super T, ? extends R> function) {
        // Mapping yields exactly one output per input, so the wrapper forwards the source's size
        // hint.
        return new MappedSequence<>(this, function);
    }

    /// Kotlin: Sequence.flatMap
    default <R> LazySequence<R> flatMap(Function<? super T, ? extends Iterable<? extends R>> function) {
        // Each source element expands into the elements of its Iterable, in order; the result has
        // no size hint.
        return new FlatMapSequence<>(this, function);
    }

    /// Kotlin: Sequence.sorted (this is also implicitly "cached")
    default LazySequence<T> sorted() {
        // Natural order requires Comparable elements; otherwise Arrays.sort throws
        // ClassCastException when the array is first built.
        Comparator<T> comparator = FunctionUtil.cast(Comparator.naturalOrder());

        return new SortedSequence<>(this, comparator);
    }

    /// Copy of this sequence, built on first use
    default CachedSequence<T> cached() {
        // Each call creates a new, separate cache, so two calls to cached() each copy the source
        // once.
        return new CachedSequence<>(this);
    }

    /// Kotlin: List.count
    default int count() {
        // An exact hint avoids a traversal; for sorted or cached sequences, asking for an exact
        // size builds their array first.
        int sizeHint = this.sizeHint(true);
        if (sizeHint >= 0) {
            return sizeHint;
        }

        // A local class is used instead of a lambda so that the count field can be read back after
        // forEach.
        final class Counter implements Consumer<@Nullable T> {
            private LazySequence<T> source;
            private int count = 0;

            Counter(LazySequence<T> source) {
                this.source = source;
            }

            @Override
            public final void accept(@Nullable T ignored) {
                this.count += 1;
            }
        }

        var counter = new Counter(this);
        this.forEach(counter);
        return counter.count;
    }

    /// Shortcut to avoid some allocations
    default int sumInt(ToIntFunction<? super T> toIntFunction) {
        // The sum wraps on int overflow like any int addition; e.g. two elements mapped to
        // Integer.MAX_VALUE sum to -2.
        final class Summer implements Consumer<@Nullable T> {
            private LazySequence<T> source;
            private ToIntFunction<? super T> func;
            private int sum = 0;

            Summer(LazySequence<T> source, ToIntFunction<? super T> toIntFunction) {
                this.source = source;
                this.func = toIntFunction;
            }

            @Override
            public final void accept(@Nullable T value) {
                this.sum += this.func.applyAsInt(value);
            }
        }

        var summer = new Summer(this, toIntFunction);

        this.forEach(summer);

        return summer.sum;
    }

    /**
     * Sequences of unknown size keep this default. Implementations return a count or -1; toList
     * and toTypedArray size their storage from the exact form, while exact false allows a cheaper
     * estimate.
     */
    default int sizeHint(boolean exact) {
        return -1;
    }

    /**
     * Kotlin extension: Iterable.toList
     */
    default ArrayList<T> toList() {
        // A negative hint means unknown, so the list starts at the default capacity and grows as
        // elements arrive.
        int capacity = this.sizeHint(true);
        ArrayList<T> list = capacity < 0 ? new ArrayList<>() : new ArrayList<>(capacity);
        this.forEach(list::add);
        return list;
    }

    /**
     * Shortcut to avoid some allocations
     */
    default HashSet<T> toHashSet() {
        // Duplicates collapse by equals, and the set's iteration order is not tied to the order of
        // the sequence.
        HashSet<T> hashSet = new HashSet<>();
        this.forEach(hashSet::add);
        return hashSet;
    }

    /**
     * Shortcut to avoid some allocations
     */
    default LinkedHashSet<T> toLinkedHashSet() {
        // First-occurrence order is kept and later duplicates are dropped; e.g. a, b, a yields a,
        // b.
        LinkedHashSet<T> result = new LinkedHashSet<>();
        this.forEach(result::add);
        return result;
    }

    @SuppressWarnings("unchecked")
    default Object[] toArray2() {
        // Passing an empty Object[] gives back an Object[] holding all elements, whose runtime
        // type is Object[] and not T[].
        return this.toTypedArray((T[]) new Object[0]);
    }

    /// Unlike `.toArray2()`, this one takes the element type from the given array.
    default T[] toTypedArray(T[] array) {
        // With a known size, the result array is filled in place; otherwise the elements are first
        // collected into a list, whose toArray follows the usual Collection rules for the given
        // array.
        int knownSize = this.sizeHint(true);

        if (knownSize < 0) {
            return this.toList().toArray(array);
        }

        T[] result;

        if (knownSize <= array.length) {
            // The given array is large enough
            result = array;
        } else {
            // Arrays.copyOf keeps the component type of the given array; e.g. a String[0] with
            // three known elements becomes a String[3].
            result = Arrays.copyOf(array, knownSize);
        }

        // Writes each element at the next index, relying on the exact hint to keep the index
        // inside the array.
        final class ForEach implements Consumer<@Nullable T> {

            private int current = 0;

            private T[] target;

            ForEach(final T[] target) {
                this.target = target;
            }

            @Override
            public final void accept(@Nullable T t) {
                this.target[this.current++] = t;
            }
        }

        this.forEach(new ForEach(result));

        // As in Collection.toArray, a null marks the end when the array is larger than needed;
        // e.g. knownSize 2 with a length-4 array fills indexes 0 and 1, sets index 2 to null and
        // leaves index 3 unchanged.
        if (knownSize < array.length) {
            result[knownSize] = null;
        }

        return result;
    }

    default <K, V> HashMap<K, V> toHashMap(Function<? super T, ? extends K> toKey, Function<? super T, ? extends V> toVal) {
        // When two elements give the same key, the first value wins, through keepFirst in
        // toMapInto.
        return this.toMapInto(new HashMap<>(), toKey, toVal);
    }

    default <K, V, M extends Map<K, V>> M toMapInto(M target, Function<? super T, ? extends K> toKey, Function<? super T, ? extends V> toVal) {
        return this.toMapMerging(target, toKey, toVal, FunctionUtil.keepFirst());
    }

    default <K, V, M extends Map<K, V>> M toMapMerging(M target, Function<? super T, ? extends K> toKey, Function<? super T, ? extends V> toVal, BinaryOperator<V> mergeValues) {
        // Keys and values are computed per element in forEach order, so mergeValues receives the
        // earlier value as its first argument.
        this.forEach(element -> {
            K k = toKey.apply(element);
            V v = toVal.apply(element);

            // A null from get counts as absent, so a key already mapped to null is overwritten
            // without calling mergeValues; e.g. with keepFirst, the values null and then 5 for one
            // key leave 5.
            V previous = target.get(k);
            if (previous == null) {
                target.put(k, v);
            } else {
                target.put(k, mergeValues.apply(previous, v));
            }
        });

        return target;
    }

    /**
     * Kotlin: List.joinToString with fixed separator
     */
    default String joining(String delimiter) {
        // The first flag makes the delimiter go only between elements; e.g. 1, 2, 3 joined with ",
        // " gives "1, 2, 3".
        final class Joiner implements Consumer<@Nullable T> {
            private final StringBuilder builder;
            private boolean first;
            private LazySequence<T> source;
            private String delimiter;
            
            Joiner(LazySequence<T> source, String delimiter) {
                this.source = source;
                this.delimiter = delimiter;
                this.builder = new StringBuilder();
                this.first = true;
            }

            @Override
            public final void accept(@Nullable T value) {
                if (this.first) {
                    this.first = false;
                } else {
                    this.builder.append(this.delimiter);
                }
                // StringBuilder.append(Object) writes a null element as the text null.
                this.builder.append(value);
            }
        }
        var joiner = new Joiner(this, delimiter);
        this.forEach(joiner);
        return joiner.builder.toString();
    }

    final class EmptyHolder {
        /**
         * Every override returns a constant or a fresh empty result without calling any supplied
         * function; the private constructor leaves EMPTY as the only instance.
         */
        static final class EmptySequence<T> implements LazySequence<T> {

            private EmptySequence() {}

            @Override
            public final Iterator<T> iterator() {
                return Collections.emptyIterator();
            }

            /**
             * With no elements, the consumer is never called.
             */
            @Override
            public final void forEach(Consumer<? super T> consumer) {}

            @Override
            public final int sizeHint(boolean exact) {
                return 0;
            }

            @Override
            public final LazySequence<T> filter(Predicate<? super T> predicate) {
                // Filtering nothing yields nothing, so the same instance serves as the result.
                return this;
            }

            @Override
            public final LazySequence<T> reject(Predicate<? super T> predicate) {
                return this;
            }

            @Override
            public final <R> LazySequence<R> map(Function<? super T, ? extends R> function) {
                // We need this instead of returning `this` for type safety
                return LazySequence.empty();
            }

            @Override
            public final <R> LazySequence<R> flatMap(Function<? super T, ? extends Iterable<? extends R>> function) {
                // The mapper is never applied, and the shared empty instance is returned.
                return LazySequence.empty();
            }

            @Override
            public final LazySequence<T> sorted() {
                return this;
            }

            @Override
            public final int count() {
                return 0;
            }

            @Override
            public final int sumInt(ToIntFunction<? super T> toIntFunction) {
                return 0;
            }

            @Override
            public final ArrayList<T> toList() {
                // A new list is created on each call, so changes made by one caller never show up
                // for another.
                return new ArrayList<>();
            }

            @Override
            public final HashSet<T> toHashSet() {
                return new HashSet<>();
            }

            @Override
            public final LinkedHashSet<T> toLinkedHashSet() {
                return new LinkedHashSet<>();
            }

            @Override
            public final Object[] toArray2() {
                return new Object[0];
            }

            @Override
            public final T[] toTypedArray(T[] array) {
                // Fails fast on a null array
                int length = array.length;
                // The given array is returned untouched, since no element is ever written to it.
                return array;
            }

            @Override
            public final <K, V> HashMap<K, V> toHashMap(Function<? super T, ? extends K> toKey, Function<? super T, ? extends V> toVal) {
                return new HashMap<>();
            }

            @Override
            public final <K, V, M extends Map<K, V>> M toMapInto(M target, Function<? super T, ? extends K> toKey, Function<? super T, ? extends V> toVal) {
                // target is returned unchanged, and neither function is called.
                return target;
            }

            @Override
            public final <K, V, M extends Map<K, V>> M toMapMerging(M target, Function<? super T, ? extends K> toKey, Function<? super T, ? extends V> toVal, BinaryOperator<V> mergeValues) {
                return target;
            }

            @Override
            public final String joining(String delimiter) {
                return "";
            }
        }
    }
    
    /**
     * Wraps one spliterator. Both traversal paths advance that same spliterator, so elements
     * consumed by one traversal are not seen by a later one.
     */
    final class SpliteratorSequence<T> implements LazySequence<T> {

        private final Spliterator<T> spliterator;
        private final int knownSize;

        private SpliteratorSequence(Spliterator<T> spliterator, int knownSize) {
            this.spliterator = spliterator;
            this.knownSize = knownSize;
        }

        @Override
        public final Iterator<T> iterator() {
            return new LazyIterator<T>() {
                // The consumer stores the element in the field, so computeNext can return it after
                // tryAdvance.
                private final Consumer<T> consumer = value -> {
                    this.value = value;
                };

                private @Nullable T value = null;

                @Override
                protected final @Nullable T computeNext() {
                    // tryAdvance passes at most one element to the consumer and returns false once
                    // nothing is left, which ends the iterator through endOfData; null elements
                    // are still delivered, because the iterator tracks its state separately from
                    // the value.
                    if (SpliteratorSequence.this.spliterator.tryAdvance(this.consumer)) {
                        return this.value;
                    }
                    return endOfData();
                }
            };
        }

        @Override
        public final void forEach(Consumer<? super T> consumer) {
            // The caller's consumer goes directly to forEachRemaining, which delivers every
            // remaining element in one bulk call.
            this.spliterator.forEachRemaining(consumer);
        }

        @Override
        public final int sizeHint(boolean exact) {
            // Returns the size given at construction or -1; the exact flag makes no difference,
            // and the hint does not shrink as the spliterator is consumed.
            return this.knownSize;
        }
    }

    /**
     * Delegates to the wrapped Iterable, so each traversal asks it for a new iterator, and the
     * sequence can be traversed again whenever the Iterable allows it.
     */
    final class IterableSequence<T> implements LazySequence<T> {

        private final Iterable<T> iterable;
        private final int knownSize;

        private IterableSequence(Iterable<T> iterable, int knownSize) {
            this.iterable = iterable;
            this.knownSize = knownSize;
        }

        @Override
        public final Iterator<T> iterator() {
            return this.iterable.iterator();
        }

        @Override
        public final void forEach(Consumer<? super T> consumer) {
            this.iterable.forEach(consumer);
        }

        @Override
        public final int sizeHint(boolean exact) {
            // This is the size recorded when the Iterable was wrapped; it is not recomputed if the
            // wrapped collection changes later.
            return this.knownSize;
        }
    }

    /**
     * Keeps the elements that pass the predicate. Both traversal paths test each source element
     * once, in order, and the sequence inherits the unknown size hint, so count and toList must
     * traverse.
     */
    final class FilteredSequence<T> implements LazySequence<T> {

        private final LazySequence<T> source;
        private final Predicate<? super T> predicate;

        private FilteredSequence(LazySequence<T> source, Predicate<? super T> predicate) {
            this.source = source;
            this.predicate = predicate;
        }

        @Override
        public final Iterator<T> iterator() {
            return new LazyIterator<T>() {
                private final Iterator<T> sourceIterator = FilteredSequence.this.source.iterator();

                @Override
                protected final @Nullable T computeNext() {
                    // Rejected elements are skipped until one passes, and endOfData marks the end
                    // once the source runs out; e.g. source 1, 2, 3, 4 with an even-number test
                    // yields 2, then 4.
                    while (this.sourceIterator.hasNext()) {
                        T element = this.sourceIterator.next();
                        if (FilteredSequence.this.predicate.test(element)) {
                            return element;
                        }
                    }
                    return endOfData();
                }
            };
        }

        @Override
        public final void forEach(Consumer<? super T> consumer) {
            // On the push path the test runs inside the source's forEach, so no iterator objects
            // are created.
            this.source.forEach(element -> {
                if (this.predicate.test(element)) {
                    consumer.accept(element);
                }
            });
        }
    }

    /**
     * A plain Iterator is enough here, because hasNext needs no lookahead; the mapper runs once
     * per next call and never inside hasNext.
     */
    final class MappedSequence<T, R> implements LazySequence<R> {

        private final LazySequence<T> source;
        private final Function<? super T, ? extends R> mapper;

        private MappedSequence(LazySequence<T> source, Function<? super T, ? extends R> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public final Iterator<R> iterator() {
            return new Iterator<R>() {
                private final Iterator<T> sourceIterator = MappedSequence.this.source.iterator();

                @Override
                public final boolean hasNext() {
                    return this.sourceIterator.hasNext();
                }

                @Override
                public final R next() {
                    return MappedSequence.this.mapper.apply(this.sourceIterator.next());
                }
            };
        }

        @Override
        public final void forEach(Consumer<? super R> consumer) {
            this.source.forEach(value -> consumer.accept(this.mapper.apply(value)));
        }

        @Override
        public final int sizeHint(boolean exact) {
            // Mapping cannot change the number of elements, so the source's hint, exact or not,
            // carries over.
            return this.source.sizeHint(exact);
        }
    }
    
    /**
     * Concatenates the Iterables produced for each source element, pulling a new source element
     * only after the current one's elements run out.
     */
    final class FlatMapSequence<T, R> implements LazySequence<R> {

        private final LazySequence<T> source;
        private final Function<? super T, ? extends Iterable<? extends R>> mapper;

        private FlatMapSequence(LazySequence<T> source, Function<? super T, ? extends Iterable<? extends R>> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public final Iterator<R> iterator() {
            return new LazyIterator<R>() {
                private final Iterator<T> sourceIterator = FlatMapSequence.this.source.iterator();

                // Iterator over the Iterable mapped from the current source element; it is null
                // before the first source element and between source elements.
                private @Nullable Iterator<? extends R> current = null;

                @Override
                protected final @Nullable R computeNext() {
                    // The loop runs until it finds a sub-element or the source ends, so empty
                    // mapped Iterables are skipped; e.g. a source a, b, c mapped to [], [1, 2], []
                    // yields 1, then 2.
                    while (true) {
                        if (this.current != null) {
                            if (this.current.hasNext()) {
                                return this.current.next();
                            } else {
                                // Clear our reference to the now exhausted sub-sequence - and (implicitly) continue the loop.
                                this.current = null;
                            }
                        }

                        if (!this.sourceIterator.hasNext()) {
                            // The source is exhausted
                            return endOfData();
                        } else {
                            // Continue with the elements mapped from the next source element
                            this.current = FlatMapSequence.this.mapper.apply(this.sourceIterator.next()).iterator();
                        }
                    }
                }
            };
        }

        @Override
        public final void forEach(Consumer<? super R> consumer) {
            // Each mapped Iterable's own forEach delivers its elements, which keeps them in source
            // order.
            this.source.forEach(element -> this.mapper.apply(element).forEach(consumer));
        }
    }

    /**
     * Holds its elements as a sorted array built on first use; later traversals reuse that array,
     * so changes to the source made after it is built are not seen.
     */
    final class SortedSequence<T> implements LazySequence<T> {

        private final LazySequence<T> source;
        private final Comparator<? super T> comparator;

        /**
         * Null until materialize runs; after that it holds the sorted array read by iterator,
         * forEach, sizeHint and toList.
         */
        private @Nullable T[] cache = null;

        private SortedSequence(LazySequence<T> source, Comparator<? super T> comparator) {
            this.source = source;
            this.comparator = comparator;
        }

        @Override
        public final Iterator<T> iterator() {
            return ArrayUtil.iterator(this.materialize());
        }

        @Override
        public final void forEach(Consumer<? super T> consumer) {
            @Nullable Object[] elements = this.materialize();
            // An indexed loop over the cached array; each element is an unchecked cast from the
            // Object[] produced by toArray2.
            for (int i = 0, length = elements.length; i < length; i++) {
                @SuppressWarnings("unchecked")
                T element = (T) elements[i];
                consumer.accept(element);
            }
        }

        private @Nullable T[] materialize() {
            @Nullable T[] cache = this.cache;
            if (cache == null) {
                // toArray2 supplies an Object[], which is then sorted in place; Arrays.sort on
                // objects is stable, so equal elements keep their source order.
                cache = FunctionUtil.cast(this.source.toArray2());
                Arrays.sort(cache, this.comparator);
                this.cache = cache;
            }
            return cache;
        }

        @Override
        public final int sizeHint(boolean exact) {
            if (exact) {
                // An exact size needs the array, so this call may trigger the full traversal and
                // sort; the inexact path only asks the source and builds nothing.
                return this.materialize().length;
            } else {
                return this.source.sizeHint(false);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public final T[] toTypedArray(T[] array) {
            @Nullable T[] elements = this.materialize();
            // When the caller's array has the cache's runtime type (Object[], from toArray2), the
            // cache itself is handed over and dropped, so a later use traverses and sorts the
            // source again. Otherwise a typed copy is returned and the cache is kept. In both
            // cases the given array only supplies the type.
            if (array.getClass() == elements.getClass()) {
                this.cache = null;
                return (T[]) elements;
            } else {
                return Arrays.copyOf(elements, elements.length, (Class<T[]>) array.getClass());
            }
        }

        @Override
        public final ArrayList<T> toList() {
            @Nullable T[] elements = this.materialize();
            // The cached elements are copied into a new ArrayList, so the cache stays as it is.
            return new ArrayList<T>(Arrays.asList(elements));
        }
    }

    /**
     * Keeps the source's elements as an array in their order, built on first use.
     */
    final class CachedSequence<T> implements LazySequence<T> {

        private final LazySequence<T> source;

        /**
         * Null until first use; once built, every traversal reads this array instead of the
         * source, until toTypedArray hands it over.
         */
        private @Nullable T[] cache = null;

        private CachedSequence(LazySequence<T> source) {
            this.source = source;
        }

        @Override
        public final Iterator<T> iterator() {
            return ArrayUtil.iterator(this.materialize());
        }

        @Override
        public final void forEach(Consumer<? super T> consumer) {
            @Nullable Object[] elements = this.materialize();
            for (int i = 0, length = elements.length; i < length; i++) {
                @SuppressWarnings("unchecked")
                T element = (T) elements[i];
                consumer.accept(element);
            }
        }

        private @Nullable T[] materialize() {
            @Nullable T[] cache = this.cache;
            if (cache == null) {
                // Unlike the sorted sequence, no sort runs here, so the elements stay in source
                // order.
                cache = FunctionUtil.cast(this.source.toArray2());
                this.cache = cache;
            }
            return cache;
        }

        @Override
        public final int sizeHint(boolean exact) {
            if (exact) {
                // An exact size builds the cache; the inexact path defers to the source.
                return this.materialize().length;
            } else {
                return this.source.sizeHint(false);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public final T[] toTypedArray(T[] array) {
            @Nullable T[] elements = this.materialize();

            // The same hand-over as in the sorted sequence: a matching array type returns the
            // cache itself and clears it, so the next use copies the source again.
            if (array.getClass() == elements.getClass()) {
                this.cache = null;
                return (T[]) elements;
            }

            return Arrays.copyOf(elements, elements.length, (Class<T[]>) array.getClass());
        }
    }
}
