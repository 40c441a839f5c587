/*
 * Stand-in for the online book store, which can't be had here: a small HTTP server on loopback
 * that serves a folder of store files by their path under /iphone/store/ (store.xml, covers,
 * <id>.zip) and answers 404 for what the folder lacks. A book's zip may stand in the folder as the
 * plain folder <id>, which is zipped when asked for. The app's URLs stay as written: the JVM that
 * runs the app reaches this server through http.proxyHost / http.proxyPort.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {

    /** Serves folder on a free loopback port; the caller stops the returned server. */
    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().replaceFirst("^/iphone/store/", ""));
            File book = new File(folder, file.getName().replaceFirst("\\.zip$", ""));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath())
                    : file.getName().endsWith(".zip") && book.isDirectory() ? zip(book) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The folder's files as the zip entries <folder name>/<file name>. */
    static byte[] zip(File book) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File page : book.listFiles()) {
                zip.putNextEntry(new ZipEntry(book.getName() + "/" + page.getName()));
                zip.write(Files.readAllBytes(page.toPath()));
            }
        }
        return bytes.toByteArray();
    }
}
