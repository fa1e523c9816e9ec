/*
 * Stand-in for the newspaper portal, which can't be had here: a plain HTTP server on 127.0.0.1
 * that serves a folder the way the app expects the portal to. Every 200 carries an ETag (a hash
 * of the body) and a matching If-None-Match gets 304; "Range: bytes=N-" gets 206 with the rest
 * of the file; a missing file gets 404; /offline.zip is zipped from the folder's offline/
 * directory, its entries under "offline/".
 *
 * Run: java portal.PortalServer PORT FOLDER   (the README has the Maven command)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PortalServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Portal stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving root on 127.0.0.1; port 0 picks a free port. */
    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root.getCanonicalFile());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        byte[] body;
        if (path.equals("/offline.zip")) {
            body = zip(new File(root, "offline"));
        } else {
            File file = new File(root, path.endsWith("/") ? path + "index.html" : path).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            body = Files.readAllBytes(file.toPath());
            if (path.endsWith(".png")) exchange.getResponseHeaders().set("Content-Type", "image/png");
            else if (path.endsWith(".json")) exchange.getResponseHeaders().set("Content-Type", "application/json");
            else if (path.endsWith(".css")) exchange.getResponseHeaders().set("Content-Type", "text/css");
            else if (path.endsWith(".js")) exchange.getResponseHeaders().set("Content-Type", "application/javascript");
            else exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        String eTag = eTag(body);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.getResponseHeaders().set("ETag", eTag);
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.getResponseHeaders().set("ETag", eTag);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < body.length) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                send(exchange, 206, Arrays.copyOfRange(body, from, body.length));
                return;
            }
        }
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The same folder always gives the same bytes, so the ETag changes only with the content. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "offline/");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String eTag(byte[] body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(body);
            StringBuilder hex = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i]));
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
