package unnamed;

/**
 * A device condition an upload waits for.
 */
public enum ScheduleFlag {
    DEVICE_IDLE
}
