/*
 * Base class for the entity tests. Each test class starts one server and one RdfClient before its
 * tests and closes them after. Before each test, a repository named after the test's display name
 * is created, together with a fresh RdfEntityManager over namespace NS. Person covers each mapping
 * the tests use: literals, a single link, a list of links, a Ref and a camel-case property.
 * Company adds an inverse list. person and names build and read back people for assertions.
 */
package org.quanolix.rdf;

import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.quanolix.RdfClient;
import standin.RdfServerStandIn;

/** Mapped test classes, and a fresh repository per test on the in-process server stand-in. */
abstract class Fixtures {
    static final String NS = "http://example.org/";
    static HttpServer server;
    static RdfClient client;
    /**
     * By JUnit's default this is the method name with parentheses, e.g. "saveFindAndDelete()", so
     * repository ids contain characters that RdfClient must encode.
     */
    String repo;
    RdfEntityManager em;

    @RdfType("Person")
    static class Person {
        @RdfId(generated = true) String id;
        @RdfProperty("name") String name;
        @RdfProperty("age") Integer age;
        @RdfProperty("email") String email;
        @RdfProperty("employer") Company employer;
        @RdfProperty("friend") List<Person> friends;
        /**
         * Holds the target's id; RdfEntityManagerTest builds one from boss.id and reads the loaded
         * entity through get().
         */
        @RdfProperty("manager") Ref<Person> manager;
        @RdfProperty("signInName") String signInName;

        /**
         * Exists so that Person::getAge can be passed as a Getter; fieldName maps it to "age".
         */
        Integer getAge() {
            return age;
        }
    }

    @RdfType("Company")
    static class Company {
        @RdfId String id;
        @RdfProperty("name") String name;
        /**
         * Filled when loading from the Persons whose employer links to this company, as
         * RdfEntityManagerTest checks; saving a Company does not set it.
         */
        @RdfInverse("employer") List<Person> staff;
    }

    @BeforeAll
    static void start() throws Exception {
        server = RdfServerStandIn.start(0);
        client = new RdfClient("http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop(0);
    }

    @BeforeEach
    void freshRepository(TestInfo test) {
        repo = test.getDisplayName();
        client.createRepository(repo);
        em = new RdfEntityManager(client, repo, NS);
    }

    /**
     * age is an Integer, so null leaves the property unset.
     */
    static Person person(String name, Integer age, String email) {
        Person p = new Person();
        p.name = name;
        p.age = age;
        p.email = email;
        return p;
    }

    static List<String> names(List<Person> people) {
        List<String> out = new ArrayList<>();
        people.forEach(p -> out.add(p.name));
        return out;
    }
}
