/*
 * Runs the hello action against a local HttpServer whose reply body each test sets, then checks
 * the subscription fields that hello returns as JSON. The registry.url system property sends the
 * plugin's request to this server. AES.setup is static, so it is replaced with a new Setup before
 * each test so that no earlier test's values remain. The hello(firstDate, chart, purchase, iap)
 * helper builds a well-formed reply with a matching checksum. The plain string form lets a test
 * send a wrong checksum or a page that is not a reply at all.
 */
package com.example.hellojni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** hello against a registration server in the test; none of its answers leaves a subscription running. */
@RunWith(RobolectricTestRunner.class)
public class HelloTest {
    static final int DAY = 24 * 60 * 60;
    /**
     * Read once per test, so the server time in the reply and the dates the test expects come from
     * the same second.
     */
    final int now = (int) (System.currentTimeMillis() / 1000);
    CordovaHost host = new CordovaHost();
    HttpServer server;
    String page;
    String path;

    @Before
    public void startServer() throws Exception {
        AES.setup = new Setup();
        // Port 0 lets the system choose a free port, which is read back when registry.url is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().toString();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // page.length() is only the byte count written below while the page is all ASCII, one
            // byte per character.
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes("US-ASCII"));
            exchange.close();
        });
        server.start();
        // Set after start so the real port is known; the first test's path assertion shows that
        // the plugin appends the app version, ".php" and the query to this URL.
        System.setProperty("registry.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ngRegDev");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    JSONObject hello(String page) throws Exception {
        this.page = page;
        // The device fields are separated by "~"; the first test's expected path shows which query
        // parameter each one goes into.
        return new JSONObject(host.execute("hello", "[\"dev-1~Pixel 8~14~5~a@b.example~m~1.2\"]").getStrMessage());
    }

    JSONObject hello(int firstDate, int chart, int purchase, int iap) throws Exception {
        // Matches the checksum the plugin accepts: serverTime - firstDate + cycle + chart + 1,
        // with cycle fixed at 3. For example, firstDate 40 days back and chart 5 give 3456000 + 3
        // + 5 + 1 = 3456009.
        int checksum = now - firstDate + 3 + chart + 1;
        // Reply fields in order: firstDate, cycle, chart version, purchase date, server time,
        // in-app date, checksum, then the quoted client message.
        return hello(firstDate + " 3 " + chart + " " + purchase + " " + now + " " + iap + " " + checksum + " \"over\"");
    }

    @Test
    public void helloWorksOutAnExpiredTrialAndVersionRepliesTheAppVersionSent() throws Exception {
        JSONObject setup = hello(now - 40 * DAY, 5, 0, 0);
        // URL form encoding turns the model's space into "+" and the email's "@" into "%40".
        assertEquals("/ngRegDev1.2.php?UUID=dev-1&Model=Pixel+8&Id=1.2&iOS=14&Email=a%40b.example&Meta=m.0", path);
        assertEquals(now - 40 * DAY, setup.getLong("purchaseDate"));
        // With no purchase, expiration is firstDate plus 30 days (now-40 gives now-10) and the pay
        // button date is firstDate plus 23 days (now-17).
        assertEquals(now - 10 * DAY, setup.getLong("expirationDate"));
        assertEquals(now - 17 * DAY, setup.getLong("payButtonDate"));
        assertTrue(setup.getBoolean("hasExpired"));
        assertFalse(setup.getBoolean("noAds") || setup.getBoolean("payButtonHidden"));
        assertEquals(1, setup.getInt("serverCheck"));
        assertEquals("over", setup.getString("clientMessage"));
        // version gives the app version from the last device field, followed by a second number.
        assertEquals("1.2 0", host.execute("version", "[\"\"]").getStrMessage());
        // serverCheck depends on the chart version in the reply: 5 gave 1, while 6 gives 3.
        assertEquals(3, hello(now - 40 * DAY, 6, 0, 0).getInt("serverCheck"));
    }

    @Test
    public void theSubscriptionRunsAYearAfterAnEarlierInAppPurchaseDateAnd30DaysFromAPurchase() throws Exception {
        // firstDate 400 days back plus 365 days gives now-35 as the expiration, even though the
        // in-app date is now.
        assertEquals(now - 35 * DAY, hello(now - 400 * DAY, 5, 0, now).getLong("expirationDate"));
        // A purchase 31 days back plus 30 days gives now-1, which takes precedence over the
        // year-based date.
        assertEquals(now - DAY, hello(now - 400 * DAY, 5, now - 31 * DAY, 0).getLong("expirationDate"));
    }

    @Test
    public void aWrongChecksumFirstDate0OrAnotherPageSetNoSubscription() throws Exception {
        // Checksum 12345 does not match, so serverFirst stays 0.
        assertEquals(0, hello(now - 40 * DAY + " 3 5 0 " + now + " 0 12345 \"over\"").getLong("serverFirst"));
        // firstDate 0 with a matching checksum (now - 0 + 3 + 5 + 1 = now + 9) sets no
        // subscription, yet the client message is still passed on and serverCheck is 5.
        JSONObject setup = hello("0 3 5 0 " + now + " 0 " + (now + 9) + " \"Please update\"");
        assertEquals(5, setup.getInt("serverCheck"));
        assertEquals("Please update", setup.getString("clientMessage"));
        assertEquals(0, setup.getLong("expirationDate"));
        // A page not in the reply format gives serverCheck 6 and an expired state.
        setup = hello("<p>Service unavailable</p>");
        assertEquals(6, setup.getInt("serverCheck"));
        assertTrue(setup.getBoolean("hasExpired"));
    }
}
