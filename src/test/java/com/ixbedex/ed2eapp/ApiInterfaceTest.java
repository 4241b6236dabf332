/*
 * Checks ApiInterface.parseAPI against a local HTTP server that returns chosen bodies, and
 * collects each callback result in a list. The first test sends an HTML error page, plain text and
 * JSON in turn. After each call it waits for one more result, so the results stay in request
 * order. It then checks that non-JSON bodies arrive as JSON objects carrying a message, and that
 * the JSON path echoes the query and the Api-Token header. The second test checks a quoted error
 * page, and checks that the error callback receives a Throwable once the server has stopped.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.util.Preferences;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules every backend call rests on: the request's form and the normalising of odd bodies. */
public class ApiInterfaceTest extends AppTestBase {

    @Test
    public void bodiesThatAreNotJsonBecomeFailObjects() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which the base URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The JSON body echoes the raw query and the Api-Token header joined by a bar, so the
            // assertions can see exactly what parseAPI sent.
            String body = path.equals("/html") ? "<!DOCTYPE html><p>PDOException: db down Stack trace: #0</p>"
                    : path.equals("/text") ? "plain \"quoted\" text"
                    : "{\"status\":\"success\",\"echo\":\"" + exchange.getRequestURI().getQuery() + "|"
                            + exchange.getRequestHeaders().getFirst("Api-Token") + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The HTML page goes out with status 500 and the others with 200, so the HTML case
            // also covers an error status.
            exchange.sendResponseHeaders(path.equals("/html") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppPreference.getInstance(RuntimeEnvironment.getApplication()).putString("api_token", "T1");
        try {
            ApiInterface api = new ApiInterface();
            for (String path : new String[] {"/html", "/text", "/json"}) {
                api.parseAPI("code", base + path, "id:5||time:10:30", response -> {
                    seen.add(response);
                    return Unit.INSTANCE;
                });
                // Expects exactly one more result than is already collected, for example 1 after
                // the first call.
                int count = seen.size() + 1;
                waitUntil(path, () -> seen.size() == count);
            }
        } finally {
            server.stop(0);
        }
        JsonObject html = JsonParser.parseString(seen.get(0)).getAsJsonObject();
        assertEquals("fail", html.get("status").getAsString());
        assertEquals("Something went wrong!", html.get("title").getAsString());
        assertTrue(html.get("message").getAsString().startsWith("PDOException: db down"));
        assertEquals("plain \"quoted\" text", JsonParser.parseString(seen.get(1)).getAsJsonObject().get("message").getAsString());
        // parameters go in the query, split at the first colon; the token written through
        // AppPreference is the one sent
        assertEquals("id=5&time=10:30|T1", JsonParser.parseString(seen.get(2)).getAsJsonObject().get("echo").getAsString());
        // The token stored through AppPreference is read back through Preferences under the
        // package name.
        assertEquals("T1", new Preferences("com.ixbedex.ed2eapp").getString("api_token", ""));
    }

    @Test
    public void aQuotedErrorPageAndAnUnreachableBackendReachTheCaller() throws Exception {
        List<Object> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = "<!DOCTYPE html><p>PDOException: column \"x\" missing Stack trace: #0</p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/html";
        ApiInterface api = new ApiInterface();
        api.parseAPI("code", url, "", response -> {
            seen.add(response);
            return Unit.INSTANCE;
        });
        waitUntil("the error page", () -> seen.size() == 1);
        // With the server stopped, the next call cannot connect, and that failure must reach the
        // error callback.
        server.stop(0);
        api.parseAPI("code", url, "", response -> Unit.INSTANCE, error -> {
            seen.add(error);
            return Unit.INSTANCE;
        });
        waitUntil("the failure", () -> seen.size() == 2);
        // The message ends just before the stack trace text, keeps the inner quotes and keeps the
        // trailing space.
        assertEquals("PDOException: column \"x\" missing ", JsonParser.parseString((String) seen.get(0)).getAsJsonObject().get("message").getAsString());
        assertTrue(seen.get(1) instanceof Throwable);
    }
}
