// Stand-in for the subscriber payment gateway, which can't be had here: callers keep the gateway's host name and
// reach this server through the JVM proxy settings (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT).
// Start: java stubs/SubscriberGateway.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers /payment1.aspx and /payment2.aspx with a string-wrapped code: 101 for a non-numeric SCN,
 * 102 for a VAL that is not a positive whole number, 103 on payment2 for an empty or already paid
 * TR, else 100.
 */
public class SubscriberGateway {

    // References paid since start; the server's default executor runs one request at a time.
    private static final Set<String> paidReferences = new HashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/payment1.aspx", exchange -> answer(exchange, false));
        server.createContext("/payment2.aspx", exchange -> answer(exchange, true));
        server.start();
        System.out.println("Subscriber gateway stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, boolean payment) throws IOException {
        String code = code(parameters(exchange.getRequestURI().getRawQuery()), payment);
        System.out.println(exchange.getRequestURI() + " -> " + code);
        byte[] body = ("<string>" + code + "</string>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String code(Map<String, String> params, boolean payment) {
        if (!params.getOrDefault("SCN", "").matches("[0-9]+"))
            return "101";
        if (!params.getOrDefault("VAL", "").matches("0*[1-9][0-9]*"))
            return "102";
        if (payment) {
            String reference = params.getOrDefault("TR", "");
            if (reference.isEmpty() || !paidReferences.add(reference))
                return "103";
        }
        return "100";
    }

    // Splits the raw query, so that an encoded '&' stays inside its value, then decodes each value.
    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
