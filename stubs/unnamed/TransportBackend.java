// Stand-in for the event transport's HTTP backend: its JSON encoder and read timeout (ms).
package unnamed;

public final class TransportBackend {
    public final JsonEncoder encoder;
    public final int readTimeout;

    public TransportBackend(JsonEncoder encoder, int readTimeout) {
        this.encoder = encoder;
        this.readTimeout = readTimeout;
    }
}
