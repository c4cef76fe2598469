// Stand-in for the event transport's uploader: it only carries its event store i.
package unnamed;

public final class ps0 {
    public final ce0 i;

    public ps0(ce0 i) {
        this.i = i;
    }
}
