package unnamed;

/**
 * Holds its one shared instance in h, which BackgroundTaskManager.then reads.
 */
public final class ud0 {
    public static final ud0 h = new ud0();
}
