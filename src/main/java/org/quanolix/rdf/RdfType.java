package org.quanolix.rdf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A bean handled by {@link RdfEntityManager}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RdfType {
    /**
     * Must stay RUNTIME-retained, because the repository proxy checks it with isAnnotationPresent.
     */
    String value();   // rdf:type iri
}
