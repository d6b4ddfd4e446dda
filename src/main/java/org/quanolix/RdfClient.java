package org.quanolix;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Low-level SPARQL / repository REST client backed by the JDK {@link HttpClient}.
 *
 * <p>Construct one via {@link #builder()}.
 *
 * <pre>{@code
 * try (RdfClient client = RdfClient.builder().baseUrl("http://localhost:7200").build()) {
 *     List<Map<String,String>> rows = client.query("my-repo",
 *         "SELECT ?s WHERE { ?s a <http://example.org/Person> }");
 * }
 * }</pre>
 */
public final class RdfClient implements AutoCloseable {
    /**
     * Shared by every client and incremented once per created thread, so worker thread names never
     * repeat across pools.
     */
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final HttpClient http;
    private final String base;
    private final Duration requestTimeout;
    private final ExecutorService io; // null when an external HttpClient was supplied
    /**
     * True only for the private constructor; close() shuts the pool down only when this is set.
     */
    private final boolean ownsExecutor;

    /** Convenience: a client against {@code baseUrl} with default timeouts and its own pool. */
    public RdfClient(String baseUrl) {
        this(baseUrl, Duration.ofSeconds(5), Duration.ofSeconds(60));
    }

    /** Convenience: a client against {@code baseUrl} reusing a caller-owned {@link HttpClient}. */
    public RdfClient(String baseUrl, HttpClient http) {
        this.base = baseUrl.replaceAll("/+$", "");
        this.http = http;
        // The caller's HttpClient keeps its own connect timeout and executor; only the per-request
        // timeout is fixed here, at 60s.
        this.requestTimeout = Duration.ofSeconds(60);
        this.io = null;
        this.ownsExecutor = false;
    }

    private RdfClient(String baseUrl, Duration connectTimeout, Duration requestTimeout) {
        this.base = baseUrl.replaceAll("/+$", "");
        this.requestTimeout = requestTimeout;
        // The cached pool creates threads on demand and reuses idle ones; handing it to the
        // HttpClient lets close() release them.
        this.io = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "quanolix-client-" + THREADS.incrementAndGet());
            t.setDaemon(true); // never keeps the JVM alive if close() is forgotten
            return t;
        });
        this.ownsExecutor = true;
        this.http = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .executor(this.io)
                .build();
    }

    /** Start building a client. */
    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for {@link RdfClient}. */
    public static final class Builder {
        private String baseUrl;
        private Duration connectTimeout = Duration.ofSeconds(5);
        private Duration requestTimeout = Duration.ofSeconds(60);

        /** Base URL of the server (e.g. {@code http://localhost:7200}); trailing slashes are stripped. */
        public Builder baseUrl(String url) {
            this.baseUrl = url;
            return this;
        }

        /** Connection-establishment timeout. Default 5s. */
        public Builder connectTimeout(Duration d) {
            this.connectTimeout = d;
            return this;
        }

        /** Per-request timeout. Default 60s. */
        public Builder requestTimeout(Duration d) {
            this.requestTimeout = d;
            return this;
        }

        public RdfClient build() {
            if (baseUrl == null || baseUrl.isBlank()) throw new IllegalArgumentException("baseUrl is required");
            return new RdfClient(baseUrl, connectTimeout, requestTimeout);
        }
    }

    // ---------- read ----------

    /** SELECT. Returns one map per result row, variable name to string value. */
    public List<Map<String, String>> query(String repo, String sparql) {
        try {
            String body = send("POST", "/repositories/" + enc(repo), sparql, "application/sparql-query",
                    "application/sparql-results+json");
            List<Map<String, String>> rows = new ArrayList<>();
            // Expects the SPARQL JSON results shape {"results":{"bindings":[...]}}; only each
            // term's "value" is kept, so datatype and language are dropped.
            Map<String, Object> results = Json.obj(Json.obj(Json.parse(body)).get("results"));
            for (Object b : Json.arr(results.get("bindings"))) {
                Map<String, Object> binding = Json.obj(b);
                // LinkedHashMap keeps the server's variable order; a variable left unbound in a
                // row is absent from that row's map.
                Map<String, String> row = new LinkedHashMap<>();
                binding.forEach((v, term) -> row.put(v, Json.str(Json.obj(term).get("value"))));
                rows.add(row);
            }
            return rows;
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    /** ASK. */
    public boolean ask(String repo, String sparql) {
        try {
            String body = send("POST", "/repositories/" + enc(repo), sparql, "application/sparql-query",
                    "application/sparql-results+json");
            // Anything other than a parsed TRUE, including a missing "boolean" key, yields false.
            return Boolean.TRUE.equals(Json.obj(Json.parse(body)).get("boolean"));
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    // ---------- write ----------

    /** UPDATE (INSERT / DELETE / ...). */
    public void update(String repo, String sparql) {
        try {
            // No Accept header and the body is discarded; failures surface only through send()
            // throwing on status 400 or above.
            send("POST", "/repositories/" + enc(repo) + "/statements", sparql, "application/sparql-update", null);
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    /** POST a document of statements in {@code contentType}. */
    public void addStatements(String repo, String rdf, String contentType) {
        try {
            send("POST", "/repositories/" + enc(repo) + "/statements", rdf, contentType, null);
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    /** GET all statements in the {@code accept} media type. */
    public String getStatements(String repo, String accept) {
        try {
            return send("GET", "/repositories/" + enc(repo) + "/statements", null, null, accept);
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    // ---------- repositories ----------

    /** Create a repository. Idempotent: creating an existing one (HTTP 409) is a no-op. */
    public void createRepository(String repo) {
        try {
            String cfg = "{\"id\":\"" + repo + "\"}";
            // sendCode is used instead of send because send would throw on the 409 that is
            // accepted here.
            int code = sendCode("POST", "/rest/repositories", cfg, "application/json");
            // 201 means created and 409 means it already exists; every other status, including
            // 200, throws.
            if (code != 201 && code != 409) throw new QuanoLixException("create repository: HTTP " + code);
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    /** Delete a repository. */
    public void deleteRepository(String repo) {
        try {
            send("DELETE", "/rest/repositories/" + enc(repo), null, null, null);
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    /** List repository ids. */
    public List<String> listRepositories() {
        try {
            List<String> out = new ArrayList<>();
            // Expects a top-level JSON array of objects, each with an "id".
            for (Object r : Json.arr(Json.parse(send("GET", "/rest/repositories", null, null, null)))) {
                out.add(Json.str(Json.obj(r).get("id")));
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new QuanoLixException(e);
        }
    }

    /** True when the server answers its protocol endpoint with a non-blank body. */
    public boolean ping() {
        try {
            return !send("GET", "/protocol", null, null, null).isBlank();
        } catch (QuanoLixException | IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Releases the client's internal executor thread pool, if this client created one.
     * A caller-supplied {@link HttpClient} is left untouched.
     */
    @Override
    public void close() {
        // shutdown() lets running tasks finish and rejects new ones; a caller-supplied HttpClient
        // has no pool here.
        if (ownsExecutor && io != null) io.shutdown();
    }

    // ---------- internals ----------

    private String send(String method, String path, String body, String contentType, String accept)
            throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(requestTimeout);
        // GET and DELETE pass a null body and go out with no body.
        b.method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) b.header("Content-Type", contentType);
        if (accept != null) b.header("Accept", accept);
        HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Any 4xx or 5xx throws, with the server's response body in the message; lower statuses
        // return the body.
        if (resp.statusCode() >= 400) {
            throw new QuanoLixException("HTTP " + resp.statusCode() + ": " + resp.body());
        }
        return resp.body();
    }

    private int sendCode(String method, String path, String body, String contentType)
            throws IOException, InterruptedException {
        // Returns the status without throwing on errors so callers can accept specific codes; body
        // must be non-null because it goes straight to ofString.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        b.method(method, HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) b.header("Content-Type", contentType);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    private static String enc(String s) {
        // Form encoding turns a space into "+" and "/" into "%2F", so a repository id always stays
        // one path segment.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
