package unnamed;

/**
 * Copies a range of bytes out of a larger array.
 */
public interface BinaryCodec {
    byte[] copyRange(byte[] bytes, int offset, int size);
}
