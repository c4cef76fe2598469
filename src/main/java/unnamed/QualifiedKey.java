package unnamed;

import java.lang.annotation.Annotation;

/**
 * A type together with the qualifier annotation that tells apart several bindings of it, e.g. one
 * Executor per thread pool. Equal keys name the same binding.
 */
public final class QualifiedKey {
    public final Class<? extends Annotation> qualifier;
    public final Class<?> type;

    public QualifiedKey(Class<? extends Annotation> qualifier, Class<?> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QualifiedKey && ((QualifiedKey) other).qualifier == qualifier && ((QualifiedKey) other).type == type;
    }

    @Override
    public int hashCode() {
        return qualifier.hashCode() * 31 + type.hashCode();
    }
}
