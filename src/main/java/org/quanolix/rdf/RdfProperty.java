package org.quanolix.rdf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a field for entities handled by {@link RdfEntityManager}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RdfProperty {
    /**
     * Retention is RUNTIME so these attributes stay readable by reflection when mapping fields.
     */
    String value();            // property iri
    String lang() default "";  // literal language tag
    String datatype() default ""; // literal datatype iri
}
