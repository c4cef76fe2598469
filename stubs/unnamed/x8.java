// Stand-in for the event transport's HTTP backend: its JSON encoder a and read timeout g (ms).
package unnamed;

public final class x8 {
    public final ot a;
    public final int g;

    public x8(ot a, int g) {
        this.a = a;
        this.g = g;
    }
}
