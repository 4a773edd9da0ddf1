/*
 * Stand-in for the HTTPS servers of portal.example and app.example: the JDK's HttpsServer on
 * 127.0.0.1:443 (the two names reach it through -Djdk.net.hosts.file=stubs/hosts). It serves the
 * files under site/<host>/, a path without a file falling back to path + ".html", with a content
 * type by extension, 404 when no file is there, and any method. The certificate is made by the
 * JDK's keytool at start and trusted by this JVM only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Server {
    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8",
            "css", "text/css", "js", "text/javascript", "png", "image/png", "woff2", "font/woff2",
            "json", "application/json");
    /** The folder with one subfolder per host name. */
    public static volatile Path site = Path.of("stubs/site");
    public static HttpsServer http;

    private Server() {
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        Path dir = Files.createTempDirectory("server");
        Path store = dir.resolve("server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=portal.example",
                "-ext", "SAN=dns:portal.example,dns:app.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", Server::serve);
        http.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        Path file = site.resolve(host).resolve("." + exchange.getRequestURI().getPath()).normalize();
        if (!Files.isRegularFile(file)) file = Path.of(file + ".html");
        try (exchange; OutputStream out = exchange.getResponseBody()) {
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type",
                    TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, out);
        }
    }
}
