package unnamed;

/**
 * The failure a rb is handed.
 */
public class fe extends Exception {
}
