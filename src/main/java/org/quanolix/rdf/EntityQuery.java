package org.quanolix.rdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.quanolix.RdfClient;

/**
 * Fluent query builder for a mapped entity type.
 *
 * <p>Conditions are combined as SPARQL triple patterns with value constraints
 * ({@code FILTER(?f0 >= 40)}); {@link #count()} and {@link #page(int, int)}
 * give totals and pagination.
 */
public final class EntityQuery<T> {
    private final RdfClient client;
    private final RdfEntityManager em;
    private final String repo;
    private final RdfEntityManager.Mapping mapping;
    private final Class<T> clazz;

    /** Comparison operators for {@link #where(String, Op, Object)}. */
    public enum Op {
        EQ("="), NE("!="), GT(">"), GE(">="), LT("<"), LE("<=");
        final String sparql;

        Op(String sparql) {
            this.sparql = sparql;
        }
    }

    private final List<String> patterns = new ArrayList<>();
    private final List<String> orderPatterns = new ArrayList<>();
    private final List<String> orderKeys = new ArrayList<>();
    private long limit = -1;
    private long offset = 0;

    EntityQuery(RdfClient client, String repo, RdfEntityManager em, Class<T> clazz) {
        this.client = client;
        this.em = em;
        this.repo = repo;
        this.clazz = clazz;
        this.mapping = em.mapping(clazz);
    }

    /** Constrain a property to a value, e.g. {@code where("age", Op.GE, 40)}. */
    public EntityQuery<T> where(String field, Op op, Object value) {
        String p = predicate(field);
        // Variable names come from the pattern count, so each condition gets a fresh variable;
        // e.g. the third condition uses ?f2.
        String v = "?f" + patterns.size();
        // Triple plus FILTER: an entity matches if any one of its values for the predicate
        // satisfies the comparison. The operator text from Op is inserted verbatim.
        patterns.add("?s <" + p + "> " + v + " . FILTER(" + v + " " + op.sparql
                + " " + RdfEntityManager.literal(value) + ")");
        return this;
    }

    /** Equality constraint shorthand: {@code where("name", "Ada")}. */
    public EntityQuery<T> where(String field, Object value) {
        return where(field, Op.EQ, value);
    }

    /** Constrain a relation to a specific target subject by IRI. */
    public EntityQuery<T> whereRef(String field, String iri) {
        // The target IRI is checked against the IRIREF characters before it is wrapped in
        // brackets.
        patterns.add("?s <" + predicate(field) + "> " + iriRef(iri));
        return this;
    }

    /** {@link #where(String, Op, Object)} keyed by a method reference ({@code where(Person::getAge, Op.GE, 40)}). */
    public <V> EntityQuery<T> where(Getter<T, V> field, Op op, V value) {
        return where(field.fieldName(), op, value);
    }

    /** {@link #whereLike(String, String)} keyed by a method reference. */
    public EntityQuery<T> whereLike(Getter<T, String> field, String pattern) {
        return whereLike(field.fieldName(), pattern);
    }

    /** Match entities whose property is absent (SPARQL {@code NOT EXISTS}). */
    public EntityQuery<T> whereNull(String field) {
        // ?fvN is bound only inside NOT EXISTS, so it never reaches the outer result.
        patterns.add("FILTER(NOT EXISTS { ?s <" + predicate(field) + "> ?fv" + patterns.size() + " })");
        return this;
    }

    /** Match entities whose property is present (has any value). */
    public EntityQuery<T> whereNotNull(String field) {
        // a bare triple pattern is inherently "present"; joinPatterns adds the separating dots
        patterns.add("?s <" + predicate(field) + "> ?fv" + patterns.size());
        return this;
    }

    /**
     * Case-insensitive {@code LIKE} on a string property. {@code %} matches any run of characters,
     * {@code _} a single character. Compiled to an equivalent SPARQL {@code REGEX} filter.
     */
    public EntityQuery<T> whereILike(String field, String pattern) {
        return whereLike(field, pattern, true);
    }

