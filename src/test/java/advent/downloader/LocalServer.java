/*
 * A JUnit rule: before starts an HTTP server for each test, after stops it, and url builds links
 * with the port the server was given.
 */
package advent.downloader;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Serves 100000 bytes for any path on 127.0.0.1, and 404 for paths under /missing.
 */
public class LocalServer extends ExternalResource {

    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port; url reads the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            // A fixed length of 100000 gives DownloadTask a total for its percentages, and -1
            // sends the 404 with no body.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 100000);
            if (!missing)
                exchange.getResponseBody().write(new byte[100000]);
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
