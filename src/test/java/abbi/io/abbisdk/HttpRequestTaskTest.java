/*
 * Runs HttpRequestTask against a local HttpServer on a free port. Its single handler records the
 * request line, headers and body, then answers according to how the path ends: a text body for
 * "mfa", base64- or gzip-encoded JSON, or status 403 or 204 with no body. run starts a task, waits
 * on a latch for whichever callback fires and returns its results. The tests cover the query
 * string and its crc, headers, the POST body wrapper, failures and the event they post, body
 * decoding and the redirect.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.HttpRequestTask.HttpMethod.GET;
import static abbi.io.abbisdk.HttpRequestTask.HttpMethod.POST;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server thread writes these fields and the test thread reads them after
     * the latch opens.
     */
    private volatile Headers heads;
    private volatile String line, body;

    @Before
    public void setUp() throws Exception {
        // The key set here is the one the GET test expects back in the X-ABBI-KEY header.
        ApiKeyProvider.setApiKey("k");
        // Port 0 lets the system pick any free port, and base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            heads = ex.getRequestHeaders();
            line = ex.getRequestMethod() + " " + ex.getRequestURI();
            body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String p = ex.getRequestURI().getPath();
            byte[] b = (p.endsWith("mfa") ? "MFA=abc" : "{\"a\":1}").getBytes(UTF_8);
            if (p.endsWith("b64")) b = Base64.getEncoder().encode(b);
            if (p.endsWith("gz")) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(o)) { g.write(b); }
                b = o.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            ex.getResponseHeaders().add("Tag", "v");
            // 403 and 204 answers send a length of -1, which means no body; only 200 writes the
            // bytes.
            int code = p.endsWith("403") ? 403 : p.endsWith("204") ? 204 : 200;
            ex.sendResponseHeaders(code, code == 200 ? b.length : -1);
            if (code == 200) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // {json, headers, error, succeeded}
    private Object[] run(String path, String redirect, Object data, HttpRequestTask.HttpMethod m, boolean mfa) throws Exception {
        Object[] r = new Object[4];
        CountDownLatch latch = new CountDownLatch(1);
        new HttpRequestTask(new URL(base() + path), redirect, data, m, mfa, "tok", new ResponseCallback() {
            public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                r[0] = json; r[1] = headers; r[3] = true; latch.countDown();
            }

            public void onFailure(JSONObject json, Error error) {
                r[0] = json; r[2] = error; r[3] = false; latch.countDown();
            }
        }).execute();
        // A request that never calls back fails this assert after 20 seconds instead of hanging
        // the test.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return r;
    }

    @Test
    public void getAndPostReachServerAndAnswer() throws Exception {
        // t0 and t1 bracket the request, so the crc can be checked against every millisecond in
        // between: the test expects CRC32 of "s1;" plus that time.
        long t0 = System.currentTimeMillis();
        Object[] r = run("/q", null, new JSONObject("{\"session_id\":\"s1\",\"n\":2}"), GET, false);
        long t1 = System.currentTimeMillis();
        // The expected query has session_id first, then crc, then the remaining keys.
        Matcher m = Pattern.compile("GET /q\\?session_id=s1&crc=(\\d+)&n=2").matcher(line);
        assertTrue(line, m.matches());
        boolean crcOk = false;
        for (long t = t0; t <= t1; t++) {
            CRC32 c = new CRC32();
            c.update(("s1;" + t).getBytes(UTF_8));
            crcOk |= m.group(1).equals(String.valueOf(c.getValue()));
        }
        assertTrue(crcOk);
        assertEquals("k", heads.getFirst("X-ABBI-KEY"));
        assertEquals("Android", heads.getFirst("OS"));
        assertEquals("application/json; charset=UTF-8", heads.getFirst("Content-Type"));
        assertEquals("tok", heads.getFirst("auth"));
        assertEquals("gzip", heads.getFirst("Accept-Encoding"));
        assertEquals(true, r[3]);
        assertEquals(1, ((JSONObject) r[0]).getInt("a"));
        assertEquals(List.of("v"), ((Map<?, ?>) r[1]).get("Tag"));

        r = run("/p", null, new JSONObject("{\"a\":1}"), POST, false);
        assertEquals("POST /p", line);
        // A POST sends its data wrapped under a "data" key.
        assertEquals("{\"data\":{\"a\":1}}", body);
        assertEquals(true, r[3]);
    }

    @Test
    public void getSendsSpacesAsSpacesAndRunsWithoutData() throws Exception {
        run("/q", null, new JSONObject("{\"n\":\"a b\"}"), GET, false);
        // Spaces are expected as %20 rather than +, and null data gives a URL with no query
        // string.
        assertEquals("GET /q?n=a%20b", line);
        assertEquals(true, run("/e", null, null, GET, false)[3]);
        assertEquals("GET /e", line);
    }

    @Test
    public void failuresReport403And204AndTheirReason() throws Exception {
        int[] events = new int[1];
        // Counts each token-expired event so the test can see which 403 answers post one.
        EventBus.getInstance().register((e, b) -> events[0]++, "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN");
        Object[] r = run("/x403", null, "d", POST, false);
        assertEquals(false, r[3]);
        assertEquals("403", ((Error) r[2]).getMessage());
        // A 403 on an ordinary path fails with the message "403" and posts the event once.
        assertEquals(1, events[0]);
        r = run("/whoAmI403", null, "d", POST, false);
        // A path ending in whoAmI403 fails with a message containing "code: 403" and leaves the
        // counter at 1, so no event is posted.
        assertTrue(((Error) r[2]).getMessage().contains("code: 403"));
        assertEquals(1, events[0]);
        r = run("/x204", null, "d", POST, false);
        assertEquals(false, r[3]);
        // A 204 is reported through onFailure, with the message "204".
        assertEquals("204", ((Error) r[2]).getMessage());
    }

    @Test
    public void bodiesAndRedirect() throws Exception {
        // Both a gzip body sent with Content-Encoding and a base64 body decode to the JSON
        // {"a":1}.
        assertEquals(1, ((JSONObject) run("/gz", null, "d", POST, false)[0]).getInt("a"));
        assertEquals(1, ((JSONObject) run("/b64", null, "d", POST, false)[0]).getInt("a"));
        // In MFA mode the text "MFA=abc" comes back as the JSON {"mfa":"MFA","b64":"abc"}.
        JSONObject mfa = (JSONObject) run("/mfa", null, null, GET, true)[0];
        assertEquals("MFA", mfa.getString("mfa"));
        assertEquals("abc", mfa.getString("b64"));
        // With a redirect URL, the request goes there without a query, and the original URL with
        // its query is sent in the WM-Origin-Url header.
        Object[] r = run("/orig", base() + "/r", new JSONObject("{\"a\":\"1\"}"), GET, false);
        assertEquals(true, r[3]);
        assertEquals("GET /r", line);
        assertEquals(base() + "/orig?a=1", heads.getFirst("WM-Origin-Url"));
    }
}
