package unnamed;

/**
 * Supplies one value on request.
 */
public interface ResponseCodec {
    Object get();
}
