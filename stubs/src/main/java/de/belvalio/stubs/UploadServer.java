// Stand-in for the web upload server HttpUploader talks to. The app reaches it as its HTTP proxy
// (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>), so the URL in the code stays as it is.
// GET answers "PUT <the same URL>"; POST takes the multipart body, saves its "photo" part into the
// folder as photo-<n>.jpg and answers "OK" (400 and a reason when the part is missing or no JPEG).
// Usage: java -cp <stubs jar> de.belvalio.stubs.UploadServer <port> <folder>
package de.belvalio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UploadServer {

    private UploadServer() {
    }

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[1]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        System.out.println("Upload server on port " + args[0] + ", saving to " + folder);
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        int status = 200;
        String answer;
        if (exchange.getRequestMethod().equals("GET")) {
            String uri = exchange.getRequestURI().toString();
            answer = "PUT " + (exchange.getRequestURI().isAbsolute() ? uri
                    : "http://" + exchange.getRequestHeaders().getFirst("Host") + uri);
        } else if (exchange.getRequestMethod().equals("POST")) {
            byte[] photo = photo(readAll(exchange.getRequestBody()),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            if (photo == null) {
                status = 400;
                answer = "NO PHOTO";
            } else if (photo.length < 2 || (photo[0] & 0xFF) != 0xFF || (photo[1] & 0xFF) != 0xD8) {
                status = 400;
                answer = "NOT JPEG";
            } else {
                save(folder, photo);
                answer = "OK";
            }
        } else {
            status = 405;
            answer = "METHOD NOT ALLOWED";
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The content of the multipart/form-data part named "photo", or null. */
    static byte[] photo(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String delimiter = "\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so string indexes are byte indexes.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int end = text.indexOf(delimiter, start + delimiter.length());
            int head = text.indexOf("\r\n\r\n", start + delimiter.length());
            if (end < 0 || head < 0 || head > end) {
                return null;
            }
            if (text.substring(start, head).contains("name=\"photo\"")) {
                return Arrays.copyOfRange(body, head + 4 - 2, end - 2);
            }
            start = end;
        }
        return null;
    }

    private static synchronized void save(File folder, byte[] photo) throws IOException {
        int n = 1;
        while (new File(folder, "photo-" + n + ".jpg").exists()) {
            n++;
        }
        Files.write(new File(folder, "photo-" + n + ".jpg").toPath(), photo);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
