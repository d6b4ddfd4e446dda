/*
 * Maps annotated entity classes to triples in an RDF repository reached through an RdfClient, in
 * both directions. A read runs one SPARQL SELECT of ?s ?p ?o rows, which bySubject groups by
 * subject and then predicate. materialize builds each entity reflectively and defers links to
 * other entity types as PendingRef. resolveInBulk then loads those links with one VALUES query per
 * target type, and fillInverses fills RdfInverse lists with reverse queries; a per-load map from
 * IRI to entity is shared across these passes. Writes turn each mapped field into terms through
 * targetValues and term, for SPARQL updates or Turtle, N-Triples and JSON-LD text, with per-class
 * reflection metadata cached in mappings.
 */
package org.quanolix.rdf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.quanolix.RdfClient;
import org.quanolix.RdfFormat;

/** Maps annotated RDF classes onto SPARQL. */
public final class RdfEntityManager implements AutoCloseable {

    /**
     * Every query and update goes through this client, with repo passed on each call.
     */
    private final RdfClient client;
    private final String repo;
    /** Namespace IRI that bare names in RDF annotations resolve against. */
    private final String namespace;

    /** Cached reflection metadata for one entity class. */
    record Mapping(String type, Field id, boolean generatedIds, List<Prop> props,
                   List<Inv> inverses) {
    }

    /** One {@link RdfInverse} collection field: predicate + field. */
    record Inv(String predicate, Field field) {
    }

    /** One mapped property: predicate + field, plus the value format for writes. */
    record Prop(String predicate, Field field, String lang, String datatype) {
    }

    /** A reference to materialize in a follow-up bulk pass instead of one query each. */
    private record PendingRef(Object entity, Prop prop, String iri, boolean asList) {
    }

    /**
     * One Mapping per class, built on first use; a class that fails buildMapping is not cached, so
     * every later call throws again.
     */
    private final Map<Class<?>, Mapping> mappings = new ConcurrentHashMap<>();

    public RdfEntityManager(RdfClient client, String repo) {
        // An empty namespace makes resolve return annotation names unchanged, so annotations must
        // then hold full IRIs.
        this(client, repo, "");
    }

    public RdfEntityManager(RdfClient client, String repo, String namespace) {
        this.client = client;
        this.repo = repo;
        // A null namespace is normalized here so later isEmpty checks never meet null.
        this.namespace = namespace == null ? "" : namespace;
    }

    /**
     * Namespace IRI that bare names in RDF annotations resolve against; empty when
     * annotations must use full IRIs. Spelled {@code {ns}} in raw SPARQL passed to
     * {@link #select(String)}.
     */
    public String namespace() {
        return namespace;
    }

    // --- reads --------------------------------------------------------------

    /** Load one entity by IRI, or {@code null} when it does not exist. */
    public <T> T find(Class<T> clazz, String id) {
        // A subject with any triple at all is materialized as clazz whatever its rdf:type; with no
        // rows the map is empty and null is returned instead of an empty object.
        Map<String, Map<String, List<String>>> bySubject = bySubject(
                "SELECT ?s ?p ?o WHERE { VALUES ?s { <" + id + "> } ?s ?p ?o }");
        return bySubject.isEmpty() ? null : materializeAll(clazz, bySubject, new HashMap<>()).get(0);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        // Only subjects typed with this class's resolved type IRI match, and every predicate of
        // each such subject comes back in the same query.
        return materializeAll(clazz,
                bySubject("SELECT ?s ?p ?o WHERE { ?s a <" + mapping(clazz).type() + "> ; ?p ?o }"),
                new HashMap<>());
    }

    public long count(Class<?> clazz) {
        // Counting goes through the query builder with no filter added.
        return query(clazz).count();
    }

    /** Raw SPARQL for shapes no entity query covers (aggregates, ad-hoc paths). */
    public List<Map<String, String>> select(String sparql) {
        // Every occurrence of {ns} is replaced by plain text substitution before the query is
        // sent.
        return client.query(repo, sparql.replace("{ns}", namespace));
    }

    /** Filtered/ordered/paged query builder — see {@link EntityQuery}. */
    public <T> EntityQuery<T> query(Class<T> clazz) {
        // A new builder per call, sharing this manager's client, repo and mappings.
        return new EntityQuery<>(client, repo, this, clazz);
    }

    /** Entities whose field equals {@code value}. */
    public <T> List<T> findBy(Class<T> clazz, String field, Object value) {
        return query(clazz).where(field, EntityQuery.Op.EQ, value).list();
    }