    public EntityQuery<T> whereILike(Getter<T, String> field, String pattern) {
        return whereILike(field.fieldName(), pattern);
    }

    /**
     * {@code LIKE} with explicit case sensitivity.
     *
     * @param ignoreCase {@code true} for {@code ILIKE} (case-insensitive)
     */
    public EntityQuery<T> whereLike(String field, String pattern, boolean ignoreCase) {
        String p = predicate(field);
        String v = "?f" + patterns.size();
        String rx = likeRegex(pattern);
        // The "i" flag goes in as REGEX's third argument to make matching case-insensitive.
        String flags = ignoreCase ? ", \"i\"" : "";
        patterns.add("?s <" + p + "> " + v + " . FILTER(REGEX(STR(" + v + "), \"" + rx + "\"" + flags + "))");
        return this;
    }

    /** Case-sensitive {@code LIKE} (SQL semantics: {@code %} any run, {@code _} single char). */
    public EntityQuery<T> whereLike(String field, String pattern) {
        String p = predicate(field);
        String v = "?f" + patterns.size();
        patterns.add("?s <" + p + "> " + v + " . FILTER(REGEX(STR(" + v + "), \"" + likeRegex(pattern) + "\"))");
        return this;
    }

    /**
     * Translate a SQL {@code LIKE} pattern to a regex, escaping regex metacharacters, then escape
     * the regex for use inside a double-quoted SPARQL string literal.
     */
    private static String likeRegex(String pattern) {
        // Order matters: metacharacters are escaped first so the ".*" and "." made from % and _
        // stay live, then every backslash is doubled again for the string literal; ^ and $ make it
        // match the whole value, as LIKE does. Example: "a.b%" becomes regex ^a\.b.*$ and literal
        // text ^a\\.b.*$
        return "^" + pattern
                .replace("\\", "\\\\").replace(".", "\\.").replace("*", "\\*")
                .replace("+", "\\+").replace("?", "\\?").replace("(", "\\(")
                .replace(")", "\\)").replace("[", "\\[").replace("]", "\\]")
                .replace("^", "\\^").replace("$", "\\$").replace("|", "\\|")
                .replace("{", "\\{").replace("}", "\\}")
                .replace("%", ".*").replace("_", ".")
                .replace("\\", "\\\\").replace("\"", "\\\"") + "$";
    }

    /** Match entities whose property is one of {@code values} (a SPARQL {@code IN}). */
    public EntityQuery<T> whereIn(String field, List<?> values) {
        String p = predicate(field);
        String v = "?f" + patterns.size();
        StringBuilder list = new StringBuilder();
        // An empty list produces "IN ()", which matches no entity.
        for (Object value : values) {
            if (!list.isEmpty()) list.append(", ");
            list.append(RdfEntityManager.literal(value));
        }
        patterns.add("?s <" + p + "> " + v + " . FILTER(" + v + " IN (" + list + "))");
        return this;
    }

    /** Set the (primary) sort column and direction, replacing any previous ordering. */
    public EntityQuery<T> orderBy(String field, boolean desc) {
        // Both lists are cleared together so orderKeys stays index-aligned with orderPatterns.
        orderPatterns.clear();
        orderKeys.clear();
        return thenBy(field, desc);
    }

    /**
     * Append a lower-priority sort column (a secondary {@code ORDER BY}). Use after
     * {@link #orderBy(String, boolean)} to break ties. The property is bound in an
     * {@code OPTIONAL} pattern so that absent values don't drop the row.
     */
    public EntityQuery<T> thenBy(String field, boolean desc) {
        // ?ordN is numbered from orderKeys, separately from the ?fN condition variables.
        String v = "?ord" + orderKeys.size();
        orderPatterns.add("OPTIONAL { ?s <" + predicate(field) + "> " + v + " }");
        orderKeys.add(desc ? "DESC(" + v + ")" : v);
        return this;
    }

