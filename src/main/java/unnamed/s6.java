package unnamed;

import androidx.preference.Preference;

/**
 * Gives the summary shown under a preference.
 */
public interface s6 {
    CharSequence c(Preference preference);
}
