package unnamed;

/**
 * A transport context: the backend its events go to (a) and their priority (b).
 */
public final class l4 {
    public final String a;
    public final int b;

    public l4(String a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof l4 && ((l4) other).a.equals(a) && ((l4) other).b == b;
    }

    @Override
    public int hashCode() {
        return a.hashCode() * 31 + b;
    }
}