    /** Materialize the entities with the given IRIs in one query. */
    public <T> List<T> findAllByIds(Class<T> clazz, List<String> iris) {
        return materializeByIris(clazz, iris);
    }

    <T> List<T> materializeByIris(Class<T> clazz, List<String> iris) {
        // A fresh loaded map, so a public load never reuses entities from an earlier call.
        return materializeByIris(clazz, iris, new HashMap<>());
    }

    private <T> List<T> materializeByIris(Class<T> clazz, List<String> iris, Map<String, Object> loaded) {
        // An empty list returns at once and sends no query.
        if (iris.isEmpty()) {
            return List.of();
        }
        // For iris [a, b] this builds " <a> <b>", the body of the VALUES block below.
        StringBuilder values = new StringBuilder();
        for (String iri : iris) {
            values.append(" <").append(iri).append(">");
        }
        // Results follow the order in which the repository returns rows, not the order of iris,
        // and IRIs with no triples are absent from the list.
        return materializeAll(clazz,
                bySubject("SELECT ?s ?p ?o WHERE { VALUES ?s {" + values + " } ?s ?p ?o }"), loaded);
    }

    /** A repository proxy for the given interface, backed by this manager. */
    public <I> I repository(Class<I> iface) {
        return RdfRepositories.proxy(iface, this);
    }

    // --- writes -------------------------------------------------------------

    public void save(Object entity) {
        // Replaces every triple with this subject, then writes the type triple and all non-null
        // mapped fields, as two operations in one request. Triples that point at the entity from
        // other subjects survive, so RdfInverse links are kept. idOf runs first and may mint the
        // id.
        client.update(repo, "DELETE WHERE { <" + idOf(entity) + "> ?p ?o } ;\n"
                + "INSERT DATA { " + insertBlock(entity) + " }");
    }

    public void saveAll(Iterable<?> entities) {
        // All entities become one update string and one client.update call.
        StringBuilder update = new StringBuilder();
        for (Object entity : entities) {
            // A ';' separator goes only between entity blocks, never before the first.
            if (!update.isEmpty()) {
                update.append(" ;\n");
            }
            update.append("DELETE WHERE { <").append(idOf(entity)).append("> ?p ?o } ;\n")
                    .append("INSERT DATA { ").append(insertBlock(entity)).append(" }");
        }
        // An empty iterable sends no request.
        if (!update.isEmpty()) {
            client.update(repo, update.toString());
        }
    }

    /**
     * Like {@link #save}, but only rewrites the predicates whose values have
     * actually changed: one read-back, then a targeted {@code DELETE WHERE}/{@code INSERT}
     * per stale predicate — unchanged triples are never touched.
     */
    public void saveSmart(Object entity) {
        Mapping m = mapping(entity.getClass());
        String id = idOf(entity);
        // Stored values per predicate, compared below as exact strings. A predicate counts as
        // unchanged only when the repository returns objects in the same text that term renders.
        Map<String, List<String>> stored = new LinkedHashMap<>();
        for (Map<String, String> row : client.query(repo,
                "SELECT ?p ?o WHERE { <" + id + "> ?p ?o }")) {
            stored.computeIfAbsent(row.get("p"), k -> new ArrayList<>()).add(row.get("o"));
        }
        StringBuilder update = new StringBuilder();
        // A new entity gets its type triple too, or no type query would find it.
        boolean chained = !stored.getOrDefault("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", List.of())
                .contains(m.type());
        // chained also records that the update already holds an operation, which decides whether
        // the next one needs a ' ;' separator.
        if (chained) {
            update.append("INSERT DATA { <").append(id).append("> a <").append(m.type()).append("> }");
        }
        for (Prop p : m.props()) {
            // A null field counts as no values, so any stored triples for its predicate are
            // deleted.
            List<String> want = targetValues(entity, p);
            if (want == null) {
                want = List.of();
            }
            List<String> have = stored.getOrDefault(p.predicate(), List.of());
            // The check ignores order: want ["1","2"] against have ["2","1"] has equal sizes and
            // full containment, so it is skipped.
            if (have.size() == want.size() && new HashSet<>(have).containsAll(want)) {
                continue; // unchanged
            }
            // A changed predicate loses all its stored values, not only the stale ones, before the
            // wanted set is inserted.
            if (!have.isEmpty()) {
                update.append(chained ? " ;\n" : "").append("DELETE WHERE { <").append(id)
                        .append("> <").append(p.predicate()).append("> ?o }");
                chained = true;
            }
            // For want ["1","2"] this emits "<id> <p> 1 ; <p> 2 ; }" as one INSERT DATA.
            if (!want.isEmpty()) {
                update.append(chained ? " ;\n" : "").append("INSERT DATA { <").append(id).append("> ");
                for (String v : want) {
                    update.append("<").append(p.predicate()).append("> ").append(v).append(" ; ");
                }
                update.append("}");
                chained = true;
            }
        }
        // Neither a missing type triple nor a changed predicate was found, so no request is sent.
        if (!chained) {
            return; // nothing changed
        }
        client.update(repo, update.toString());
    }

