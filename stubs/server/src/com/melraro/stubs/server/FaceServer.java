/*
 * Stand-in for the face recognition server (a plain JVM program, no Android). From its data file
 * faces.properties (image id = label name) it answers /controller/get_image?image_id=ID&info=1
 * with the face's image path and label, {"datas":{"image_path":"faces\\ID.jpg","labelinfo":
 * {"label_name":".."}}}, and serves that image, a small plain JPEG, under /controller/faces/.
 * It keeps the paths it was asked for.
 */
package com.melraro.stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class FaceServer extends HttpStandIn {
    public static final int FACE_WIDTH = 40;
    private final Properties mFaces = new Properties();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    public FaceServer() throws IOException {
        mFaces.load(new InputStreamReader(FaceServer.class.getResourceAsStream("/faces.properties"), StandardCharsets.UTF_8));
    }

    @Override
    protected void serve(HttpServer server) {
        server.createContext("/controller/", this::answer);
    }

    /** The paths asked for so far, oldest first. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        boolean imageInfo = path.equals("/controller/get_image");
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        // the image id: the query's image_id, or the image's file name
        String id = imageInfo ? query.replaceAll("(^|.*&)image_id=([^&]*).*", "$2")
                : path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.jpg$", "");
        String label = mFaces.getProperty(id);
        if (label == null) {
            reply(exchange, 404, "application/json", "{\"error\":\"no such face\"}".getBytes(StandardCharsets.UTF_8));
        } else if (imageInfo) {
            JsonObject info = new JsonObject();
            info.addProperty("label_name", label);
            JsonObject datas = new JsonObject();
            datas.addProperty("image_path", "faces\\" + id + ".jpg");
            datas.add("labelinfo", info);
            JsonObject answer = new JsonObject();
            answer.add("datas", datas);
            reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "image/jpeg", SnapshotService.jpeg(FACE_WIDTH, 40, 0xF9A825));
        }
    }
}
