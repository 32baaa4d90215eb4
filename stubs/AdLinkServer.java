/*
 * Stand-in for the ad-link server that the splash asks once (stubs/): a small HTTP server on this
 * machine. It answers "<id>~<text>", where id is the one after the lastad the request sent.
 * main starts it on the port of the app descriptor's GAME-NAME URL, then runs the class named in
 * its first argument with the remaining arguments (the emulator).
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AdLinkServer {

    public static final int PORT = 8765;

    public static HttpServer start(int port) throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            int next = 1;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("lastad=")) {
                    try {
                        next = Integer.parseInt(pair.substring(7)) + 1;
                    } catch (NumberFormatException e) {
                        next = 1;
                    }
                }
            }
            byte[] body = (next + "~Ad " + next).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        try {
            start(PORT);
        } catch (java.net.BindException e) {
            System.out.println("ad-link stand-in already running on port " + PORT);
        }
        if (args.length > 0) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
        }
    }
}
