package unnamed;

/**
 * Qualifies the Executor that every other type of BackgroundTaskManager.create asks the container for.
 */
public @interface BackgroundExecutor {
}
