package unnamed;

/**
 * One attribute of an accessibility label: its type and the character range it covers.
 */
public class SpanRange {
    // SPELLOUT is read out letter by letter, LOCALE names the range's language (see LocaleRange).
    public enum Type { SPELLOUT, LOCALE }

    public final Type type;
    public final int start;
    public final int end;

    public SpanRange(Type type, int start, int end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }
}
