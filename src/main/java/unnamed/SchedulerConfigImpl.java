package unnamed;

import java.util.Map;

/**
 * The upload scheduler's settings: the clock it measures delays with and one value per priority.
 */
public final class SchedulerConfigImpl {
    public final Clock clock;
    public final Map values;

    public SchedulerConfigImpl(Clock clock, Map values) {
        this.clock = clock;
        this.values = values;
    }
}
