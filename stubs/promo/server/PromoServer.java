// Stand-in for the promo server that MainActivity's xmlUrl names (http://promo.example/tools1.xml), which
// can't be had here: it serves the files of a folder over HTTP on this machine. The JVM hosts file beside
// it (stubs/promo/hosts, set in surefire's argLine) points promo.example at this machine.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PromoServer {

    private final HttpServer server;

    /** Serves stubs/promo (the feed tools1.xml and the apps' images) where xmlUrl looks: port 80. */
    public PromoServer() throws IOException {
        this(new File("stubs/promo"), 80);
    }

    public PromoServer(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type",
                            file.getName().endsWith(".png") ? "image/png" : "text/xml; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
