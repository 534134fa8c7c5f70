// Stand-in for the relay root server: HTTP on port 80 and HTTPS on 443 of 127.0.0.1, its
// certificate (root.p12, password changeit) chained to src/main/assets/ca.crt.
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RootServer implements AutoCloseable {
    private static final Pattern SSC = Pattern.compile("/ssc/([^/]+)\\.json");
    private static final String ROOTS = "{\"roots\":[\"root.relay.example\",\"rrt2.relay.example\"]}";

    private final HttpServer http;
    private final HttpsServer https;

    public RootServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/root.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", RootServer::answer);
        https.createContext("/", RootServer::answer);
        http.start();
        https.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher ssc = SSC.matcher(path);
        int status = 200;
        String body;
        if (path.equals("/echo_ip")) {
            body = exchange.getRemoteAddress().getAddress().getHostAddress();
        } else if (path.equals("/dns.json") || path.equals("/vip.json")) {
            body = ROOTS;
        } else if (path.equals("/account/app_version.json")) {
            body = "{\"version_code\":1,\"version_name\":\"1.0\"}";
        } else if (path.equals("/routes.json")) {
            body = "{\"routes\":[{\"server\":{\"ip\":\"xrt1.relay.example\"},\"port\":443}]}";
        } else if (ssc.matches()) {
            body = "{\"uuid\":\"" + ssc.group(1) + "\",\"servers\":[]}";
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }
}
