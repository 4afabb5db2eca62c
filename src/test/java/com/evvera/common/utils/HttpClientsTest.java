/*
 * Runs the HTTP client from HttpClients against one-shot loopback servers that send raw response
 * text, so the status lines the client must parse can be written byte for byte. The tests expect
 * an ICY status line with headers to parse as status 200 and a normal HTTP 404 to pass through
 * unchanged. A bare ICY line or an unknown protocol word must make the request fail.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.lib.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.junit.jupiter.api.Test;

class HttpClientsTest {

    /**
     * Answers one request on loopback with the given raw response.
     */
    static String serveOnce(String response) throws Exception {
        // Binding before the thread starts lets the client connect at once; with a backlog of one,
        // the connection waits in the queue until accept runs.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Closing both sockets after writing ends the body, which the ICY case needs since it
            // has no Content-Length and is read to end of stream.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                // Request headers are read and dropped up to the blank line that ends them, so the
                // response is sent only after the whole request has arrived.
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if no client ever connects.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    @Test
    void icyAndPlainResponses() throws Exception {
        DefaultHttpClient client = HttpClients.createHttpClient(null);
        HttpResponse icy = client.execute(new HttpGet(serveOnce("ICY 200 OK\r\nicy-name: Test Radio\r\nicy-metaint: 8192\r\n"
                + "Content-Type: audio/mpeg\r\n\r\nAUDIO")));
        assertEquals(200, icy.getStatusLine().getStatusCode());
        // Per this assertion, the protocol word of the ICY line comes back as the reason phrase.
        assertEquals("ICY", icy.getStatusLine().getReasonPhrase());
        assertEquals("Test Radio", icy.getFirstHeader("icy-name").getValue());
        assertEquals("AUDIO", EntityUtils.toString(icy.getEntity()));

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 5000);
        HttpResponse plain = HttpClients.createHttpClient(params).execute(new HttpGet(serveOnce(
                "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 4\r\n\r\nnone")));
        assertEquals(404, plain.getStatusLine().getStatusCode());
        assertEquals("Not Found", plain.getStatusLine().getReasonPhrase());
        assertEquals("none", EntityUtils.toString(plain.getEntity()));
    }

    @Test
    void bareIcyIsRejected() throws Exception {
        DefaultHttpClient client = HttpClients.createHttpClient(null);
        assertThrows(Exception.class, () -> client.execute(new HttpGet(serveOnce("ICY\r\n\r\n"))));
        assertThrows(Exception.class, () -> client.execute(new HttpGet(serveOnce("SOMETHING 200 OK\r\n\r\n"))));
    }
}
