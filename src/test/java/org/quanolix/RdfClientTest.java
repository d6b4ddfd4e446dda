/*
 * Exercises RdfClient against an HTTP server that RdfServerStandIn.start(0) runs in this process
 * on a free loopback port. One server and one client are created before all tests and closed after
 * them. Each test uses repository names that no other test uses, so the shared state does not leak
 * between them. The tests cover SPARQL query, ask and update with escaped literals, uploading and
 * downloading statements in each RdfFormat, and creating, listing and deleting repositories, plus
 * ping.
 */
package org.quanolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.RdfServerStandIn;

class RdfClientTest {
    static HttpServer server;
    static RdfClient client;

    @BeforeAll
    static void start() throws Exception {
        server = RdfServerStandIn.start(0);
        // This base URL ends in "/" while the one at 321 does not, and both must reach the server.
        client = new RdfClient("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop(0);
    }

    @Test
    void selectAskAndUpdateRoundTrip() {
        client.createRepository("sparql");
        client.update("sparql", "INSERT DATA { <urn:a> <urn:name> \"Ann \\\"A\\\" \\u00e9\" }");
        List<Map<String, String>> rows = client.query("sparql", "SELECT ?s ?n WHERE { ?s <urn:name> ?n }");
        // Each row maps a variable name to a bare string: the IRI without angle brackets and the
        // literal without quotes.
        assertEquals(List.of(Map.of("s", "urn:a", "n", "Ann \"A\" \u00e9")), rows);
        assertTrue(client.ask("sparql", "ASK { <urn:a> ?p ?o }"));
        assertFalse(client.ask("sparql", "ASK { <urn:b> ?p ?o }"));
        // The misspelled keyword makes the server answer 400, which the client must raise as
        // QuanoLixException.
        assertThrows(QuanoLixException.class, () -> client.query("sparql", "SELEC ?s WHERE { ?s ?p ?o }"));
    }

    @Test
    void statementsInEachFormat() {
        client.createRepository("source");
        client.addStatements("source", "<urn:a> <urn:p> \"x\" .", RdfFormat.NTRIPLES.mediaType);
        client.addStatements("source", "@prefix u: <urn:> . u:a u:q 1 .", RdfFormat.TURTLE.mediaType);
        // One triple is added in each format, so the source repository holds three triples about
        // urn:a.
        client.addStatements("source", "{\"@id\":\"urn:a\",\"urn:r\":{\"@id\":\"urn:b\"}}", RdfFormat.JSONLD.mediaType);
        for (RdfFormat format : RdfFormat.values()) {
            String repo = "copy-" + format;
            client.createRepository(repo);
            // Downloads everything in this format and posts it into an empty repository; the ASK
            // then checks that all three triples survived.
            client.addStatements(repo, client.getStatements("source", format.mediaType), format.mediaType);
            assertTrue(client.ask(repo, "ASK { <urn:a> <urn:p> \"x\" ; <urn:q> 1 ; <urn:r> <urn:b> }"), repo);
        }
        // Parameters after ';' are ignored when matching; a media type with no RdfFormat gives
        // null.
        assertEquals(RdfFormat.TURTLE, RdfFormat.of("text/turtle; charset=UTF-8"));
        assertNull(RdfFormat.of("application/rdf+xml"));
    }

    @Test
    void repositoriesAndPing() throws Exception {
        // The id holds a space and a slash, so it must be encoded in the URL path; the server
        // decodes it with URLDecoder.
        client.createRepository("a b/c");
        // The second create must not throw, although the server answers 409 for an id that already
        // exists.
        client.createRepository("a b/c");
        assertTrue(client.listRepositories().contains("a b/c"));
        client.deleteRepository("a b/c");
        assertFalse(client.listRepositories().contains("a b/c"));
        // The server answers 404 for a repository that is already gone, and the client must turn
        // that into an exception.
        assertThrows(QuanoLixException.class, () -> client.deleteRepository("a b/c"));

        HttpServer other = RdfServerStandIn.start(0);
        try (RdfClient second = new RdfClient("http://localhost:" + other.getAddress().getPort())) {
            assertTrue(second.ping());
            other.stop(0);
            // Once the server is stopped, ping reports false rather than throwing.
            assertFalse(second.ping());
        }
    }
}
