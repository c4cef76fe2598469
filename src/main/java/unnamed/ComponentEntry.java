package unnamed;

import java.util.Set;

/**
 * One component a registrar offers: its name (null when unnamed), the keys it is bound to, the
 * keys it needs, how and when it is built, the factory that builds it and the events it publishes.
 */
public final class ComponentEntry {
    public final String name;
    public final Set providedTypes;
    public final Set dependencies;
    public final int instantiation;
    public final int type;
    public final EnvelopeHandler factory;
    public final Set publishedEvents;

    public ComponentEntry(String name, Set providedTypes, Set dependencies, int instantiation, int type, EnvelopeHandler factory, Set publishedEvents) {
        this.name = name;
        this.providedTypes = providedTypes;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}
