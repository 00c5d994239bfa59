package com.velsalin.mobileutilities;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Tests WebIntegrator against a loopback server that stands in for the gateway, reached through the JVM proxy settings.
public class WebIntegratorTest {

    private HttpServer server;
    /**
     * These are volatile because the handler reads and writes them on the server's thread while
     * the test thread sets and checks them.
     */
    private volatile String lastRequest;
    private volatile int status = 200;
    private volatile String answer;

    @Before
    public void startGateway() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestURI().toString();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopGateway() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void confirmSubscriptionAsksPayment1AndReturnsTheCode() {
        answer = "<string>100</string>";
        assertEquals("100", new WebIntegrator().confirmSubscription("12 34&5", 25.7));
        // The card number is form-encoded (space to +, & to %26), and the amount 25.7 goes out as
        // 25.
        assertEquals("http://www.subscriber-gateway.example/payment1.aspx?SCN=12+34%265&VAL=25", lastRequest);
    }

    @Test
    public void doSubscriptionAsksPayment2AndReturnsTheCode() {
        answer = "<string>103</string>";
        assertEquals("103", new WebIntegrator().doSubscription("1234567890", "TR-1", 150));
        assertEquals("http://www.subscriber-gateway.example/payment2.aspx?SCN=1234567890&TR=TR-1&VAL=150", lastRequest);
    }

    @Test
    public void noUsableAnswerGives108() {
        // All three failures must give 108: an error status with a valid body, a 200 reply without
        // a string element, and no server listening at all.
        status = 500;
        answer = "<string>100</string>";
        assertBothGive108();
        status = 200;
        answer = "not xml";
        assertBothGive108();
        server.stop(0);
        assertBothGive108();
    }

    private static void assertBothGive108() {
        WebIntegrator integrator = new WebIntegrator();
        assertEquals("108", integrator.confirmSubscription("1234567890", 150));
        assertEquals("108", integrator.doSubscription("1234567890", "TR-1", 150));
    }
}
