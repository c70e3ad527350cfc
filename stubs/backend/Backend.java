package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had here: an HTTPS server on 127.0.0.1:443 whose
 * GET /api/auth/me answers 200 for a bearer token it was given and 401 for any other. Its key and
 * certificate come from javax.net.ssl.keyStore (target/backend.p12, made by keytool in the build);
 * the tests' hosts file points app.backend.example at it.
 */
public class Backend {

    public static HttpsServer start(String... tokens) throws Exception {
        final Set<String> known = new HashSet<>(Arrays.asList(tokens));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/auth/me", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                boolean ok = "GET".equals(ex.getRequestMethod()) && auth != null
                        && auth.startsWith("Bearer ") && known.contains(auth.substring(7));
                byte[] body = (ok ? "{\"ok\":true}" : "{\"error\":\"unauthorized\"}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(ok ? 200 : 401, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        return server;
    }
}
