package unnamed;

import java.util.Arrays;

/**
 * Binary search over the first size entries of a sorted array. A missing key gives the bitwise
 * complement of its insertion point (the JDK's answer).
 */
public final class SortedArrays {
    public static int binarySearch(int[] array, int size, int key) {
        return Arrays.binarySearch(array, 0, size, key);
    }

    public static int binarySearchLong(long[] array, int size, long key) {
        return Arrays.binarySearch(array, 0, size, key);
    }
}
