// Stand-in for the event transport's built JSON encoder: it carries its configuration.
package unnamed;

public final class JsonEncoder {
    public final JsonEncoderConfig config;

    public JsonEncoder(JsonEncoderConfig config) {
        this.config = config;
    }
}
