/*
 * Tests the uploader inside the emulated phone against a local HTTP server. The system proxy
 * properties send all of the MIDlet's HTTP requests to that server. The server answers each
 * request path from the answers map and stores each POST body in posted. A message listener
 * collects the browser requests the MIDlet makes. web() sets the proxy properties before the phone
 * starts. Each test then fills answers and calls upload().
 */
package de.belvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import de.belvalio.testkit.Phone;

/**
 * HttpUploader's answers: each line of the GET's answer is a request, tried in order until one
 * succeeds: GET (asks again), REDIRECT (opens the browser), PUT (posts the photo, success when the
 * answer is OK). A local server plays the web as the proxy.
 */
public class HttpUploaderTest {

    static final String START = "/facebook/belvalio_upload.php";
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    static Phone phone;
    /**
     * These collections are synchronized because the server's handler thread writes them while the
     * test thread reads them.
     */
    static final Map<String, String> answers = Collections.synchronizedMap(new HashMap<String, String>());
    static final Map<String, byte[]> posted = Collections.synchronizedMap(new HashMap<String, byte[]>());
    static final List<String> browser = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void web() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The whole request body is drained before answering, so a POST body is complete when
            // it is stored.
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
            if (exchange.getRequestMethod().equals("POST")) {
                posted.put(path, body.toByteArray());
            }
            byte[] answer = answers.get(path).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        // These must be set before Flow.start() so the MIDlet's connections go through this
        // server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // MicroEmulator without a window reports the MIDlet's platform requests as messages.
        Message.addListener((level, title, text, throwable) -> browser.add(text));
        phone = Flow.start();
    }

    /**
     * Clearing the records first means the assertions see only this call's posts and browser
     * requests.
     */
    static boolean upload() throws Exception {
        posted.clear();
        browser.clear();
        return ((Boolean) Phone.call(phone.type("de.belvalio.HttpUploader"), "upload", (Object) PHOTO)).booleanValue();
    }

    @Test
    public void answersTriedInOrderUntilOk() throws Exception {
        // Trace: the REDIRECT adds one browser message, and the GET fetches /next. Its first PUT
        // gets "FULL", so the next PUT is tried and gets "OK\n". CRLF and LF line ends are both
        // used.
        answers.put(START, "REDIRECT http://login.example/fan\r\nGET http://uploads.example/next\r\n");
        answers.put("/next", "PUT http://uploads.example/full\nPUT http://uploads.example/photo?id=7");
        answers.put("/full", "FULL");
        answers.put("/photo", "OK\n");
        assertTrue(upload());
        assertEquals(1, browser.size());
        assertTrue(browser.get(0), browser.get(0).endsWith(" http://login.example/fan"));
        assertTrue(posted.containsKey("/full"));
        String body = new String(posted.get("/photo"), StandardCharsets.ISO_8859_1);
        assertTrue(body, body.contains("name=\"photo\""));
        // The first blank line ends the first part's headers, so PHOTO is expected to start four
        // bytes after it.
        int at = body.indexOf("\r\n\r\n") + 4;
        assertArrayEquals(PHOTO, body.substring(at, at + PHOTO.length).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void noOkFails() throws Exception {
        answers.put(START, "PUT http://uploads.example/full\nHELLO");
        // An answer that merely contains OK does not count as success, and the unknown HELLO line
        // leads nowhere, so upload() returns false.
        answers.put("/full", "ERROR OK");
        assertFalse(upload());
        assertTrue(posted.containsKey("/full"));
    }
}
