package unnamed;

public final class Helpers {
    /**
     * The case number a switch over the span types uses: 0 for SPELLOUT, 1 for LOCALE.
     */
    public static int ordinalOf(Enum<?> type) {
        return type.ordinal();
    }
}
