package org.quanolix.rdf;

import java.lang.reflect.Field;

/** Identifies one target property of one owning entity during bulk resolution. */
record FieldKey(Object entity, Field field) {
}
