// Stand-in for the event transport's uploader: it only carries its event store.
package unnamed;

public final class Uploader {
    public final EventStore eventStore;

    public Uploader(EventStore eventStore) {
        this.eventStore = eventStore;
    }
}
