package unnamed;

import java.util.Set;

/**
 * How one priority is scheduled: the base delay, the longest allowed delay (both ms) and the
 * device conditions it waits for.
 */
public final class ScheduleConfigValue {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public ScheduleConfigValue(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }
}
