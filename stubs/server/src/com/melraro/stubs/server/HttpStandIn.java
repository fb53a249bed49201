/*
 * The base of the stand-in HTTP servers (plain JVM, no Android): the JDK's HTTP server on a
 * loopback port, with the paths each stand-in serves.
 */
package com.melraro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class HttpStandIn {
    private HttpServer mServer;

    /** Adds the paths this server serves. */
    protected abstract void serve(HttpServer server);

    /** Starts listening on the loopback port (0: any free one); returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve(mServer);
        mServer.start();
        return getPort();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
