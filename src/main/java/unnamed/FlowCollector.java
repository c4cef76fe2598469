package unnamed;

/**
 * Receives numbered events with their value.
 */
public interface FlowCollector {
    void onEvent(int event, Object value);
}
