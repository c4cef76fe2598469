package unnamed;

import kotlin.text.StringsKt;

public final class StringUtils {
    /**
     * Strips leading and trailing whitespace, Unicode spaces included.
     */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
