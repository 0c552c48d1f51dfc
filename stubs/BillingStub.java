import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the billing service (outside code, not part of the game): a small HTTP server on
 * this machine that answers every purchase "unpaid". Only a test's own call to payNext() makes it
 * answer "paid", once. Start it for the game with: java stubs/BillingStub.java [port] (8088).
 */
public class BillingStub {

    private static volatile boolean payNext;
    private static volatile int purchases;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/purchase", exchange -> {
            purchases++;
            byte[] answer = (payNext ? "paid" : "unpaid").getBytes("US-ASCII");
            payNext = false;
            System.out.println("purchase " + purchases + " answered " + new String(answer, "US-ASCII"));
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** For tests: the next purchase is answered "paid". */
    public static void payNext() {
        payNext = true;
    }

    /** The purchases asked for so far. */
    public static int purchases() {
        return purchases;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("billing stand-in answering unpaid on http://localhost:" + port + "/purchase");
    }
}
