/*
 * Lets queries name a mapped field with a method reference instead of a string. Because the
 * interface extends Serializable, a lambda or method reference of this type gets a private
 * writeReplace method that returns a SerializedLambda. fieldName calls that method through
 * reflection, takes the name of the implementing method and strips any get or is prefix from it.
 */
package org.quanolix.rdf;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * A getter reference such as {@code Person::getAge} that names a mapped field, for the
 * method-reference overloads of {@link EntityQuery}.
 */
@FunctionalInterface
public interface Getter<T, V> extends Function<T, V>, Serializable {

    /**
     * The field the referenced getter reads: {@code getAge} and {@code age} give {@code age},
     * {@code isActive} gives {@code active}.
     */
    default String fieldName() {
        String name;
        try {
            // A serializable lambda carries the name of the method it refers to.
            Method writeReplace = getClass().getDeclaredMethod("writeReplace");
            // writeReplace is private, so it cannot be invoked without this.
            writeReplace.setAccessible(true);
            name = ((SerializedLambda) writeReplace.invoke(this)).getImplMethodName();
        } catch (ReflectiveOperationException e) {
            // A class that implements Getter directly has no writeReplace, so it ends up here.
            throw new IllegalArgumentException("not a method reference: " + this, e);
        }
        for (String prefix : new String[]{"get", "is"}) {
            // A prefix is stripped only when an uppercase letter follows it: "getAge" gives "age",
            // but "issue" and a bare "get" stay as they are.
            if (name.length() > prefix.length() && name.startsWith(prefix)
                    && Character.isUpperCase(name.charAt(prefix.length()))) {
                // Only the first letter is lowered, so "getURL" gives "uRL".
                return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
            }
        }
        return name;
    }
}
