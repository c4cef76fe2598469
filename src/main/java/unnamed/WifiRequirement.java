package unnamed;

/**
 * Which tasks need WiFi (an unmetered network): those that ask for it, or all of them.
 */
public enum WifiRequirement {
    asSetByTask,
    forAllTasks
}
