package unnamed;

/**
 * Holds its one shared instance in h, which BackgroundTaskManager.d reads.
 */
public final class ud0 {
    public static final ud0 h = new ud0();
}
