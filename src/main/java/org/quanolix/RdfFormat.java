package org.quanolix;

/** RDF serialization formats the client can send or receive. */
public enum RdfFormat {
    TURTLE("text/turtle"),
    NTRIPLES("application/n-triples"),
    JSONLD("application/ld+json");

    public final String mediaType;

    RdfFormat(String mediaType) {
        this.mediaType = mediaType;
    }

    /** Resolve a format from a Content-Type or Accept header value. */
    public static RdfFormat of(String mediaType) {
        if (mediaType == null) return null;
        // Checks run in this order, and any "json" falls through to JSONLD, so "application/json"
        // also resolves to JSONLD; unmatched types give null.
        String m = mediaType.toLowerCase();
        if (m.contains("turtle")) return TURTLE;
        if (m.contains("n-triples") || m.contains("ntriples")) return NTRIPLES;
        if (m.contains("ld+json") || m.contains("json")) return JSONLD;
        return null;
    }
}
