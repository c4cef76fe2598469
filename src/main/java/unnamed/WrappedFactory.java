package unnamed;

import android.os.Trace;

/**
 * Kind 0: runs the entry's own factory inside a trace section named after the component, so
 * each component's build time shows in a system trace.
 */
public final class WrappedFactory implements EnvelopeHandler {
    public final int kind;
    public final String name;
    public final ComponentEntry entry;

    public WrappedFactory(int kind, String name, ComponentEntry entry) {
        this.kind = kind;
        this.name = name;
        this.entry = entry;
    }

    @Override
    public Object create(ComponentLookup container) {
        Trace.beginSection(name);
        try {
            return entry.factory.create(container);
        } finally {
            Trace.endSection();
        }
    }
}
