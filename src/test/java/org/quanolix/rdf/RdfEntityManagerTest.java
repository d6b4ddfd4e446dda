/*
 * Round-trip tests of RdfEntityManager on the repository that Fixtures creates for each test. They
 * cover CRUD with generated ids, resolution of links, lists, a Ref and an inverse list on load,
 * and saveSmart overwriting changed fields and nulls. They also cover select with {ns}
 * substitution, and toRdf output that every RdfFormat can load back.
 */
package org.quanolix.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quanolix.RdfFormat;

class RdfEntityManagerTest extends Fixtures {

    @Test
    void saveFindAndDelete() {
        Person ada = person("Ada", 36, "ada@example.org");
        em.save(ada);
        // save writes the minted id back into the object, under NS + "person/".
        assertTrue(ada.id.startsWith(NS + "person/"), ada.id);
        Person bob = person("Bob", 41, null);
        Person cy = person("Cy", 29, null);
        em.saveAll(List.of(bob, cy));

        Person found = em.find(Person.class, ada.id);
        assertEquals("Ada", found.name);
        assertEquals(36, found.age);
        assertEquals("ada@example.org", found.email);
        assertEquals(3, em.findAll(Person.class).size());
        // Only the listed ids are returned, so Ada and Cy are left out.
        assertEquals(List.of("Bob"), names(em.findAllByIds(Person.class, List.of(bob.id))));
        assertEquals(List.of("Cy"), names(em.findBy(Person.class, "age", 29)));
        assertEquals(3, em.count(Person.class));

        em.delete(Person.class, ada.id);
        assertNull(em.find(Person.class, ada.id));
        em.deleteAll(Person.class);
        assertEquals(0, em.count(Person.class));
        // Company's id is not generated and is null here, so save refuses it.
        assertThrows(IllegalStateException.class, () -> em.save(new Company()));
    }

    @Test
    void relationsComeBackResolved() {
        Company acme = new Company();
        acme.id = NS + "acme";
        acme.name = "Acme";
        Person boss = person("Boss", 50, null);
        Person eve = person("Eve", 30, null);
        Person ada = person("Ada", 36, null);
        ada.employer = acme;
        boss.employer = acme;
        ada.friends = List.of(boss, eve);
        // Ada goes first: saving her links mints Boss's and Eve's ids.
        em.saveAll(List.of(acme, ada, boss, eve));
        // The Ref can be built only now, because boss.id exists only after the save; the second
        // save of Ada then writes the link.
        ada.manager = new Ref<>(boss.id, Person.class, null);
        em.save(ada);

        Person loaded = em.find(Person.class, ada.id);
        // The employer comes back as a full Company with its name, not only its id.
        assertEquals("Acme", loaded.employer.name);
        assertEquals(List.of("Boss", "Eve"), names(loaded.friends).stream().sorted().toList());
        assertEquals("Boss", loaded.manager.get().name);
        // staff is rebuilt from the employer links: Ada and Boss point at acme, Eve does not.
        assertEquals(List.of("Ada", "Boss"), names(loaded.employer.staff).stream().sorted().toList());
        // Resolution goes two levels deep: the friend Boss has his own employer loaded.
        assertEquals("Acme", loaded.friends.stream().filter(f -> f.name.equals("Boss")).findFirst().orElseThrow()
                .employer.name);
        // The inverse list is also filled when the Company itself is the loaded entity.
        assertEquals(List.of("Ada", "Boss"), names(em.find(Company.class, acme.id).staff).stream().sorted().toList());
    }

    @Test
    void saveSmartWritesChangesAndNulls() {
        Person ada = person("Ada", 36, "ada@example.org");
        Person bob = person("Bob", 41, null);
        em.save(bob);
        em.save(ada);
        ada.age = 37;
        ada.email = null;
        // The friend list includes Ada herself, so saveSmart must handle a link back to the entity
        // being saved.
        ada.friends = List.of(bob, ada);
        em.saveSmart(ada);
        Person loaded = em.find(Person.class, ada.id);
        assertEquals("Ada", loaded.name);
        assertEquals(37, loaded.age);
        // Setting email to null removes the stored value instead of leaving the old one in place.
        assertNull(loaded.email);
        assertEquals(List.of("Ada", "Bob"), names(loaded.friends).stream().sorted().toList());
        // saveSmart also works on an entity that was never saved, minting its id and inserting it.
        em.saveSmart(person("Cy", 29, null));
        assertEquals(List.of("Ada", "Bob", "Cy"), names(em.findAll(Person.class)).stream().sorted().toList());
    }

    @Test
    void selectResolvesNamespace() {
        em.save(person("Ada", 36, null));
        // {ns} is replaced with the manager's namespace NS before the query runs.
        assertEquals(List.of(Map.of("n", "Ada")),
                em.select("SELECT ?n WHERE { ?s a <{ns}Person> ; <{ns}name> ?n }"));
    }

    @Test
    void toRdfPostsBackInEachFormat() {
        // The quotes in the name check literal escaping in every serializer.
        Person ada = person("Ada \"A\"", 36, null);
        Person bob = person("Bob", 41, null);
        bob.friends = List.of(ada);
        for (RdfFormat format : RdfFormat.values()) {
            String one = repo + "-one-" + format;
            String both = repo + "-both-" + format;
            client.createRepository(one);
            client.createRepository(both);
            // Ada and Bob are never saved, yet ada.id and bob.id are used below, so toRdf must
            // assign their generated ids; later formats reuse the same ids.
            client.addStatements(one, em.toRdf(ada, format), format.mediaType);
            client.addStatements(both, em.toRdf(List.of(ada, bob), format), format.mediaType);

            // A second manager over the same namespace can read data that only toRdf produced.
            Person loaded = new RdfEntityManager(client, one, NS).find(Person.class, ada.id);
            assertEquals("Ada \"A\"", loaded.name, format.toString());
            assertEquals(36, loaded.age, format.toString());
            RdfEntityManager second = new RdfEntityManager(client, both, NS);
            // The list form writes both people, so both are counted.
            assertEquals(2, second.count(Person.class), format.toString());
            // Bob's friend link resolves to Ada's data within the same document.
            assertEquals("Ada \"A\"", second.find(Person.class, bob.id).friends.get(0).name, format.toString());
        }
    }
}
