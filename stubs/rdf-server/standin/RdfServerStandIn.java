/*
 * Stand-in for the RDF triple-store server that RdfClient talks to; the real server can't be had
 * here. It answers the HTTP calls RdfClient makes and no more, with one in-memory Apache Jena
 * dataset per repository doing the SPARQL and RDF work. Loopback only; for tests and trials.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.jena.atlas.json.JSON;
import org.apache.jena.atlas.json.JsonArray;
import org.apache.jena.atlas.json.JsonObject;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.DatasetFactory;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFLanguages;
import org.apache.jena.update.UpdateAction;

/** In-process or stand-alone server stand-in: {@code RdfServerStandIn [port]}, port 7200 by default. */
public final class RdfServerStandIn {
    private final Map<String, Dataset> repos = new ConcurrentHashMap<>();

    /** Start on loopback; port 0 picks a free one, read back from {@code getAddress()}. */
    public static HttpServer start(int port) throws IOException {
        RdfServerStandIn standIn = new RdfServerStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7200);
        System.out.println("RDF server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            try {
                if (path.length == 1 && path[0].equals("protocol") && method.equals("GET")) {
                    reply(ex, 200, "text/plain", "1");
                } else if (path.length == 2 && path[0].equals("rest") && path[1].equals("repositories")) {
                    if (method.equals("GET")) {
                        JsonArray list = new JsonArray();
                        repos.keySet().stream().sorted().forEach(id -> {
                            JsonObject o = new JsonObject();
                            o.put("id", id);
                            list.add(o);
                        });
                        reply(ex, 200, "application/json", list.toString());
                    } else if (method.equals("POST")) {
                        String id = JSON.parse(body).get("id").getAsString().value();
                        boolean created = repos.putIfAbsent(id, DatasetFactory.createTxnMem()) == null;
                        reply(ex, created ? 201 : 409, "text/plain", created ? "created" : "exists");
                    } else {
                        reply(ex, 405, "text/plain", method);
                    }
                } else if (path.length == 3 && path[0].equals("rest") && method.equals("DELETE")) {
                    boolean gone = repos.remove(decode(path[2])) != null;
                    reply(ex, gone ? 204 : 404, "text/plain", gone ? "" : "no repository");
                } else if ((path.length == 2 || path.length == 3 && path[2].equals("statements"))
                        && path[0].equals("repositories")) {
                    Dataset ds = repos.get(decode(path[1]));
                    if (ds == null) {
                        reply(ex, 404, "text/plain", "no repository " + decode(path[1]));
                    } else if (path.length == 2 && method.equals("POST")) {
                        // The query text is taken as the raw request body; a SPARQL 1.1 Protocol
                        // endpoint also accepts it URL-encoded in a query form field or URL
                        // parameter, which this stub never reads.
                        query(ex, ds, body);
                    } else if (method.equals("POST") && type != null && type.startsWith("application/sparql-update")) {
                        UpdateAction.parseExecute(body, ds);
                        reply(ex, 204, "text/plain", "");
                    } else if (method.equals("POST")) {
                        Lang lang = RDFLanguages.contentTypeToLang(type);
                        if (lang == null) throw new IllegalArgumentException("unsupported Content-Type " + type);
                        ds.executeWrite(() -> RDFDataMgr.read(ds.getDefaultModel(),
                                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), lang));
                        reply(ex, 204, "text/plain", "");
                    } else if (method.equals("GET")) {
                        String accept = ex.getRequestHeaders().getFirst("Accept");
                        Lang lang = accept == null ? null : RDFLanguages.contentTypeToLang(accept);
                        Lang out = lang == null ? Lang.TURTLE : lang;
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        ds.executeRead(() -> RDFDataMgr.write(buf, ds.getDefaultModel(), out));
                        reply(ex, 200, out.getHeaderString(), buf.toString(StandardCharsets.UTF_8));
                    } else {
                        reply(ex, 405, "text/plain", method);
                    }
                } else {
                    reply(ex, 404, "text/plain", "not found");
                }
            } catch (RuntimeException e) {
                // Parse errors of queries, updates and documents, and malformed requests.
                reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
            }
        }
    }

    private static void query(HttpExchange ex, Dataset ds, String sparql) throws IOException {
        Query q = QueryFactory.create(sparql);
        // This stub answers only SELECT and ASK, while a SPARQL 1.1 Protocol endpoint also answers
        // CONSTRUCT and DESCRIBE with RDF.
        if (!q.isSelectType() && !q.isAskType()) throw new IllegalArgumentException("only SELECT and ASK");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ds.executeRead(() -> {
            try (QueryExecution qe = QueryExecutionFactory.create(q, ds)) {
                if (q.isAskType()) ResultSetFormatter.outputAsJSON(buf, qe.execAsk());
                else ResultSetFormatter.outputAsJSON(buf, qe.execSelect());
            }
        });
        reply(ex, 200, "application/sparql-results+json", buf.toString(StandardCharsets.UTF_8));
    }

    private static String decode(String segment) {
        // RdfClient form-encodes repository ids.
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