    public void delete(Class<?> clazz, String id) {
        // Removes every triple with this subject whatever its type; triples from other subjects
        // that point at id remain.
        client.update(repo, "DELETE WHERE { <" + id + "> ?p ?o }");
    }

    public void deleteAll(Class<?> clazz) {
        // Clears every triple of each subject that carries this class's type IRI.
        client.update(repo, "DELETE WHERE { ?s a <" + mapping(clazz).type() + "> ; ?p ?o }");
    }

    @Override
    public void close() {
        // nothing to release
    }

    // --- RDF rendering (write) -------------------------------------------------

    /**
     * Serialize one entity as RDF in the given format — an ad-hoc {@code CONSTRUCT}
     * without writing the graph. Literals carry their {@link RdfProperty} language
     * tag or datatype; inverse ({@link RdfInverse}) fields are read-side only and
     * not emitted.
     */
    public String toRdf(Object entity, RdfFormat format) {
        return switch (format) {
            // A single entity gets its own prefix header.
            case TURTLE -> turtle(entity, true);
            case NTRIPLES -> ntriples(entity);
            case JSONLD -> jsonld(entity);
        };
    }

    /** Serialize several entities in one document. */
    public String toRdf(Iterable<?> entities, RdfFormat format) {
        return switch (format) {
            case TURTLE -> {
                // One prefix header for the whole document; each entity block is then written
                // without its own.
                StringBuilder out = prefixLine();
                for (Object e : entities) {
                    out.append('\n').append(turtle(e, false));
                }
                yield out.toString();
            }
            case NTRIPLES -> {
                StringBuilder out = new StringBuilder();
                for (Object e : entities) {
                    out.append(ntriples(e));
                }
                yield out.toString();
            }
            case JSONLD -> {
                // A JSON array of node objects, with commas only between elements.
                StringBuilder out = new StringBuilder("[");
                boolean first = true;
                for (Object e : entities) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    out.append(jsonld(e));
                }
                yield out.append(']').toString();
            }
        };
    }

    private StringBuilder prefixLine() {
        // The ex: prefix is declared only when a namespace is set, the same condition under which
        // turtleTerm emits ex: names, so every ex: term has a prefix.
        return namespace.isEmpty() ? new StringBuilder()
                : new StringBuilder("@prefix ex: <").append(namespace).append("> .\n\n");
    }

    private String turtle(Object entity, boolean withPrefix) {
        Mapping m = mapping(entity.getClass());
        String id = idOf(entity);
        StringBuilder out = withPrefix ? prefixLine() : new StringBuilder();
        // Each part ends in ';'. The last one is swapped for " ." at the end, so "<id> a
        // ex:Person;" plus a name line ends as "… ex:name \"Ann\" ." once the final ';' is
        // removed.
        out.append("<").append(id).append("> a ").append(turtleTerm(m.type())).append(';');
        for (Prop p : m.props()) {
            List<String> vals = targetValues(entity, p);
            if (vals == null) {
                continue;
            }
            out.append("\n    ").append(turtleTerm(p.predicate())).append(' ');
            // List values become a Turtle object list such as "a, b" under one predicate.
            out.append(String.join(", ", vals));
            out.append(';');
        }
        // At least the ';' after the type is always present, so only a separator is ever removed.
        return out.deleteCharAt(out.length() - 1).append(" .").toString();
    }

    /** {@code ex:Local} when the IRI sits under the namespace, else {@code <iri>}. */
    private String turtleTerm(String iri) {
        if (!namespace.isEmpty() && iri.startsWith(namespace)) {
            String local = iri.substring(namespace.length());
            if (local.indexOf('/') < 0 && local.indexOf('#') < 0) {
                return "ex:" + local;
            }
        }
        return "<" + iri + ">";
    }

    private String ntriples(Object entity) {
        Mapping m = mapping(entity.getClass());
        String id = idOf(entity);
        StringBuilder out = new StringBuilder();
        // Every N-Triples line, including this type line, ends with " .\n".
        out.append("<").append(id).append("> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <")
                .append(m.type()).append("> .\n");
        for (Prop p : m.props()) {
            List<String> vals = targetValues(entity, p);
            if (vals == null) {
                continue;
            }
            for (String v : vals) {
                // Each list element becomes its own triple line.
                out.append("<").append(id).append("> <").append(p.predicate()).append("> ").append(ntriplesTerm(v))
                        .append(" .\n");
            }
        }
        return out.toString();
    }

    /** N-Triples has no bare numbers or booleans: type them as Turtle reads the bare form. */
    private static String ntriplesTerm(String term) {
        // IRIs and quoted literals, with any language tag or datatype, are already complete
        // N-Triples terms.
        if (term.startsWith("\"") || term.startsWith("<")) {
            return term;
        }
        // Bare terms come only from Number or Boolean toString. 42 becomes integer, 3.5 becomes
        // decimal, and 1.0E10 becomes double, which is why 'E' is checked before '.'.
        String type = term.equals("true") || term.equals("false") ? "boolean"
                : term.contains("E") ? "double" : term.contains(".") ? "decimal" : "integer";
        return "\"" + term + "\"^^<http://www.w3.org/2001/XMLSchema#" + type + ">";
    }

    private String jsonld(Object entity) {
        Mapping m = mapping(entity.getClass());
        String id = idOf(entity);
        // The id is escaped as a JSON string, while the type IRI and the predicate keys below are
        // written as they are.
        StringBuilder out = new StringBuilder("{\"@id\":\"").append(escape(id)).append("\",\"@type\":\"")
                .append(m.type()).append("\"");
        for (Prop p : m.props()) {
            List<String> vals = targetValues(entity, p);
            if (vals == null) {
                continue;
            }
            // Each predicate maps to a JSON array, even for a single-valued field.
            out.append(",\"").append(p.predicate()).append("\":[");
            out.append(String.join(",", vals.stream().map(this::jsonldTerm).toList()));
            out.append(']');
        }
        return out.append('}').toString();
    }

    /** A rendered term as a JSON-LD node value: {@code {"@id": …}} or {@code {"@value":…,…}}. */
    private String jsonldTerm(String term) {
        if (term.startsWith("<")) {
            // The angle brackets are stripped, leaving the IRI for @id.
            return "{\"@id\":\"" + escape(term.substring(1, term.length() - 1)) + "\"}";
        }
        // language literal: "…"@lang, the tag possibly with subtags such as en-GB
        if (term.matches("\"[^\"]*\"@[\\w-]+")) {
            // lastIndexOf is used because the regex allows '@' inside the literal text: for
            // "a@b"@en the tag is en.
            int at = term.lastIndexOf('@');
            // The quoted text is reused as the @value JSON string, keeping the escapes that escape
            // applied.
            return "{\"@value\":" + jsonQuoted(term.substring(0, at))
                    + ",\"@language\":\"" + term.substring(at + 1) + "\"}";
        }
        // typed literal: "…"^^<datatype>
        int hat = term.indexOf("^^");
        // hat > 0 rules out a term that starts with ^^, and hat + 3 skips "^^<" while the final
        // character '>' is dropped, leaving the datatype IRI.
        if (hat > 0 && term.endsWith(">")) {
            return "{\"@value\":" + jsonQuoted(term.substring(0, hat))
                    + ",\"@type\":\"" + escape(term.substring(hat + 3, term.length() - 1)) + "\"}";
        }
        // bare literal (number/boolean/plain string)
        return term.startsWith("\"") ? jsonQuoted(term) : term;
    }

    private static String jsonQuoted(String literal) {
        // Already-quoted text passes through: the escapes term applies (backslash, quote, \n, \r,
        // \t) are also valid JSON escapes.
        return literal.startsWith("\"") && literal.endsWith("\"") && literal.length() >= 2
                ? literal : "\"" + escape(literal) + "\"";
    }

    // --- reflection metadata (package-visible for EntityQuery) ----------------

    Mapping mapping(Class<?> clazz) {
        return mappings.computeIfAbsent(clazz, this::buildMapping);
    }

    /** IRI value of an entity's {@code @RdfId} field, minted first when generated and still null. */
    public String idOfPublic(Object entity) {
        // Public entry to idOf, so it can mint a generated id and write it into the entity.
        return idOf(entity);
    }

    /**
     * Whether a mapped field points at other entities — a {@link Ref}, an
     * {@link RdfType @RdfType} class or a list of them. {@code false} for plain
     * literal fields and unknown field names.
     */
    public boolean isReferenceField(Class<?> clazz, String field) {
        // Matches the first mapped property by Java field name; the id field and inverse fields
        // are not props and so give false.
        return mapping(clazz).props().stream()
                .filter(p -> p.field().getName().equals(field)).findFirst()
                .map(p -> p.field().getType().isAnnotationPresent(RdfType.class)
                        || p.field().getType() == Ref.class
                        || p.field().getType() == List.class && listItemIsEntity(p.field()))
                .orElse(false);
    }

    private static boolean listItemIsEntity(Field f) {
        // A List field is assumed parameterized, since a raw List fails the cast; a wildcard
        // argument is not a Class and gives false.
        return ((ParameterizedType) f.getGenericType())
                .getActualTypeArguments()[0] instanceof Class<?> c
                && c.isAnnotationPresent(RdfType.class);
    }

    /** A bare name resolved against the namespace; full IRIs pass through. */
    private String resolve(String name) {
        if (name.contains("://") || name.startsWith("urn:") || namespace.isEmpty()) {
            return name;
        }
        return namespace.endsWith("/") || namespace.endsWith("#")
                ? namespace + name : namespace + "/" + name;
    }

    private Mapping buildMapping(Class<?> c) {
        // Only the class's own annotation and declared fields are read, so fields inherited from a
        // superclass are never mapped.
        RdfType type = c.getAnnotation(RdfType.class);
        if (type == null) {
            throw new IllegalArgumentException(c + " has no @RdfType");
        }
        String typeIri = resolve(type.value());
        Field id = null;
        boolean generated = false;
        List<Prop> props = new ArrayList<>();
        List<Inv> inverses = new ArrayList<>();
        for (Field f : c.getDeclaredFields()) {
            f.setAccessible(true);
            // A field carrying RdfId is only the id even if it also has RdfProperty; with several
            // RdfId fields the last one seen wins.
            if (f.isAnnotationPresent(RdfId.class)) {
                id = f;
                generated = f.getAnnotation(RdfId.class).generated();
            } else if (f.isAnnotationPresent(RdfProperty.class)) {
                RdfProperty annotation = f.getAnnotation(RdfProperty.class);
                // Language and datatype are kept as written, not resolved against the namespace.
                props.add(new Prop(resolve(annotation.value()), f, annotation.lang(), annotation.datatype()));
            } else if (f.isAnnotationPresent(RdfInverse.class)) {
                inverses.add(new Inv(resolve(f.getAnnotation(RdfInverse.class).value()), f));
            }
        }
        if (id == null) {
            throw new IllegalArgumentException(c + " has no @RdfId field");
        }
        return new Mapping(typeIri, id, generated, props, inverses);
    }

    // --- query helpers --------------------------------------------------------

    /** One query, grouped by subject then predicate (duplicate triples kept). */
    private Map<String, Map<String, List<String>>> bySubject(String sparql) {
        // Insertion order follows the row order, and repeated rows add repeated values.
        Map<String, Map<String, List<String>>> out = new LinkedHashMap<>();
        for (Map<String, String> row : client.query(repo, sparql)) {
            out.computeIfAbsent(row.get("s"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(row.get("p"), k -> new ArrayList<>())
                    .add(row.get("o"));
        }
        return out;
    }

    /**
     * Materialize every subject into an entity, then resolve all collected
     * entity references in one bulk pass per referenced type, then fill the
     * inverse fields. {@code loaded} holds every entity built in this load by IRI, so a link
     * back to one reuses it and cycles end.
     */
    private <T> List<T> materializeAll(Class<T> clazz,
                                       Map<String, Map<String, List<String>>> bySubject,
                                       Map<String, Object> loaded) {
        Mapping m = mapping(clazz);
        List<PendingRef> pending = new ArrayList<>();
        Map<String, T> byId = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> e : bySubject.entrySet()) {
            // Every subject is built before any reference is resolved, and deferred references
            // collect in pending.
            byId.put(e.getKey(), materialize(clazz, m, e.getKey(), e.getValue(), pending));
            // Registered before resolveInBulk so that a link back to one of these subjects reuses
            // this object and cycles end.
            loaded.put(e.getKey(), byId.get(e.getKey()));
        }
        resolveInBulk(pending, loaded);
        fillInverses(clazz, m, byId, loaded);
        // A copy of the entities in subject order.
        return new ArrayList<>(byId.values());
    }

    /**
     * Read-side materialization of {@link RdfInverse} fields: one reverse query
     * per inverse field collects, for each target entity, the subjects that point
     * at it — without the source declaring any forward triple.
     */
    private <T> void fillInverses(Class<T> clazz, Mapping m, Map<String, T> byId, Map<String, Object> loaded) {
        // Skipped when the class has no inverse fields or nothing was loaded, so no reverse query
        // is sent.
        if (m.inverses().isEmpty() || byId.isEmpty()) {
            return;
        }
        for (Inv inv : m.inverses()) {
            // The inverse field is assumed to be a parameterized List whose argument is the source
            // class.
            Class<?> target = (Class<?>) ((ParameterizedType)
                    inv.field().getGenericType()).getActualTypeArguments()[0];
            StringBuilder values = new StringBuilder();
            // All entities of this batch are targets in one VALUES ?o block, so each inverse field
            // costs one query.
            for (String id : byId.keySet()) {
                values.append(" <").append(id).append(">");
            }
            Map<String, List<String>> pointing = new LinkedHashMap<>();
            for (Map<String, String> row : client.query(repo,
                    "SELECT ?s ?o WHERE { VALUES ?o {" + values + " } ?s <"
                            + inv.predicate() + "> ?o }")) {
                // Maps each target IRI to the subjects linking to it.
                pointing.computeIfAbsent(row.get("o"), k -> new ArrayList<>()).add(row.get("s"));
            }
            if (pointing.isEmpty()) {
                continue;
            }
            // Only sources not yet built in this load are fetched, and each only once. They are
            // built as the declared target class whatever their rdf:type.
            List<String> iris = pointing.values().stream().flatMap(Collection::stream).distinct()
                    .filter(iri -> !loaded.containsKey(iri)).toList();
            // Called for its side effect: the sources and their own links register in loaded and
            // are read back from there, not from the returned list.
            materializeByIris(target, iris, loaded);
            for (Map.Entry<String, T> e : byId.entrySet()) {
                List<Object> refs = new ArrayList<>();
                for (String iri : pointing.getOrDefault(e.getKey(), List.of())) {
                    // A null here means the IRI had no triples, or it was never built.
                    Object r = loaded.get(iri);
                    if (r != null) {
                        refs.add(r);
                    }
                }
                // Once any row matched, every entity of the batch gets a list, empty if nothing
                // points at it; when no rows matched, the fields keep their constructed value.
                setField(e.getValue(), inv.field(), refs);
            }
        }
    }

    /** Resolve pending references per target type in one VALUES query, then assign. */
    @SuppressWarnings("unchecked")
    private void resolveInBulk(List<PendingRef> pending, Map<String, Object> loaded) {
        if (pending.isEmpty()) {
            return;
        }
        // Group by the concrete entity type the predicate must point at.
        Map<Class<?>, List<PendingRef>> byType = new LinkedHashMap<>();
        // Grouping uses the element type for List fields and the field type for direct entity
        // fields, so every group shares one Mapping.
        pending.forEach(pref -> byType.computeIfAbsent(typeOf(pref.prop()),
                k -> new ArrayList<>()).add(pref));

        for (Map.Entry<Class<?>, List<PendingRef>> e : byType.entrySet()) {
            Class<?> type = e.getKey();
            StringBuilder iris = new StringBuilder();
            for (PendingRef p : e.getValue()) {
                // containsKey also sees the null entries stored for IRIs already found to have no
                // triples, so these are never queried again.
                if (!loaded.containsKey(p.iri())) {
                    iris.append(" <").append(p.iri()).append(">");
                }
            }
            // One query pulls every target's full row set; targets this load already built are reused.
            Map<String, Map<String, List<String>>> bySubject = iris.isEmpty() ? Map.of() : bySubject(
                    "SELECT ?s ?p ?o WHERE { VALUES ?s {" + iris + " } ?s ?p ?o }");
            Mapping rm = mapping(type);
            Map<String, Object> resolved = new LinkedHashMap<>();
            List<PendingRef> nested = new ArrayList<>();
            for (PendingRef p : e.getValue()) {
                // A second reference to the same IRI in this group finds it already in loaded and
                // shares the first object.
                if (loaded.containsKey(p.iri())) {
                    continue;
                }
                Object r = bySubject.containsKey(p.iri())
                        ? materialize(type, rm, p.iri(), bySubject.get(p.iri()), nested) : null;
                // null is stored for IRIs with no triples, so later lookups stop at containsKey.
                loaded.put(p.iri(), r);
                if (r != null) {
                    resolved.put(p.iri(), r);
                }
            }
            // The targets' own links and inverse fields are filled too.
            resolveInBulk(nested, loaded);
            fillInverses((Class<Object>) type, rm, resolved, loaded);

            // Write results back onto every entity that referenced them.
            Map<FieldKey, List<PendingRef>> groups = new LinkedHashMap<>();
            for (PendingRef p : e.getValue()) {
                // Grouping by entity and field lets a list field get all its elements in one
                // assignment, instead of each setField overwriting the last.
                groups.computeIfAbsent(new FieldKey(p.entity(), p.prop().field()),
                        k -> new ArrayList<>()).add(p);
            }
            for (Map.Entry<FieldKey, List<PendingRef>> g : groups.entrySet()) {
                // Every reference in a group comes from the same field, so the first one's asList
                // holds for all.
                if (g.getValue().get(0).asList()) {
                    List<Object> refs = new ArrayList<>();
                    for (PendingRef p : g.getValue()) {
                        // Targets with no triples are dropped, so a list can end up shorter than
                        // the stored values.
                        Object r = loaded.get(p.iri());
                        if (r != null) {
                            refs.add(r);
                        }
                    }
                    setField(g.getKey().entity(), g.getKey().field(), refs);
                } else {
                    // Single-valued reference: value is null when the target has no triples.
                    setField(g.getKey().entity(), g.getKey().field(),
                            loaded.get(g.getValue().get(0).iri()));
                }
            }
        }
    }

    private Class<?> typeOf(Prop p) {
        // Ref<X> and List<X> resolve to X; any other field type is itself the target.
        if (p.field().getType() == Ref.class || p.field().getType() == List.class) {
            return (Class<?>) ((ParameterizedType) p.field().getGenericType())
                    .getActualTypeArguments()[0];
        }
        return p.field().getType();
    }

    private <T> T materialize(Class<T> clazz, Mapping m, String id, Map<String, List<String>> byPred,
                              List<PendingRef> pending) {
        try {
            // A no-argument constructor is required; any reflection failure is wrapped as
            // IllegalStateException.
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            // The subject IRI is set as a String, so the id field must accept one.
            m.id().set(entity, id);
            for (Prop p : m.props()) {
                List<String> vals = byPred.get(p.predicate());
                // Predicates with no stored values leave the field at its constructed value.
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                Class<?> type = p.field().getType();
                if (type == List.class) {
                    Class<?> item = (Class<?>) ((ParameterizedType)
                            p.field().getGenericType()).getActualTypeArguments()[0];
                    List<Object> out = new ArrayList<>();
                    for (String v : vals) {
                        Object r = read(item, v, p, pending, entity);
                        // Deferred entity items keep their null slot here; resolveInBulk later
                        // replaces the whole list.
                        if (r != null || item.isAnnotationPresent(RdfType.class)) {
                            out.add(r);
                        }
                    }
                    p.field().set(entity, out);
                } else {
                    // A single-valued field takes only the first value in row order; any others
                    // are ignored.
                    p.field().set(entity, read(type, vals.get(0), p, pending, entity));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object read(Class<?> type, String value, Prop p, List<PendingRef> pending, Object entity) {
        if (type == String.class) {
            return value;
        }
        if (type == Integer.class || type == int.class) {
            // Parsed as a double and rounded, so "3.6" gives 4 and "2.5" gives 3.
            return (int) Math.round(Double.parseDouble(value));
        }
        if (type == Long.class || type == long.class) {
            // Parsed as a double and truncated, so "3.9" gives 3; precision is lost beyond the
            // range that double holds exactly.
            return (long) Double.parseDouble(value);
        }
        if (type == Double.class || type == double.class) {
            return Double.parseDouble(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            // Boolean.parseBoolean gives true only for "true", in any case; every other text is
            // false.
            return Boolean.parseBoolean(value);
        }
        if (type == Ref.class) {
            // The Ref carries the IRI, the target class from typeOf and this manager's find as a
            // method reference.
            return new Ref<>(value, typeOf(p), this::find);
        }
        if (type.isAnnotationPresent(RdfType.class)) {
            // Defer: the target is materialized in a bulk pass.
            pending.add(new PendingRef(entity, p, value, p.field().getType() == List.class));
            return null; // placeholder, replaced in resolveInBulk
        }
        // An unsupported field type aborts the whole load.
        throw new IllegalStateException("cannot map " + type + " from " + value);
    }

    private static void setField(Object entity, Field f, Object value) {
        try {
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private String idOf(Object entity) {
        Mapping m = mapping(entity.getClass());
        try {
            Object v = m.id().get(entity);
            // A null id either fails or is minted, depending on the RdfId setting cached in the
            // Mapping.
            if (v == null) {
                if (!m.generatedIds()) {
                    throw new IllegalStateException(
                            "the @RdfId field is null (mark it generated = true to have one minted)");
                }
                // Mint an IRI under the type's namespace and write it back to the field.
                String type = m.type();
                int slash = type.lastIndexOf('/');
                String ns = slash < 0 ? type + "/" : type.substring(0, slash + 1);
                String local = slash < 0 ? type : type.substring(slash + 1);
                v = ns + local.toLowerCase() + "/"
                        + UUID.randomUUID().toString().substring(0, 8);
                // Written back so later calls and the caller see the same IRI.
                m.id().set(entity, v);
            }
            // toString lets an id field of another type render as an IRI.
            return v.toString();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** IRI of a reference value: a {@link Ref}, or an {@link RdfType @RdfType} entity. */
    static String iriOf(Object v) {
        // An annotated entity is read through idOfAnnotated, which never mints; values of any
        // other kind give null.
        if (v instanceof Ref<?> ref) {
            return ref.iri();
        }
        if (v.getClass().isAnnotationPresent(RdfType.class)) {
            return idOfAnnotated(v);
        }
        return null;
    }

    private String insertBlock(Object entity) {
        Mapping m = mapping(entity.getClass());
        // The type triple always comes first, so every later part starts with a ';' separator.
        StringBuilder out = new StringBuilder("<").append(idOf(entity)).append("> a <").append(m.type()).append(">");
        for (Prop p : m.props()) {
            List<String> vals = targetValues(entity, p);
            if (vals == null) {
                continue;
            }
            for (String v : vals) {
                // Each value adds " ;\n  <p> v", giving one triple per list element.
                out.append(" ;\n  <").append(p.predicate()).append("> ").append(v);
            }
        }
        return out.toString();
    }

    /** The serialized object term(s) a property writes: one per list element. */
    private List<String> targetValues(Object entity, Prop p) {
        Object v;
        try {
            v = p.field().get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (v == null) {
            // null means the field is unset, and callers skip the predicate entirely.
            return null;
        }
        if (v instanceof List<?> values) {
            List<String> out = new ArrayList<>();
            for (Object value : values) {
                // Minting must come first, because term reads the linked id through idOfAnnotated,
                // which does not mint.
                mintLinked(value);
                out.add(term(value, p));
            }
            return out;
        }
        mintLinked(v);
        return List.of(term(v, p));
    }

    /** A linked entity not saved yet gets its generated IRI now, so the link has one to write. */
    private void mintLinked(Object v) {
        if (v != null && v.getClass().isAnnotationPresent(RdfType.class)) {
            // Only the linked object's id field changes; the linked entity's own triples are not
            // written by this call.
            idOf(v);
        }
    }

    private static String term(Object v, Prop p) {
        // Checks run in order: Ref, annotated entity, number or boolean, and otherwise a quoted
        // string, where a language tag wins over a datatype when both are set.
        if (v instanceof Ref<?> ref) {
            return "<" + ref.iri() + ">";
        }
        if (v.getClass().isAnnotationPresent(RdfType.class)) {
            return "<" + idOfAnnotated(v) + ">";
        }
        if (v instanceof Number || v instanceof Boolean) {
            // Written bare, for example 1.0E10 for a large double, which ntriplesTerm and Turtle
            // read as typed numbers.
            return v.toString(); // numeric / boolean literals
        }
        String s = "\"" + escape(v.toString()) + "\"";
        if (p != null && !p.lang().isEmpty()) {
            return s + "@" + p.lang();
        }
        if (p != null && !p.datatype().isEmpty()) {
            return s + "^^<" + p.datatype() + ">";
        }
        return s;
    }

    /** RDF-literal rendering of a value (strings are quoted and escaped). */
    public static String literal(Object v) {
        // With no Prop, a string is never tagged or typed.
        return term(v, null);
    }

    private static String escape(String s) {
        // Backslashes are replaced first so the ones added by the later escapes are not doubled;
        // a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t",
                "\\t");
    }

    private static String idOfAnnotated(Object v) {
        // Reads the first RdfId field declared on the value's own class, bypassing the Mapping
        // cache.
        for (Field f : v.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(RdfId.class)) {
                f.setAccessible(true);
                try {
                    return f.get(v).toString();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(v.getClass() + " has no @RdfId field");
    }
}
