// Stand-in for the event transport's built JSON encoder: f is its configuration.
package unnamed;

public final class ot {
    public final wx f;

    public ot(wx f) {
        this.f = f;
    }
}
