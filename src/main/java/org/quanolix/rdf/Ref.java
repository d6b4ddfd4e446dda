package org.quanolix.rdf;

/**
 * A lazy reference to another entity by its IRI; {@link #get()} resolves the target
 * on first use.
 */
public final class Ref<T> {

    /** Resolves an IRI to an entity bean. */
    @FunctionalInterface
    interface Resolver {
        Object resolve(Class<?> beanType, String iri);
    }

    private final String iri;
    private final Class<T> type;
    private final Resolver resolver;
    /**
     * A null result from the resolver is not memoized, so the next call to get asks again.
     */
    private T cached;

    Ref(String iri, Class<T> type, Resolver resolver) {
        this.iri = iri;
        this.type = type;
        this.resolver = resolver;
    }

    /** The referenced IRI ({@code ""} when unset). */
    public String iri() { return iri; }

    /** Resolve the target on first use (memoized), or null when unset. */
    public T get() {
        // An empty IRI marks an unset reference, so the resolver is never called and get returns
        // null.
        if (cached == null && !iri.isEmpty()) {
            @SuppressWarnings("unchecked") T t = (T) resolver.resolve(type, iri);
            cached = t;
        }
        return cached;
    }
}
