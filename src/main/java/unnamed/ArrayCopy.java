package unnamed;

/**
 * Copies src[start, end) into dst from dstOff; src and dst may be the same array.
 */
public final class ArrayCopy {
    public static void copyInts(int[] src, int[] dst, int dstOff, int start, int end) {
        System.arraycopy(src, start, dst, dstOff, end - start);
    }

    public static void copyObjects(Object[] src, Object[] dst, int dstOff, int start, int end) {
        System.arraycopy(src, start, dst, dstOff, end - start);
    }
}
