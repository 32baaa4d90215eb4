/*
 * Tests the game's HTTP client inside the emulator against a local HttpServer that records the
 * Cookie and Authorization headers of each request by path. Each route sets up one case: a
 * redirect that plants a cookie, path- and domain-scoped cookies, and a body of unknown length. A
 * raw socket covers a body cut short. The tests run in name order and share the client's cookie
 * jar, so later tests rely on cookies that earlier ones stored.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Job 14: the HTTP client, run in MicroEmulator against a server on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpClientTest {

    static HttpServer server;
    /**
     * Base URL on the port the server chose, so the redirect target and every test URL point back
     * to it.
     */
    static String base;
    /** The Cookie and Authorization headers of each request, by path. */
    static final Hashtable<String, List<String>> cookies = new Hashtable<String, List<String>>();
    static final Hashtable<String, List<String>> auth = new Hashtable<String, List<String>>();

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // the game has set its Authorization header by the time it shows its title
        Emulator.waitFor(20000, 22);
        // Port 0 lets the system pick a free port, so runs do not collide over a fixed one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each request overwrites the entry for its path, so a test reads the headers of the
            // latest request to that path.
            cookies.put(path, headers(exchange, "Cookie"));
            auth.put(path, headers(exchange, "Authorization"));
            switch (path) {
                case "/start":
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                    exchange.getResponseHeaders().add("Location", base + "/final");
                    // A length of -1 sends the 302 with no body; the client must follow Location
                    // and send sid back.
                    exchange.sendResponseHeaders(302, -1);
                    break;
                case "/paths/set":
                    exchange.getResponseHeaders().add("Set-Cookie", "inner=1; Path=/app");
                    // A cookie for a domain other than the server's, which the client must not
                    // send back.
                    exchange.getResponseHeaders().add("Set-Cookie", "planted=1; Domain=elsewhere.test");
                    reply(exchange, 200, "set");
                    break;
                case "/kept/set":
                    // The value holds an equals sign, so the test can tell whether the client
                    // keeps all of it after the first one.
                    exchange.getResponseHeaders().add("Set-Cookie", "Token=YWI=; Path=/kept; Max-Age=60");
                    exchange.getResponseHeaders().add("Set-Cookie", "site=1; Domain=.localhost; Path=/site");
                    reply(exchange, 200, "set");
                    break;
                case "/chunked":
                    // A length of 0 makes HttpServer send the body chunked with no Content-Length;
                    // the loop writes 300 × 10 = 3000 bytes.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 300; i++) {
                        exchange.getResponseBody().write("0123456789".getBytes());
                    }
                    break;
                default:
                    reply(exchange, 200, "body of " + path);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static List<String> headers(HttpExchange exchange, String name) {
        List<String> values = exchange.getRequestHeaders().get(name);
        // Gives an empty list when the header is absent, so the tests can compare with isEmpty or
        // the string "[]".
        return values == null ? new Vector<String>() : values;
    }

    static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String get(String url) throws Exception {
        // Polls until the task has a body, failing after ten seconds.
        HttpFetchTask task = new TaskRunner().fetch(url, 2);
        long end = System.currentTimeMillis() + 10000;
        while (task.getBody() == null) {
            assertTrue("no reply from " + url, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return new String(task.getBody(), "UTF-8");
    }

    @Test
    public void a_aGetFollowsTheRedirectSendsBackTheCookieAndReadsTheBody() throws Exception {
        assertEquals("body of /final", get(base + "/start"));
        // The first request goes out before any cookie exists; only the redirected request carries
        // sid=abc.
        assertTrue(cookies.get("/start").isEmpty());
        assertEquals("[sid=abc]", cookies.get("/final").toString());
        GameScreen game = Emulator.game;
        // The expected header is Basic with the Base64 of authUser:authPassword, read from the
        // game's fields.
        String pair = Emulator.field(game, "authUser") + ":" + Emulator.field(game, "authPassword");
        String expected = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("UTF-8"));
        assertEquals("[" + expected + "]", auth.get("/final").toString());
        // Both hops of the redirect carry the same Authorization header.
        assertEquals("[" + expected + "]", auth.get("/start").toString());
    }

    @Test
    public void b_aBodyOfUnknownLengthIsReadToItsEnd() throws Exception {
        String body = get(base + "/chunked");
        assertEquals(3000, body.length());
        assertTrue(body.startsWith("0123456789") && body.endsWith("0123456789"));
    }

    @Test
    public void c_aBodyCutShortKeepsTheBytesThatCame() throws Exception {
        // The peer announces 100 bytes, sends 40 and closes its socket when its try block ends, so
        // the client sees the stream end early.
        try (ServerSocket raw = new ServerSocket(0)) {
            final byte[] request = new byte[4096];
            Thread peer = new Thread(() -> {
                try (Socket s = raw.accept()) {
                    s.getInputStream().read(request);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nonly forty bytes came before the close..".getBytes());
                    out.flush();
                } catch (java.io.IOException e) {
                }
            });
            peer.start();
            assertEquals("only forty bytes came before the close..", get("http://127.0.0.1:" + raw.getLocalPort() + "/cut"));
            // the cookie of the other host does not go to this one
            assertFalse(new String(request, "UTF-8"), new String(request, "UTF-8").contains("sid=abc"));
        }
    }

    @Test
    public void d_urlParserParts() {
        // The expected rule: the host keeps a leading dot; a www first label is dropped and no
        // subdomain is reported; the path is the directory part.
        UrlParser plain = new UrlParser("http://www.shop.example.com/a/b.html");
        assertFalse(plain.isSecure());
        assertNull(plain.getSubdomain());
        assertEquals(".shop.example.com", plain.getHost());
        assertEquals("/a/", plain.getPath());
        UrlParser secure = new UrlParser("https://api.example.com");
        assertTrue(secure.isSecure());
        // A first label other than www becomes the subdomain and is left out of the host.
        assertEquals("api", secure.getSubdomain());
        assertEquals(".example.com", secure.getHost());
        assertEquals("/", secure.getPath());
        UrlParser bare = new UrlParser("http://example.com/a/b.html");
        assertNull(bare.getSubdomain());
        assertEquals(".example.com", bare.getHost());
        UrlParser local = new UrlParser("http://localhost:8080/page.html");
        assertNull(local.getSubdomain());
        // A single-label host gets no leading dot, and the port is not part of it.
        assertEquals("localhost", local.getHost());
    }

    @Test
    public void e_cookiesGoOnlyToTheirPathAndAForeignDomainIsRefused() throws Exception {
        get(base + "/paths/set");
        get(base + "/other");
        // The inner cookie set with Path=/app must not go to /other.
        assertFalse(cookies.get("/other").toString(), cookies.get("/other").toString().contains("inner"));
        get(base + "/app/page");
        assertEquals("[inner=1]", cookies.get("/app/page").toString());
        assertFalse(cookies.get("/app/page").toString().contains("planted"));
    }

    @Test
    public void e_aCookieKeepsItsNameAndWholeValueAndADomainCookieIsSentBack() throws Exception {
        get(base + "/kept/set");
        get(base + "/kept/page");
        // This test sorts before the other e_ test, since a comes before c.
        assertEquals("[Token=YWI=]", cookies.get("/kept/page").toString());
        get(base + "/site/page");
        // The .localhost domain cookie comes back to localhost on its path.
        assertEquals("[site=1]", cookies.get("/site/page").toString());
    }

    @Test
    public void f_theJarSurvivesAReloadFromItsRecord() throws Exception {
        // Record -6 holds the saved jar; it exists because the earlier tests stored cookies.
        assertNotNull(BaseCanvas.loadRecords(-6));
        java.lang.reflect.Field store = CookieJar.class.getDeclaredField("cookieStore");
        store.setAccessible(true);
        ((Hashtable<?, ?>) store.get(null)).clear();
        java.lang.reflect.Field loaded = CookieJar.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // Clearing the store and the loaded flag makes load() read the jar again from its record
        // rather than return at once.
        loaded.set(null, false);
        CookieJar.load();
        get(base + "/app/again");
        // inner=1 comes only from the record, which proves it was saved and read back.
        assertEquals("[inner=1]", cookies.get("/app/again").toString());
    }
}
