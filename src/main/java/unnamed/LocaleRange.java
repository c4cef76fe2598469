package unnamed;

/**
 * A LOCALE range with the language tag of its text.
 */
public class LocaleRange extends SpanRange {
    public final String languageTag;

    public LocaleRange(int start, int end, String languageTag) {
        super(Type.LOCALE, start, end);
        this.languageTag = languageTag;
    }
}
