// Stand-in for the web-calendar server that SrvcWebCal publishes to, which can't be had here: a
// plain HTTP server on this machine's loopback address. POST /<subDir>/<kind> stores the body as
// that calendar's page; the first upload's Authorization claims the subDir and another one is
// refused (403), none at all gets 401. GET /<subDir>/<kind> returns what is stored. Every accepted
// upload is kept in uploads so a test can read it. The app finds it through the "webcal_server"
// preference, e.g. "http://localhost:" + getPort() + "/".
package webcalserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebCalServer {

    /** One accepted upload. */
    public static class Upload {
        public final String path;
        public final String contentType;
        public final String orderNo;
        public final byte[] body;

        Upload(String path, String contentType, String orderNo, byte[] body) {
            this.path = path;
            this.contentType = contentType;
            this.orderNo = orderNo;
            this.body = body;
        }
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, byte[]> pages = new HashMap<>();
    private final HttpServer server;

    /** Starts serving on port, 0 for any free one. */
    public WebCalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String subDir = path.split("/").length > 1 ? path.split("/")[1] : "";
            byte[] reply = new byte[0];
            int status;
            synchronized (this) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    owners.putIfAbsent(subDir, auth);
                    if (auth == null) {
                        status = 401;
                    } else if (!auth.equals(owners.get(subDir))) {
                        status = 403;
                    } else {
                        byte[] body = exchange.getRequestBody().readAllBytes();
                        pages.put(path, body);
                        uploads.add(new Upload(path, exchange.getRequestHeaders().getFirst("Content-Type"),
                                exchange.getRequestHeaders().getFirst("X-Order-No"), body));
                        status = 200;
                    }
                } else if (pages.containsKey(path)) {
                    reply = pages.get(path);
                    status = 200;
                } else {
                    status = 404;
                }
            }
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
