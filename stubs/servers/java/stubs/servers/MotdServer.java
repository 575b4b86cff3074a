// Stand-in for the message-of-the-day and app-version server the app asks at start (api.homeserver.example). A small
// HTTP server on 127.0.0.1 that serves its message and version number from its data file
// (stubs/servers/data/motd-server.json):
//   GET /agave/motd/get/<last acknowledged id>  -> {"Success":"200","id":..,"message":..} while the message's id is
//                                                 newer than the one given, else {"Success":"404"} (nothing new)
//   GET /agave/currentversion/get               -> {"Success":"200","version":<n>}
// Anything else gets HTTP 404. Credentials are not checked (the app sends none it could have).
// Tests: new MotdServer(new File(MotdServer.DEFAULT_DATA), 0).start(); set the default-SharedPreferences key
// "pref_motd_host" to baseUrl(); setMessage/setVersion to change what it serves; requests(); stop().
// From a shell: java stubs.servers.MotdServer [dataFile] [port].
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MotdServer {
    public static final String DEFAULT_DATA = "stubs/servers/data/motd-server.json";

    private final HttpServer server;
    private String messageId;
    private String message;
    private int version;
    private final java.util.List<String> requests = new java.util.ArrayList<>();

    /** port 0 picks a free port. */
    public MotdServer(File data, int port) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            JSONObject motd = json.getJSONObject("motd");
            messageId = motd.getString("id");
            message = motd.getString("message");
            version = json.getInt("version");
        } catch (JSONException e) {
            throw new IOException("bad data file " + data + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    public MotdServer start() {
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

    public synchronized void setMessage(String id, String text) {
        messageId = id;
        message = text;
    }

    public synchronized void setVersion(int latest) {
        version = latest;
    }

    /** The requests answered so far ("GET /agave/motd/get/0", ...). */
    public synchronized java.util.List<String> requests() {
        return new java.util.ArrayList<>(requests);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path);
                if (exchange.getRequestMethod().equals("GET") && path.startsWith("/agave/motd/get/")) {
                    if (isNewer(messageId, path.substring("/agave/motd/get/".length()))) {
                        reply.put("Success", "200");
                        reply.put("id", messageId);
                        reply.put("message", message);
                    } else {
                        reply.put("Success", "404");
                    }
                } else if (exchange.getRequestMethod().equals("GET") && path.equals("/agave/currentversion/get")) {
                    reply.put("Success", "200");
                    reply.put("version", version);
                } else {
                    status = 404;
                    reply.put("Success", "404");
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isNewer(String id, String acknowledged) {
        try {
            return Long.parseLong(id) > Long.parseLong(acknowledged);
        } catch (NumberFormatException e) {
            return !id.equals(acknowledged);
        }
    }

    public static void main(String[] args) throws IOException {
        MotdServer standIn = new MotdServer(new File(args.length > 0 ? args[0] : DEFAULT_DATA),
                args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("message-of-the-day stand-in on " + standIn.baseUrl());
    }
}
