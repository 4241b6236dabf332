// Stand-in for the app's backend server, which can't be had here: plain HTTP on 127.0.0.1, every
// call a POST under /api with its parameters in the query string, answered from in-memory state
// (State, seeded from stubs/backend/seed.json) by one class per area (AuthApi, HomeApi, LogsApi...).
// Tests and the start command run it in-process: Backend.start(0), then point key_base_url at
// Backend.baseUrl().
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import javax.imageio.ImageIO;

public final class Backend {
    /** One endpoint: does its work on the state and returns the envelope (or throws Reply.Fail). */
    public interface Handler {
        JsonObject handle(Req r);
    }

    /** The title that makes the app offer RE-LOGIN (BaseActivity). */
    public static final String STALE_SESSION_TITLE = "You are logged in from another device";
    private static final Color[] PLACEHOLDER_COLOURS = {
        new Color(0x1E88E5), new Color(0x43A047), new Color(0xFB8C00), new Color(0x8E24AA), new Color(0xE53935)
    };

    private static Backend running;

    private final State state;
    private final HttpServer server;
    /** Exchanges being answered, which stop() lets finish. */
    private final AtomicInteger busy = new AtomicInteger();
    private final Map<String, Handler> routes = new HashMap<>();
    /** Paths that need no session: sign-up, sign-in and their codes. */
    private final Set<String> open = new HashSet<>();
    /** Pages that the app's WebViews open (GET), each answering the URL to go on to or its HTML. */
    private final Map<String, Function<Req, String>> pages = new HashMap<>();

    private Backend(State state, int port) throws IOException {
        this.state = state;
        new AuthApi(state).register(this);
        new HomeApi(state).register(this);
        new LogsApi(state).register(this);
        new KycApi(state).register(this);
        new EdFoodApi(state).register(this);
        new FavoriteAddressApi(state).register(this);
        new EdExpressApi(state).register(this);
        new EdPayApi(state).register(this);
        new EdBillApi(state).register(this);
        new TransferApi(state).register(this);
        new TopUpApi(state).register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---- facade for tests and the start command

    /** Starts a fresh stand-in (state from the seed file) on 127.0.0.1; 0 picks a free port. */
    public static synchronized int start(int port) {
        stop();
        String seed = System.getProperty("backend.seed", "stubs/backend/seed.json");
        try (Reader in = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
            running = new Backend(new State(in), port);
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot start with seed " + seed, e);
        }
        System.out.println("[backend] listening on " + baseUrl());
        return running.server.getAddress().getPort();
    }

    /**
     * Stops the stand-in once the requests under way are answered, so that a screen's last call
     * fails in no later test.
     */
    public static synchronized void stop() {
        if (running != null) {
            long end = System.currentTimeMillis() + 2000;
            do {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } while (running.busy.get() > 0 && System.currentTimeMillis() < end);
            running.server.stop(0);
            running = null;
        }
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + running.server.getAddress().getPort();
    }

    public static State state() {
        return running.state;
    }

    /** The SMS code last sent to the mobile number, or null. */
    public static String lastOtp(String mobile) {
        return running.state.lastOtp(mobile);
    }

    // ---- routing

    /** An endpoint for a signed-in customer: a stale Api-Token is refused. */
    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** An endpoint that needs no session. */
    public void open(String path, Handler h) {
        routes.put(path, h);
        open.add(path);
    }

    /** A page for the app's WebViews (GET, no headers): the handler answers a URL to redirect to, or HTML. */
    public void page(String path, Function<Req, String> h) {
        pages.put(path, h);
    }

    private void exchange(HttpExchange ex) throws IOException {
        busy.incrementAndGet();
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                send(ex, 200, "image/png", placeholder(path));
                return;
            }
            Req r = new Req(ex);
            if (pages.containsKey(path) && "GET".equals(ex.getRequestMethod())) {
                String out;
                synchronized (state) {
                    out = pages.get(path).apply(r);
                }
                if (out.startsWith("http")) ex.getResponseHeaders().set("Location", out);
                System.out.println("[backend] GET " + path + " " + r.params.keySet() + " -> " + out);
                send(ex, out.startsWith("http") ? 302 : 200, "text/html; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject body;
            int code = 200;
            Handler h = routes.get(path);
            if (h == null || !"POST".equals(ex.getRequestMethod())) {
                code = 404;
                body = Reply.fail("Something went wrong!", "No such endpoint: " + ex.getRequestMethod() + " " + path);
            } else {
                synchronized (state) {
                    body = dispatch(path, h, r);
                }
            }
            System.out.println("[backend] " + path + " " + r.params.keySet() + " -> " + body.get("status").getAsString());
            send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                Reply.fail("Something went wrong!", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
            busy.decrementAndGet();
        }
    }

    private JsonObject dispatch(String path, Handler h, Req r) {
        if (!state.accessCode.isEmpty() && !state.accessCode.equals(r.accessCode)) {
            return Reply.fail("Access denied", "The access code is not valid.");
        }
        if (!r.apiToken.isEmpty()) {
            r.session = state.sessionOf(r.apiToken);
            if (r.session == null && !open.contains(path)) {
                return Reply.fail(STALE_SESSION_TITLE, "Your account was signed in on another device. Please sign in again.");
            }
        }
        try {
            return h.handle(r);
        } catch (Reply.Fail f) {
            return f.body;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The image behind a seed's "/media/…" path: a plain solid placeholder, one colour per name. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = PLACEHOLDER_COLOURS[Math.abs(path.hashCode() % PLACEHOLDER_COLOURS.length)].getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A seed image path ("/media/…") as a full URL on this server; other values are kept. */
    public static String media(String image) {
        return image.startsWith("/") ? baseUrl() + image : image;
    }
}
