package org.quanolix.rdf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;

/**
 * Derived-query repositories for {@link RdfEntityManager}: dynamic proxies that parse
 * method names into the ops of {@link EntityQuery}. Supported prefixes are
 * {@code findBy}, {@code findFirstBy}, {@code existsBy}, {@code countBy} and {@code deleteBy}.
 * Field predicates are joined by {@code And}, with operators {@code LessThan GreaterThan
 * LessThanEqual GreaterThanEqual Between Like Is IsNotNull IsNull In}; result shape
 * {@code List<T>}/{@code Optional<T>}; {@code countBy}→long, {@code existsBy}→boolean.
 * A String argument on a property linking to another entity is matched by the linked IRI.
 * Usage: {@code Interface repo = RdfRepositories.proxy(Interface.class, entityManager)}.
 */
public final class RdfRepositories {

    private enum Mode { FIND, FIRST, EXISTS, COUNT, DELETE }

    /** Marker base for derived-query repositories. */
    public interface RdfRepository<T> {}

    @SuppressWarnings("unchecked")
    public static <I> I proxy(Class<I> iface, RdfEntityManager em) {
        // The entity type is resolved once, when the proxy is built, so an interface without
        // RdfRepository<Entity> fails here.
        Class<?> entity = entityOf(iface);
        return (I) Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface},
                new Derived<>(iface, em, entity));
    }

    private static Class<?> entityOf(Class<?> iface) {
        // Only directly extended interfaces are inspected, and the type argument must be a
        // concrete class.
        for (Type sup : iface.getGenericInterfaces()) {
            if (sup instanceof ParameterizedType p && p.getRawType() == RdfRepository.class) {
                return (Class<?>) p.getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException(iface + " must extend RdfRepository<Entity>");
    }

    private record Derived<I>(Class<I> iface, RdfEntityManager em, Class<?> entity) implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals compares proxies by identity; hashCode and toString go to the handler record
            // instead of the name parser.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            String name = method.getName();
            boolean optional = method.getReturnType() == Optional.class;
            String head; Mode mode;
            if (name.startsWith("findFirstBy")) { head = name.substring("findFirstBy".length()); mode = Mode.FIRST; }
            else if (name.startsWith("findBy")) { head = name.substring("findBy".length()); mode = Mode.FIND; }
            else if (name.startsWith("existsBy")) { head = name.substring("existsBy".length()); mode = Mode.EXISTS; }
            else if (name.startsWith("countBy")) { head = name.substring("countBy".length()); mode = Mode.COUNT; }
            else if (name.startsWith("deleteBy")) { head = name.substring("deleteBy".length()); mode = Mode.DELETE; }
            else throw new IllegalArgumentException("method names start with findBy/existsBy/countBy/deleteBy: " + name);

            EntityQuery<?> q = em.query(entity);
            int arg = 0;
            // The argument index runs across all parts, consuming none for Null/NotNull and two
            // for Between. For example, findByAgeBetweenAndName(lo, hi, name) uses args 0 and 1,
            // then 2.
            for (String part : head.split("And")) arg = condition(q, part, args, arg);

            return switch (mode) {
                case FIND -> {
                    // A findBy returning Optional fetches at most one row.
                    var list = q.limit(optional ? 1 : Integer.MAX_VALUE).list();
                    yield optional ? list.stream().findFirst() : list;
                }
                case FIRST -> {
                    var list = q.limit(1).list();
                    yield optional ? list.stream().findFirst()
                            : (list.isEmpty() ? null : list.get(0));
                }
                // One row is enough to answer existence.
                case EXISTS -> q.limit(1).count() > 0;
                case COUNT -> q.count();
                case DELETE -> {
                    // Matches are loaded first, then deleted one by one by id. The null return
                    // suits a void method.
                    q.list().forEach(e -> em.delete(entity, em.idOfPublic(e)));
                    yield null; // void
                }
            };
        }

        private int condition(EntityQuery<?> q, String part, Object[] args, int arg) {
            // Longer names come first so GreaterThanEqual is not read as GreaterThan, and
            // IsNotNull not as IsNull or Is.
            String[][] ops = {
                    {"GreaterThanEqual", "GE"}, {"LessThanEqual", "LE"}, {"GreaterThan", "GT"},
                    {"LessThan", "LT"}, {"IsNotNull", "NOTNULL"}, {"IsNull", "NULL"},
                    {"Like", "LIKE"}, {"In", "IN"}, {"Between", "BETWEEN"}, {"Is", "EQ"}};
            for (String[] op : ops) {
                int at = part.length() - op[0].length();
                // The operator must end the part and follow a non-empty field name, so a field such
                // as signInName stays whole. For example, AgeGreaterThanEqual gives field "age" and GE.
                if (at > 0 && part.endsWith(op[0])) {
                    String field = Character.toLowerCase(part.charAt(0)) + part.substring(1, at);
                    return apply(q, field, op[1], args, arg);
                }
            }
            String field = Character.toLowerCase(part.charAt(0)) + part.substring(1);
            return apply(q, field, "EQ", args, arg);
        }

        private int apply(EntityQuery<?> q, String field, String op, Object[] args, int arg) {
            // a String value on a property linking to another entity (an @RdfType bean, a Ref or a
            // list of beans) is matched as the linked IRI rather than as a literal
            boolean ref = em.isReferenceField(entity, field);
            switch (op) {
                case "NULL" -> q.whereNull(field);
                case "NOTNULL" -> q.whereNotNull(field);
                case "LIKE" -> q.whereLike(field, (String) args[arg++]);
                // The argument must be an Object array. List.of rejects null elements.
                case "IN" -> q.whereIn(field, List.of((Object[]) args[arg++]));
                case "BETWEEN" -> {
                    Object lo = args[arg++], hi = args[arg++];
                    // Both bounds are inclusive.
                    q.where(field, EntityQuery.Op.GE, lo).where(field, EntityQuery.Op.LE, hi);
                }
                case "EQ" -> {
                    // Only equality matches a String against the linked IRI.
                    if (ref && args[arg] instanceof String iri) q.whereRef(field, iri);
                    else q.where(field, EntityQuery.Op.EQ, args[arg]);
                    arg++;
                }
                // The remaining codes GE, LE, GT and LT must equal EntityQuery.Op constant names.
                default -> q.where(field, EntityQuery.Op.valueOf(op), args[arg++]);
            }
            return arg;
        }
    }

    private RdfRepositories() {}
}
