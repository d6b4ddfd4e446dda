package org.quanolix.rdf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read-only link to the other side of a relation: a {@code List<Entity>} filled
 * at materialization with the subjects that point at this entity via the named
 * predicate — without the source declaring any forward triple.
 *
 * Never written back; saving an entity leaves these triples untouched.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RdfInverse {
    /** Predicate IRI linking sources to this entity. */
    String value();
}
