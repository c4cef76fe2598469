package unnamed;

/**
 * Qualifies the Executor that every other type of BackgroundTaskManager.i asks the container for.
 */
public @interface fr0 {
}
