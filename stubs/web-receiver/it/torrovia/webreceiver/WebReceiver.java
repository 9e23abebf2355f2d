package it.torrovia.webreceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web server the app uploads its readings to (the address in the settings' web
 * server field). It listens on 127.0.0.1 at a free port, keeps the body of every POST it gets and
 * answers each with a short text and the status a test sets, 200 unless told otherwise.
 */
public class WebReceiver implements AutoCloseable {

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    public WebReceiver() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                received.add(body);
            }
            byte[] answer = ("status " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address to put in the settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/results";
    }

    /** The status the next answers carry. */
    public void answer(int status) {
        this.status = status;
    }

    /** The bodies POSTed so far, oldest first. */
    public List<String> received() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
