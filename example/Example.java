/*
 * Runs one end-to-end pass against a server at the base URL given as args[0], or port 7200 on
 * localhost when there is none. It creates a repository, fills it with one saveAll, reads it back
 * once through the fluent EntityQuery and once through a derived repository method, prints one
 * entity as Turtle, and deletes the repository. The RdfClient is opened in try-with-resources, so
 * it is closed even if a step throws.
 */
import java.util.List;

import org.quanolix.RdfClient;
import org.quanolix.RdfFormat;
import org.quanolix.rdf.EntityQuery;
import org.quanolix.rdf.RdfEntityManager;
import org.quanolix.rdf.RdfId;
import org.quanolix.rdf.RdfProperty;
import org.quanolix.rdf.RdfRepositories;
import org.quanolix.rdf.RdfType;

/** Maps two small classes, saves a few people, queries them and prints one as Turtle. */
public class Example {

    /**
     * Team's id is not generated, so it must be set by hand before saving; RdfEntityManagerTest
     * shows that saving a Company with a null id throws IllegalStateException.
     */
    @RdfType("Team")
    static class Team {
        @RdfId String id;
        @RdfProperty("name") String name;
    }

    @RdfType("Person")
    static class Person {
        /**
         * The id is minted on save and written back into this field; RdfEntityManagerTest shows it
         * starts with the namespace plus "person/".
         */
        @RdfId(generated = true) String id;
        @RdfProperty("name") String name;
        @RdfProperty("age") Integer age;
        @RdfProperty("team") Team team;

        Person() {
        }

        Person(String name, int age, Team team) {
            this.name = name;
            this.age = age;
            this.team = team;
        }
    }

    interface People extends RdfRepositories.RdfRepository<Person> {
        List<Person> findByAgeLessThan(int age);
    }

    public static void main(String[] args) {
        String repo = "example";
        // Port 7200 is also the default that RdfServerStandIn.main listens on.
        try (RdfClient client = RdfClient.builder().baseUrl(args.length > 0 ? args[0] : "http://localhost:7200").build()) {
            client.createRepository(repo);
            RdfEntityManager em = new RdfEntityManager(client, repo, "http://example.org/");
            Team core = new Team();
            core.id = "http://example.org/team/core";
            core.name = "Core";
            Person ada = new Person("Ada", 36, core);
            em.saveAll(List.of(core, ada, new Person("Grace", 45, core), new Person("Alan", 41, null)));

            // Second argument false sorts ascending, so only Alan (41) and Grace (45, in Core)
            // print, in that order.
            for (Person p : em.query(Person.class).where("age", EntityQuery.Op.GE, 40).orderBy("name", false).list()) {
                System.out.println("40 or older: " + p.name + " (" + p.age + ")" + (p.team == null ? "" : " in " + p.team.name));
            }
            // The query comes from the method name alone, as in RdfRepositoriesTest; only Ada (36)
            // is under 40.
            for (Person p : em.repository(People.class).findByAgeLessThan(40)) {
                System.out.println("under 40: " + p.name);
            }
            System.out.println(em.toRdf(ada, RdfFormat.TURTLE));
            client.deleteRepository(repo);
        }
    }
}