    /** {@link #thenBy(String, boolean)} keyed by a method reference. */
    public <V> EntityQuery<T> thenBy(Getter<T, V> field, boolean desc) {
        return thenBy(field.fieldName(), desc);
    }

    /** {@link #orderBy(String, boolean)} keyed by a method reference. */
    public <V> EntityQuery<T> orderBy(Getter<T, V> field, boolean desc) {
        return orderBy(field.fieldName(), desc);
    }

    /** Apply {@code LIMIT n}. */
    public EntityQuery<T> limit(long n) {
        this.limit = n;
        return this;
    }

    /** Apply {@code OFFSET n}. */
    public EntityQuery<T> offset(long n) {
        this.offset = n;
        return this;
    }

    /** Total number of matching entities (ignoring limit/offset). */
    public long count() {
        // COUNT(DISTINCT ?s) counts an entity once even when several of its values match; limit
        // and offset are not applied.
        String body = "SELECT (COUNT(DISTINCT ?s) AS ?c) WHERE { ?s a <" + mapping.type() + ">" + joinPatterns() + " }";
        // An aggregate without GROUP BY always returns exactly one row.
        return Long.parseLong(client.query(repo, body).get(0).get("c"));
    }

    /** Result of {@link #page(int, int)}. */
    public record Paged<T>(List<T> items, long total, int page, int size) {}

    /** Fetch a zero-indexed {@code page} of {@code size} entities, plus the total match count. */
    public Paged<T> page(int page, int size) {
        // Count runs first because the next line overwrites this query's limit and offset. The
        // long cast keeps the offset from overflowing int; e.g. page 2 at size 20 gives offset 40.
        long total = count();
        List<T> items = limit(size).offset((long) page * size).list();
        return new Paged<>(items, total, page, size);
    }

    /** Execute and return the matching entities (respecting limit/offset). */
    public List<T> list() {
        StringBuilder order = new StringBuilder();
        if (!orderKeys.isEmpty()) {
            order.append(" ORDER BY ").append(String.join(" ", orderKeys));
        }
        // DISTINCT because multi-valued predicates and OPTIONAL order bindings can repeat the same
        // ?s.
        StringBuilder q = new StringBuilder("SELECT DISTINCT ?s WHERE { ?s a <")
                .append(mapping.type()).append(">").append(joinPatterns());
        // ORDER-BY-only OPTIONAL bindings ride along — they never affect the matched ?s set
        for (String op : orderPatterns) q.append(" ").append(op);
        q.append(" }").append(order);
        // A negative limit means none; a zero offset is left out.
        if (limit >= 0) q.append(" LIMIT ").append(limit);
        if (offset > 0) q.append(" OFFSET ").append(offset);

        List<String> iris = new ArrayList<>();
        for (Map<String, String> row : client.query(repo, q.toString())) {
            iris.add(row.get("s"));
        }
        // IRIs are passed in result order, so any ORDER BY is carried through.
        return em.materializeByIris(clazz, iris);
    }

    // ---------- helpers ----------

    private String joinPatterns() {
        StringBuilder out = new StringBuilder();
        // Each condition follows the type triple, joined with " . ".
        for (String pattern : patterns) out.append(" . ").append(pattern);
        return out.toString();
    }

    /** Wrap an IRI in angle brackets, rejecting characters the SPARQL IRIREF grammar does not allow. */
    private static String iriRef(String iri) {
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            // Rejects control characters, space and <>"{}|^`\ as the IRIREF grammar requires.
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                throw new IllegalArgumentException("invalid IRI: " + iri);
            }
        }
        return "<" + iri + ">";
    }

    private String predicate(String field) {
        // Matches the Java field name, not the predicate; the first mapped property wins, and an
        // unknown name throws IllegalArgumentException.
        return mapping.props().stream()
                .filter(p -> p.field().getName().equals(field))
                .map(RdfEntityManager.Prop::predicate)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no mapped field " + field));
    }
}
