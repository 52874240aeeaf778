/*
 * Stand-in for the search cloud's config endpoints, a loopback HTTP server on this machine:
 * POST /search/rest/v1/getCommonConfig answers the system parameter files it serves, each at
 * GET /files/<name>; POST /search/rest/v1/getSearchCommonConfig answers its authority list. It
 * keeps the bodies of the requests it was sent.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfigServer {
    private final HttpServer server;

    private final Map<String, String> files = new ConcurrentHashMap<>();

    private final JSONArray authorityItems = new JSONArray();

    private final List<String> requests = new CopyOnWriteArrayList<>();

    public CloudConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/search/rest/v1/getCommonConfig", exchange -> answer(exchange, this::commonConfig));
        server.createContext("/search/rest/v1/getSearchCommonConfig", exchange -> answer(exchange, this::authorities));
        server.createContext("/files/", exchange -> {
            String content = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            respond(exchange, content == null ? 404 : 200, content == null ? "" : content);
        });
        server.start();
    }

    /**
     * The address the route service is to give for the cloud, with no trailing slash.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void putFile(String name, String content) {
        files.put(name, content);
    }

    public void addAuthority(String pkgName, String callingPkgName) throws JSONException {
        authorityItems.put(new JSONObject().put("pkgName", pkgName).put("callingPkgName", callingPkgName));
    }

    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private String commonConfig() throws JSONException {
        JSONArray params = new JSONArray();
        for (String name : files.keySet()) {
            params.put(new JSONObject().put("name", name).put("value", getUrl() + "/files/" + name));
        }
        return new JSONObject().put("rtnCode", 0).put("rtnDesc", "ok")
                .put("sysParamRes", new JSONObject().put("sysParam", params)).toString();
    }

    private String authorities() throws JSONException {
        return new JSONObject().put("rtnCode", 0).put("rtnDesc", "ok").put("searchAuthorityConfig",
                new JSONObject().put("lastUpdateTime", String.valueOf(authorityItems.length())).put("version", "1")
                        .put("searchAuthorityItems", authorityItems)).toString();
    }

    private interface Answer {
        String get() throws JSONException;
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        respond(exchange, 200, body);
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        try {
            answer(exchange, answer.get());
        } catch (JSONException e) {
            respond(exchange, 500, "");
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
