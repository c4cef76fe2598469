package unnamed;

/**
 * Qualifies the Executor that type 3 of BackgroundTaskManager.i asks the container for.
 */
public @interface u5 {
}
