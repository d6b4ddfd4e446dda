/*
 * Runtime exception built from either a message or a wrapped cause, so code that throws it needs
 * no throws clause.
 */
package org.quanolix;

/** Unchecked wrapper for SPARQL/HTTP failures. */
public class QuanoLixException extends RuntimeException {
    public QuanoLixException(String message) {
        super(message);
    }

    public QuanoLixException(Throwable cause) {
        super(cause);
    }
}
