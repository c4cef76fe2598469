package unnamed;

/**
 * Qualifies the Executor that type 3 of BackgroundTaskManager.create asks the container for.
 */
public @interface LightweightExecutor {
}
