/*
 * Marks the field holding an entity's IRI; generated lets a null value get a random IRI minted on
 * first use.
 */
package org.quanolix.rdf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RdfId {
    /**
     * When true, a null value is minted when the id is first needed — under the
     * entity type's namespace, with a random suffix — and written back to the field.
     */
    boolean generated() default false;
}
