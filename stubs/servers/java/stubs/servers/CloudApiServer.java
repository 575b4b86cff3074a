// Stand-in for the app maker's cloud API (the licence server: trial check, trial timestamp, family sharing), which
// cannot be had. It always refuses: every request, whatever its method, path or credentials, gets HTTP 400 with
// {"Success":"404","Message":"Error 404 - not authorized"}, so no trial starts, no family call succeeds and nothing
// is unlocked. It keeps a list of the requests it refused ("METHOD path body").
// Tests: new CloudApiServer(0).start(); set the default-SharedPreferences key "pref_api_host" to baseUrl();
// requests(); stop(). From a shell: java stubs.servers.CloudApiServer [port].
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CloudApiServer {
    static final String REFUSAL = "{\"Success\":\"404\",\"Message\":\"Error 404 - not authorized\"}";

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    /** port 0 picks a free port. */
    public CloudApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
    }

    public CloudApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String body = readBody(exchange.getRequestBody());
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (body.isEmpty() ? "" : " " + body));
        }
        byte[] reply = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(400, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudApiServer standIn = new CloudApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("cloud API stand-in (always refuses) on " + standIn.baseUrl());
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
