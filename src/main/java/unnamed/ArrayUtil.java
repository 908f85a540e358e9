/*
 * Array helpers: an iterator over a whole array and in-place reversal.
 */
package unnamed;

public final class ArrayUtil {
    public static ArrayIterator iterator(Object[] array) {
        int length = array.length;

        if (length > array.length)
            throw new IndexOutOfBoundsException();

        return new ArrayIterator(length, array);
    }

    public static <T> void reverse(T[] array) {
        int i = 0;
        int j = array.length - 1;

        // Swaps pairs from both ends toward the middle; e.g. length 5 swaps 0/4 and 1/3 and leaves
        // index 2 in place.
        while (i < j) {
            T tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;

            i += 1;
            j -= 1;
        }
    }
}
