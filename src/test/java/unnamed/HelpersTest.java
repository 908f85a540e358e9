/*
 * Tests the public helpers of package unnamed. LazySequence is checked for chained operations,
 * re-traversal, caching, array and map output, and iterators that carry null. IoUtil is checked
 * for full reads, line splitting, parent directory creation and wrappers that do not pass close
 * on. Small helpers are checked at their edges: a collector given a second value, a size above the
 * int range, a checked exception thrown through a functional interface, and the message of the
 * memory-limit exception.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public helpers of package unnamed. */
class HelpersTest {

    @Test
    void lazySequenceChainsItsOperations() {
        LazySequence<Integer> numbers = LazySequence.fromIterable(List.of(5, 1, 4, 2, 3));
        // Trace: [5,1,4,2,3] filtered to [5,4,2,3], 4 rejected to [5,2,3], flatMapped to
        // [5,50,2,20,3,30]. Sorting happens before map, so the order is numeric [2,3,5,20,30,50],
        // not the string order that would put "n20" before "n3".
        LazySequence<String> words = numbers.filter(n -> n > 1).reject(n -> n == 4)
                .flatMap(n -> List.of(n, n * 10)).sorted().map(n -> "n" + n);
        assertEquals("n2,n3,n5,n20,n30,n50", words.joining(","));
        // words is walked a second time here and still yields all six elements.
        assertEquals(6, words.count());
        // numbers is unchanged by the chains built on it: 5+1+4+2+3 = 15.
        assertEquals(15, numbers.sumInt(n -> n));
        // Without sorted the source order holds: [5,4,2,3] times 10 gives [50,40,20,30], and
        // subList(2,4) gives [20,30].
        assertEquals(List.of(20, 30), numbers.filter(n -> n > 1).map(n -> n * 10).toList().subList(2, 4));
        assertEquals(2, LazySequence.fromStream(Stream.of(1, 2, 3, 4).filter(n -> n % 2 == 0)).count());
        // Duplicates are dropped and the first-seen order is kept: [3,1,3] becomes [3,1].
        assertEquals(List.of(3, 1), new ArrayList<>(LazySequence.fromIterable(List.of(3, 1, 3)).toLinkedHashSet()));
        // Mapping an empty source gives back the shared empty instance, not a new sequence.
        assertSame(LazySequence.empty(), LazySequence.fromIterable(List.of()).map(n -> n));
    }

    @Test
    void cachedKeepsTheOrderAndReadsItsSourceOnce() {
        assertEquals(List.of(1, 2, 3), LazySequence.fromIterable(List.of(1, 2, 3)).cached().toList());
        AtomicInteger reads = new AtomicInteger();
        // Multiplying by zero counts each evaluation of map without changing the value.
        LazySequence<Integer> cached = LazySequence.fromIterable(List.of(1, 2, 3)).map(n -> n + reads.incrementAndGet() * 0).cached();
        List<Integer> seen = new ArrayList<>();
        cached.forEach(seen::add);
        cached.iterator().forEachRemaining(seen::add);
        assertEquals(List.of(1, 2, 3, 1, 2, 3), seen);
        // Two full passes over six reads would mean no caching; three proves each element was
        // computed once.
        assertEquals(3, reads.get());
    }

    @Test
    void toTypedArrayMarksTheEndAndMapsKeepTheFirstValue() {
        String[] target = {"x", "x", "x", "x", "x"};
        String[] result = LazySequence.fromIterable(List.of("a", "b", "c")).toTypedArray(target);
        assertSame(target, result);
        // The target is filled in place, null marks the end at index 3, and index 4 keeps its old
        // "x".
        assertArrayEquals(new String[] {"a", "b", "c", null, "x"}, result);
        // "a1" and "a2" share key "a"; the first value, 1, is kept and 2 is dropped.
        assertEquals(Map.of("a", 1, "b", 3), LazySequence.fromIterable(List.of("a1", "b3", "a2"))
                .toHashMap(s -> s.substring(0, 1), s -> Integer.parseInt(s.substring(1))));
    }

    @Test
    void lazyIteratorsCarryNullElementsAndStopAtTheEnd() {
        // null passes the filter, since !"b".equals(null) is true, so the iterator cannot use null
        // to mean the end.
        Iterator<String> it = LazySequence.fromIterable(Arrays.asList(null, "a", "b")).filter(s -> !"b".equals(s)).iterator();
        assertTrue(it.hasNext());
        assertNull(it.next());
        assertEquals("a", it.next());
        assertFalse(it.hasNext());
        assertThrows(java.util.NoSuchElementException.class, it::next);
        Iterator<Object> spliterated = LazySequence.fromStream(Stream.<Object>of(1, 2)).iterator();
        assertEquals(1, spliterated.next());
        assertEquals(2, spliterated.next());
        assertFalse(spliterated.hasNext());
    }

    @Test
    void ioUtilReadsEverythingAndLeavesStreamsOpen(@TempDir Path dir) throws IOException {
        byte[] data = new byte[100_000];
        Arrays.fill(data, (byte) 7);
        InputStream in = new ByteArrayInputStream(data);
        assertArrayEquals(data, IoUtil.readAllBytes(in));
        // Both "\n" and "\r\n" end a line, and a last line with no terminator is still returned.
        assertEquals(List.of("a", "b", "c"), IoUtil.readLines("a\nb\r\nc".getBytes()));

        // The parent directories x/y are made, and the returned path is absolute even though dir
        // came from @TempDir.
        Path file = IoUtil.createParentDirs(dir.resolve("x/y/z.txt"));
        assertTrue(Files.isDirectory(dir.resolve("x/y")));
        assertTrue(file.isAbsolute());

        AtomicInteger closed = new AtomicInteger();
        ByteArrayOutputStream sink = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed.incrementAndGet();
            }
        };
        try (OutputStream out = IoUtil.unclosableOutput(sink)) {
            out.write(1);
        }
        try (InputStream wrapped = IoUtil.unclosableInput(new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed.incrementAndGet();
            }
        })) {
            wrapped.read();
        }
        assertEquals(0, closed.get());
        assertEquals(1, sink.size());
        NullOutputStream.INSTANCE.write(data, 0, 3);
    }

    @Test
    void smallHelpersKeepTheirRules() {
        SingleElementCollector collector = new SingleElementCollector();
        // null counts as a value, so any later accept throws.
        collector.accept(null);
        assertTrue(collector.hasValue);
        assertThrows(IllegalArgumentException.class, () -> collector.accept("second"));

        LongSized big = () -> 3_000_000_000L;
        // 3,000,000,000 does not fit in an int, so size clamps to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, big.size());

        IOException thrown = new IOException("thrown");
        // The checked IOException escapes unwrapped, as the same instance.
        assertSame(thrown, assertThrows(IOException.class,
                () -> FunctionUtil.<String>unchecked(s -> { throw thrown; }).accept("x")));
        assertEquals("a", FunctionUtil.<String>keepFirst().apply("a", "b"));

        Exception cause = new Exception();
        MemoryLimitException e = new MemoryLimitException(2048, 1024, cause);
        assertSame(cause, e.getCause());
        assertTrue(e.getMessage().startsWith("2048 kb of memory would be needed; limit was 1024 kb."));
    }
}
