// Stand-in for the update server at https://updates.example, which can't be had here: serves the
// files of a folder under /android/ (latest.json and the package it names) over HTTPS with the
// key in target/update-server.p12 (made by the build, CN and SAN updates.example). The app's URL
// stays as written; the JVM reaches this server through the hosts file (target/hosts) and trusts
// it through target/truststore.p12 (see stubs/run-console).
// Start from the repository root: java -cp <test class path> console.UpdateServer <folder> [port, default 443]
package console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android/", ex -> serve(ex, folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("update server on https://updates.example:" + port + "/android/ serving " + folder);
    }

    private static void serve(HttpExchange ex, File folder) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/android/".length());
        File file = new File(folder, name);
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
