/*
 * Stand-in for the servers that the app reaches and that can't be had here: Google Drive's file
 * download (rates and HDB data) and LTA DataMall (car park availability, traffic images and the
 * camera images that they link to). One HTTPS server on port 443 of this machine serves the
 * files of one folder; the run's hosts file points the app's hosts at it, and its self-signed
 * key store (made by the build) is the run's trust store as well.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** The folder served; a system property, so that every class loader of the run sees one. */
    private static final String FOLDER = "standin.folder";

    /**
     * Serves the given folder, starting the server if it isn't up yet:
     * GET /uc?export=download&id=ID answers the file drive/ID; GET /ltaodataservice/NAME answers
     * the file ltaodataservice/NAME when the request carries an AccountKey header (401 without);
     * any other path answers the file at that path. A missing file answers 404.
     */
    public static synchronized void serve(File folder) throws Exception {
        boolean started = System.getProperty(FOLDER) != null;
        System.setProperty(FOLDER, folder.getAbsolutePath());
        if (started) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(System.getProperty(FOLDER), path);
        int status = 200;
        if (path.equals("/uc")) {
            for (String parameter : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (parameter.startsWith("id=")) {
                    file = new File(System.getProperty(FOLDER), "drive/" + parameter.substring(3));
                }
            }
        } else if (path.startsWith("/ltaodataservice/")
                && exchange.getRequestHeaders().getFirst("AccountKey") == null) {
            status = 401;
        }
        if (status == 200 && !file.isFile()) {
            status = 404;
        }
        byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
