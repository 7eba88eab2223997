/*
 * Checks URL reputation lookups: answers from UrlCheckSvc on port 18444, how they are cached, the
 * local ignore and block lists, and how signed replies are accepted. The raw HttpServer tests
 * serve replies on the same port. They show that a reply counts only when its auth digest is right
 * and its ver matches the one sent in the request. The last test shows that one UrlChecker can
 * have two requests in flight and hands each answer back to its own caller.
 */
package com.obdator.engine.secureweb;

import android.app.Application;
import android.content.Context;

import com.obdator.engine.EngineFixtures;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.UrlCheckSvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        EngineFixtures.newProcess();
    }

    /**
     * A new checker is built for every call, so answers reused across calls are held beyond one
     * UrlChecker instance.
     */
    private UrlChecker.UrlCheckResult check(String url) {
        return new UrlChecker().check(context, url, 0);
    }

    /** The digest a reply with an all-zero nonce carries for the time stamp ts. */
    private static String digest(String ts) throws Exception {
        // Hashes the nonce bytes first, then the time stamp followed by the digest secret in
        // ISO-8859-1, and Base64-encodes the SHA-1 result.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(new byte[32]);
        return Base64.getEncoder().encodeToString(sha1.digest((ts + "YOUR_DIGEST_SECRET").getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void serviceAnswersAreUsedAndCached() throws Exception {
        // Each served line reads host, result, risk score, then id:confidence pairs. For example
        // "bad.test,9,95,65:100,66:80" gives result 9, risk 95 and categories 65 and 66.
        UrlCheckSvc service = UrlCheckSvc.start(18444, "good.test,8,10,1:90", "bad.test,9,95,65:100,66:80");
        try {
            // The scheme, path and query are dropped. The entry is found by host.
            UrlChecker.UrlCheckResult bad = check("http://bad.test/page?q=1");
            assertEquals(9, bad.result);
            assertEquals(95, bad.riskScore);
            assertEquals(2, bad.categories.size());
            assertEquals(66, bad.categories.get(1).id);
            assertEquals(8, check("good.test").result);
            // A host the service does not list comes back as result 5 with one category of
            // confidence 100.
            UrlChecker.UrlCheckResult other = check("other.test");
            assertEquals(5, other.result);
            assertEquals(100, other.categories.get(0).confidence);
        } finally {
            service.stop();
        }
        // The service is gone, but bad.test still answers 9 under another scheme and path because
        // its answer was cached by host.
        assertEquals(9, check("https://bad.test/page").result);
    }

    @Test
    public void listsAndTrustedHostsAnswerWithoutRequest() {
        // No service runs: a request fails
        assertEquals(-1, check("unknown.test").result);
        UrlIgnoreList.add(context, "http://mine.test");
        // A host on the ignore list answers 8, and one on the block list answers 9, without a
        // request.
        assertEquals(8, check("http://mine.test").result);
        UrlBlockList.add(context, "http://evil.test");
        assertEquals(9, check("http://evil.test").result);
        // The trailing slash and the 60000 ms lifetime still cover the bare host checked next.
        UrlChecker.addTemporaryIgnore("temp.test/", 60000L);
        assertEquals(8, check("temp.test").result);
        // This host answers 5 even though no service runs.
        assertEquals(5, check("https://www.mobilesecurity.example/download").result);
    }

    @Test
    public void replyWithBadAuthOrOtherVersionIsIgnored() throws Exception {
        String ts = "2026-01-01T00:00:00Z";
        String nonce = Base64.getEncoder().encodeToString(new byte[32]);
        String digest = digest(ts);
        // Each reply ends the digest string and the auth object itself and adds ver. The first has
        // the right digest but ver 2. The second has ver 1 but a wrong digest.
        String[] replies = { digest + "\"},\"ver\":2", "bad\"},\"ver\":1" };
        for (String reply : replies) {
            // Listens on the loopback address at the port the checker uses, in place of
            // UrlCheckSvc.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18444), 0);
            server.createContext("/", ex -> {
                byte[] body = ("{\"auth\":{\"ts\":\"" + ts + "\",\"nonce\":\"" + nonce + "\",\"digest\":\"" + reply
                        + ",\"urls\":[{\"result\":9,\"a1cat\":0,\"bcri\":90,\"categories\":[]}]}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            try {
                // The host differs with the reply's length, so the first round's answer cannot be
                // reused. A result of -1 means the reply was rejected.
                assertEquals(reply, -1, check("x" + reply.length() + ".test").result);
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void oneCheckerChecksTwoUrlsAtOnce() throws Exception {
        String ts = "2026-01-01T00:00:00Z";
        String auth = "{\"ts\":\"" + ts + "\",\"nonce\":\"" + Base64.getEncoder().encodeToString(new byte[32]) + "\",\"digest\":\""
                + digest(ts) + "\"}";
        CountDownLatch firstAsked = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18444), 0);
        // A thread pool lets the second request be served while the first handler blocks. With no
        // executor set, HttpServer handles exchanges on its single dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The first URL's answer waits until the second URL has been checked
            boolean first = request.toString().contains("first.test");
            if (first) {
                firstAsked.countDown();
                try {
                    secondDone.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // ver is copied from the request so these replies pass the version check.
            byte[] body = ("{\"auth\":" + auth + ",\"ver\":" + request.get("ver") + ",\"urls\":[{\"result\":" + (first ? 9 : 8)
                    + ",\"a1cat\":0,\"bcri\":90,\"categories\":[]}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        UrlChecker checker = new UrlChecker();
        UrlChecker.UrlCheckResult[] firstResult = new UrlChecker.UrlCheckResult[1];
        // The first check runs on its own thread because its answer is held back until the second
        // check has finished.
        Thread thread = new Thread(() -> firstResult[0] = checker.check(context, "first.test", 0));
        try {
            thread.start();
            // Waiting here ensures the first request is really in flight before the second one is
            // sent.
            assertTrue(firstAsked.await(10, TimeUnit.SECONDS));
            assertEquals(8, checker.check(context, "second.test", 0).result);
        } finally {
            // Released in finally so the join cannot hang if an assertion above fails.
            secondDone.countDown();
            thread.join();
            server.stop(0);
        }
        // Each caller got its own result, 9 for first.test and 8 for second.test. The server is
        // stopped, yet both are answered again from the cache.
        assertEquals(9, firstResult[0].result);
        assertEquals(9, check("first.test").result);
        assertEquals(8, check("second.test").result);
    }
}
