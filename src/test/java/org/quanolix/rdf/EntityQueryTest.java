/*
 * Checks EntityQuery filters, ordering, paging and counting. Before each test four people are
 * saved into a fresh repository: Ada (36, has email), Adam (36), Anna (29, has email) and Ann
 * (41). Ada and Anna are employed by acme.
 */
package org.quanolix.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quanolix.rdf.EntityQuery.Op;

class EntityQueryTest extends Fixtures {
    Company acme;

    @BeforeEach
    void people() {
        acme = new Company();
        acme.id = NS + "acme";
        Person ada = person("Ada", 36, "ada@example.org");
        Person adam = person("Adam", 36, null);
        Person anna = person("Anna", 29, "anna@example.org");
        Person ann = person("Ann", 41, null);
        ada.employer = acme;
        anna.employer = acme;
        em.saveAll(List.of(acme, ada, adam, anna, ann));
    }

    List<String> sortedNames(EntityQuery<Person> q) {
        // Sorted so that assertions don't depend on row order when no orderBy is given.
        return names(q.list()).stream().sorted().toList();
    }

    @Test
    void eachKindOfCondition() {
        // Adam and Ann are the only people without an email, and both are 36 or older.
        assertEquals(List.of("Adam", "Ann"), sortedNames(em.query(Person.class).where("age", Op.GE, 36).whereNull("email")));
        assertEquals(List.of("Ada", "Anna"), sortedNames(em.query(Person.class).whereRef("employer", acme.id)));
        assertEquals(List.of("Ada"), sortedNames(em.query(Person.class).whereNotNull("email").where("age", 36)));
        // _ matches exactly one character, so "A_a" matches Ada but not Anna or Adam; with no
        // wildcard the match is exact, so "Ann" excludes Anna. whereLike is case-sensitive.
        assertEquals(List.of("Ada"), sortedNames(em.query(Person.class).whereLike("name", "A_a")));
        assertEquals(List.of("Ann"), sortedNames(em.query(Person.class).whereLike("name", "Ann")));
        assertEquals(List.of("Ada", "Adam"), sortedNames(em.query(Person.class).whereLike("name", "Ad%")));
        // whereILike ignores case, so "a_A" still matches Ada.
        assertEquals(List.of("Ada"), sortedNames(em.query(Person.class).whereILike("name", "a_A")));
        assertEquals(List.of("Ann", "Anna"), sortedNames(em.query(Person.class).whereIn("age", List.of(29, 41))));
        // The Getter overload resolves Person::getAge to the "age" field through fieldName.
        assertEquals(List.of("Ada", "Adam"), sortedNames(em.query(Person.class).where(Person::getAge, Op.LT, 40)
                .whereNotNull("name").whereILike("name", "AD%")));
    }

    @Test
    void orderPageAndCount() {
        // The second orderBy replaces the first. true means descending, so the result is age
        // descending with ties by name ascending: Ann 41, Ada 36, Adam 36, Anna 29.
        EntityQuery<Person> q = em.query(Person.class).orderBy("name", false).orderBy(Person::getAge, true)
                .thenBy("name", false);
        assertEquals(List.of("Ann", "Ada", "Adam", "Anna"), names(q.list()));
        // Over that same order, offset 2 skips Ann and Ada and limit 2 keeps Adam and Anna.
        assertEquals(List.of("Adam", "Anna"), names(em.query(Person.class).orderBy(Person::getAge, true)
                .thenBy("name", false).limit(2).offset(2).list()));
        // By name the order is Ada, Adam, Ann, Anna. Page 1 of size 3 returns only Anna, so pages
        // count from zero, and total counts every matching row rather than just the page.
        EntityQuery.Paged<Person> page = em.query(Person.class).whereNotNull("age").orderBy("name", false).page(1, 3);
        assertEquals(4, page.total());
        assertEquals(List.of("Anna"), names(page.items()));
        // Ada and Adam are 36.
        assertEquals(2, em.query(Person.class).where("age", 36).count());
    }
}
