package unnamed;

/**
 * The failure a FailureHandler is handed.
 */
public class Failure extends Exception {
}
