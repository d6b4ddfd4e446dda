/*
 * Tests derived repository interfaces. em.repository returns an implementation of People whose
 * methods are read from their names: a find, findFirst, exists, count or delete prefix, then By,
 * then property conditions joined by And, each with an optional operator such as GreaterThan,
 * Between, Like, In or IsNull. The return type picks a List, an Optional, a boolean or a long.
 * Arguments fill the conditions in order. A name outside this pattern fails when called, and an
 * interface that does not extend RdfRepository is rejected at once, both with
 * IllegalArgumentException.
 */
package org.quanolix.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RdfRepositoriesTest extends Fixtures {

    interface People extends RdfRepositories.RdfRepository<Person> {
        List<Person> findByName(String name);

        /**
         * Only Bob is over 40.
         */
        Optional<Person> findFirstByAgeGreaterThan(int age);

        /**
         * Nobody is 28 or younger, so the Optional is empty.
         */
        Optional<Person> findByAgeLessThanEqual(int age);

        /**
         * Ada has an email and is 36; Bob, at 41, has no email, so the second call gives false.
         */
        boolean existsByEmailIsNotNullAndAge(int age);

        /**
         * Between includes both ends: Cy (29) and Ada (36) give 2.
         */
        long countByAgeBetween(int lo, int hi);

        void deleteByName(String name);

        /**
         * Arguments fill the conditions in order: "A%", then ≥ 36, then < 37, which leaves only
         * Ada.
         */
        List<Person> findByNameLikeAndAgeGreaterThanEqualAndAgeLessThan(String pattern, int lo, int hi);

        List<Person> findByAgeIn(Integer... ages);

        List<Person> findByEmailIsNull();

        /**
         * A link property is matched by the target's IRI string.
         */
        List<Person> findByEmployer(String iri);

        /**
         * A list property matches when any member has this IRI; Bob's friends include Ada.
         */
        List<Person> findByFriends(String iri);

        /**
         * "SignInName" maps to the field signInName by lowering its first letter.
         */
        List<Person> findBySignInName(String name);

        List<Person> listAll();
    }

    interface NotARepository {
        List<Person> findByName(String name);
    }

    @Test
    void derivedQueries() {
        Company acme = new Company();
        acme.id = NS + "acme";
        Person ada = person("Ada", 36, "ada@example.org");
        Person bob = person("Bob", 41, null);
        Person cy = person("Cy", 29, null);
        cy.signInName = "cy29";
        ada.employer = acme;
        bob.friends = List.of(ada);
        em.saveAll(List.of(acme, ada, bob, cy));
        People people = em.repository(People.class);

        assertEquals(List.of("Bob"), names(people.findByName("Bob")));
        assertEquals("Bob", people.findFirstByAgeGreaterThan(40).orElseThrow().name);
        assertEquals(Optional.empty(), people.findByAgeLessThanEqual(28));
        assertTrue(people.existsByEmailIsNotNullAndAge(36));
        assertFalse(people.existsByEmailIsNotNullAndAge(41));
        assertEquals(2, people.countByAgeBetween(29, 36));
        assertEquals(List.of("Ada"), names(people.findByNameLikeAndAgeGreaterThanEqualAndAgeLessThan("A%", 36, 37)));
        assertEquals(List.of("Bob", "Cy"), names(people.findByAgeIn(29, 41)).stream().sorted().toList());
        assertEquals(List.of("Bob", "Cy"), names(people.findByEmailIsNull()).stream().sorted().toList());
        assertEquals(List.of("Ada"), names(people.findByEmployer(acme.id)));
        assertEquals(List.of("Bob"), names(people.findByFriends(ada.id)));
        assertEquals(List.of("Cy"), names(people.findBySignInName("cy29")));
        people.deleteByName("Cy");
        // Only Cy is deleted; acme is a Company, so Ada and Bob remain.
        assertEquals(2, em.count(Person.class));

        // em.repository(People.class) already succeeded, so listAll is rejected only when it is
        // called.
        assertThrows(IllegalArgumentException.class, people::listAll);
        assertThrows(IllegalArgumentException.class, () -> em.repository(NotARepository.class));
    }
}
