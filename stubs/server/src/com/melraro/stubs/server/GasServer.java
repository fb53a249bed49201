/*
 * Stand-in for the sensing (gas) REST server (a plain JVM program, no Android). From its data file
 * gas.json it answers which gas sensors (MAC) a device (PUID) has, a sensor's latest reading, and
 * its readings since a time. The data file's readings are stamped 10 s apart, the last one when
 * the server starts; a reading added later is stamped when it is added.
 */
package com.melraro.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GasServer extends HttpStandIn {
    private final JsonObject mDevices;
    /** MAC to its readings, oldest first: {time, content}. */
    private final Map<String, List<JsonObject>> mReadings = new HashMap<>();
    public GasServer() {
        JsonObject data = new JsonParser().parse(new InputStreamReader(
                GasServer.class.getResourceAsStream("/gas.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        mDevices = data.getAsJsonObject("devices");
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> sensor : data.getAsJsonObject("readings").entrySet()) {
            JsonArray readings = sensor.getValue().getAsJsonArray();
            for (int i = 0; i < readings.size(); i++) {
                add(sensor.getKey(), readings.get(i).toString(), now - (readings.size() - 1 - i) * 10000L);
            }
        }
    }

    @Override
    protected void serve(HttpServer server) {
        server.createContext("/api/v1/", this::answer);
    }

    /** A new reading of a sensor, stamped now: its content is the JSON array text. */
    public void add(String mac, String content) {
        add(mac, content, System.currentTimeMillis());
    }

    private synchronized void add(String mac, String content, long time) {
        JsonObject reading = new JsonObject();
        reading.addProperty("time", format().format(new Date(time)));
        reading.addProperty("content", content);
        mReadings.computeIfAbsent(mac, k -> new ArrayList<>()).add(reading);
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq < 0 ? pair.length() : eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JsonArray rows = new JsonArray();
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            List<JsonObject> readings = mReadings.getOrDefault(query.get("mac"), new ArrayList<>());
            if (path.equals("/api/v1/sensor/device/rel")) {
                JsonArray macs = mDevices.has(query.get("puid")) ? mDevices.getAsJsonArray(query.get("puid")) : new JsonArray();
                for (JsonElement mac : macs) {
                    JsonObject row = new JsonObject();
                    row.add("mac", mac);
                    rows.add(row);
                }
            } else if (path.equals("/api/v1/sensing/record/latest")) {
                // The latest reading comes as the JSON text of {time, content}.
                if (!readings.isEmpty()) {
                    rows.add(readings.get(readings.size() - 1).toString());
                }
            } else if (path.equals("/api/v1/sensing/record")) {
                try {
                    Date begin = format().parse(query.get("begintime"));
                    int max = Integer.parseInt(query.get("rows"));
                    for (JsonObject reading : readings) {
                        if (rows.size() < max && !format().parse(reading.get("time").getAsString()).before(begin)) {
                            rows.add(reading);
                        }
                    }
                } catch (ParseException | RuntimeException e) {
                    reply(exchange, 400, "{\"error\":\"" + e + "\"}");
                    return;
                }
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", rows.size());
        answer.add("rows", rows);
        reply(exchange, 200, new Gson().toJson(answer));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
