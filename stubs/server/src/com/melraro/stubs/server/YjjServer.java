/*
 * Stand-in for the YJJ sensor server (a plain JVM program, no Android): its websocket /websocket
 * pushes every message given to push() (sensor values and threshold alarms, JSON) to all connected
 * clients, and /last_wendu_value/<puid> and /last_shidu_value/<puid> answer a device's last
 * temperature and humidity from its data file yjj.json.
 */
package com.melraro.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class YjjServer {
    private final JsonObject mData;
    private final List<WebSocket> mClients = new CopyOnWriteArrayList<>();
    private final MockWebServer mServer = new MockWebServer();

    public YjjServer() {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        mData = new JsonParser().parse(new InputStreamReader(
                YjjServer.class.getResourceAsStream("/yjj.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String[] path = request.getPath().split("/");
                if (request.getPath().equals("/websocket")) {
                    return new MockResponse().withWebSocketUpgrade(new Listener());
                } else if (path.length == 3 && mData.has(path[2])
                        && (path[1].equals("last_wendu_value") || path[1].equals("last_shidu_value"))) {
                    boolean wendu = path[1].equals("last_wendu_value");
                    JsonObject value = new JsonObject();
                    value.addProperty("puid", path[2]);
                    value.addProperty("key", path[2] + (wendu ? "-A1" : "-A2"));
                    value.add("value", mData.getAsJsonObject(path[2]).get(wendu ? "wendu" : "shidu"));
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mClients.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            mClients.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            mClients.remove(webSocket);
        }
    }

    /** Starts listening on the loopback port (0: any free one); returns the port. */
    public int start(int port) throws IOException {
        mServer.start(InetAddress.getLoopbackAddress(), port);
        return getPort();
    }

    public int getPort() {
        return mServer.getPort();
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    /** How many websocket clients are connected. */
    public int clients() {
        return mClients.size();
    }

    /** Closes every websocket client normally (code 1000), as a restart of the server does. */
    public void closeClients() {
        for (WebSocket client : mClients) {
            mClients.remove(client);
            client.close(1000, "restart");
        }
    }

    /** Sends a message to every websocket client. */
    public void push(String message) {
        for (WebSocket client : mClients) {
            client.send(message);
        }
    }
}
