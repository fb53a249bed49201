/*
 * Stand-in for the video platform, a server that commands other machines (a plain JVM program, no
 * Android). It listens on a loopback port, speaks the frames of the SDK replacement's MC
 * (int transId, byte type, UTF dstName, int length, UTF-8 XML body), checks logins against its
 * data file (platform.xml), answers the requests by their OptID from that data, keeps the state
 * that commands change, logs every PTZ and SMS command, one line each, and pushes events (frames
 * with transId 0) to the logged-in clients.
 */
package com.melraro.stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlatformServer {
    public static final int OK = 0;
    public static final int ERR_UNKNOWN_USER = 10001;
    public static final int ERR_WRONG_PASSWORD = 10002;
    public static final int ERR_OFFLINE = 10003;
    public static final int ERR_NO_RESOURCE = 10004;
    public static final int ERR_NOT_SUPPORTED = 10005;
    public static final int ERR_EMPTY_ID = 10006;

    /** A request as the handlers see it: its OptID, its resource, its Param (or PUGroup) element. */
    public static class Request {
        public final String optId;
        public final String puid;
        public final String type;
        public final int idx;
        public final Element param;
        public final Client client;

        Request(String optId, String puid, String type, int idx, Element param, Client client) {
            this.optId = optId;
            this.puid = puid;
            this.type = type;
            this.idx = idx;
            this.param = param;
            this.client = client;
        }

        public String param(String name) {
            return param == null ? "" : param.getAttribute(name);
        }

        public int intParam(String name, int dflt) {
            String v = param(name);
            return v.isEmpty() ? dflt : Integer.parseInt(v);
        }
    }

    /** An answer: its Error code and the XML of the elements inside the answer's Res (or C). */
    public static class Answer {
        public final int error;
        public final String payload;
        public final Map<String, String> attrs = new LinkedHashMap<>();

        public Answer(int error, String payload) {
            this.error = error;
            this.payload = payload;
        }

        public static Answer ok(String payload) {
            return new Answer(OK, payload);
        }

        public static Answer error(int code) {
            return new Answer(code, "");
        }

        /** An attribute of the answer's Res (or C) element itself. */
        public Answer attr(String name, Object value) {
            attrs.put(name, String.valueOf(value));
            return this;
        }
    }

    public interface Handler {
        Answer handle(Request request) throws Exception;
    }

    /** A logged-in client connection. */
    public class Client {
        final Socket socket;
        final DataOutputStream out;
        String user;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(int transId, byte type, String body) throws IOException {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            out.writeInt(transId);
            out.writeByte(type);
            out.writeUTF("");
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    final Document mData;
    final String mEPID;
    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final List<Client> mClients = new CopyOnWriteArrayList<>();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> mPresets = new ConcurrentHashMap<>();
    private ServerSocket mServerSocket;

    public PlatformServer() throws Exception {
        this(PlatformServer.class.getResourceAsStream("/platform.xml"));
    }

    public PlatformServer(InputStream data) throws Exception {
        mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
        mEPID = mData.getDocumentElement().getAttribute("EPID");
        registerCore();
    }

    public void register(String optId, Handler handler) {
        mHandlers.put(optId, handler);
    }

    /** Starts listening on the loopback port (0: any free one); returns the port. */
    public int start(int port) throws IOException {
        mServerSocket = listen(port, "platform", this::serve);
        return mServerSocket.getLocalPort();
    }

    /** A loopback server socket whose connections are each served on a thread of their own. */
    static ServerSocket listen(int port, String name, Consumer<Socket> serve) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve.accept(socket), name + "-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name + "-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mServerSocket.close();
        for (Client c : mClients) {
            c.socket.close();
        }
        mClients.clear();
    }

    /** Every PTZ and SMS command and stream request received so far, one line each. */
    public List<String> log() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    public void log(String line) {
        mLog.add(line);
        System.out.println("platform: " + line);
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            socket.setTcpNoDelay(true);
            client = new Client(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int transId = in.readInt();
                byte type = in.readByte();
                in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                client.send(transId, type, answer(client, new String(data, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            mClients.remove(client);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The answer to one request body. */
    String answer(Client client, String body) {
        Element m;
        try {
            m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return "<M Type=\"ComRsp\"><C Error=\"-1\"/></M>";
        }
        boolean custom = "CustomReq".equals(m.getAttribute("Type"));
        Element c = first(m, "C");
        Element res = custom ? c : first(c, "Res");
        String optId = res.getAttribute("OptID");
        Element param = first(res, custom ? "PUGroup" : "Param");
        String idx = res.getAttribute("Idx");
        Request request = new Request(optId, res.getAttribute("ObjID"), res.getAttribute("Type"),
                idx.isEmpty() ? 0 : Integer.parseInt(idx), param, client);
        Answer answer;
        Handler handler = mHandlers.get(optId);
        if (handler == null) {
            answer = Answer.error(ERR_NOT_SUPPORTED);
        } else if (client.user == null && !"C_Login".equals(optId)) {
            answer = Answer.error(3004);
        } else {
            try {
                answer = handler.handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                answer = Answer.error(ERR_NOT_SUPPORTED);
            }
        }
        StringBuilder attrs = new StringBuilder();
        for (Map.Entry<String, String> a : answer.attrs.entrySet()) {
            attrs.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        }
        if (custom) {
            return "<M Type=\"CustomRsp\"><C OptID=\"" + esc(optId) + "\" Error=\"" + answer.error + "\"" + attrs + ">"
                    + answer.payload + "</C></M>";
        }
        return "<M Type=\"ComRsp\"><C Type=\"C\" EPID=\"" + esc(mEPID) + "\"><Res Type=\"" + esc(request.type)
                + "\" ObjID=\"" + esc(request.puid) + "\" Idx=\"" + request.idx + "\" OptID=\"" + esc(optId)
                + "\" Error=\"" + answer.error + "\"" + attrs + ">" + answer.payload + "</Res></C></M>";
    }

    // ---- events ----

    /**
     * Pushes an event to every logged-in client. desc holds the attributes of its Desc element. A
     * device's online or offline event is pushed only when it changes the device's state.
     */
    public void pushEvent(String id, String puid, int idx, Map<String, String> desc) {
        Element camera = camera(puid, idx);
        StringBuilder sb = new StringBuilder("<M Type=\"Event\"><E ID=\"").append(esc(id))
                .append("\" Time=\"").append(System.currentTimeMillis() / 1000).append("\"><Src ID=\"")
                .append(esc(puid)).append("\" Type=\"IV\" Idx=\"").append(idx).append("\" Name=\"")
                .append(esc(camera == null ? "" : camera.getAttribute("Name"))).append("\"/><Desc");
        if (desc != null) {
            for (Map.Entry<String, String> a : desc.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
        }
        sb.append("/></E></M>");
        if ("E_PU_Online".equals(id) || "E_PU_Offline".equals(id)) {
            Element device = device(puid);
            String online = "E_PU_Online".equals(id) ? "1" : "0";
            if (device != null) {
                if (online.equals(device.getAttribute("Online"))) {
                    return;
                }
                device.setAttribute("Online", online);
            }
        }
        for (Client c : mClients) {
            try {
                c.send(0, (byte) 0, sb.toString());
            } catch (IOException e) {
                mClients.remove(c);
            }
        }
    }

    /** A console line: "event ID PUID [IDX]", "online PUID" or "offline PUID". */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length >= 3 && w[0].equals("event")) {
            pushEvent(w[1], w[2], w.length > 3 ? Integer.parseInt(w[3]) : 0, null);
        } else if (w.length == 2 && (w[0].equals("online") || w[0].equals("offline"))) {
            pushEvent(w[0].equals("online") ? "E_PU_Online" : "E_PU_Offline", w[1], 0, null);
        } else {
            return "commands: event ID PUID [IDX] | online PUID | offline PUID";
        }
        return "pushed";
    }

    // ---- the data ----

    static Element first(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static List<Element> all(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList list = parent.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            out.add((Element) list.item(i));
        }
        return out;
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace(">", "&gt;");
    }

    Element root() {
        return mData.getDocumentElement();
    }

    public Element device(String puid) {
        for (Element d : all(root(), "Device")) {
            if (d.getAttribute("PUID").equals(puid)) {
                return d;
            }
        }
        return null;
    }

    public Element camera(String puid, int idx) {
        Element d = device(puid);
        if (d != null) {
            for (Element c : children(d, "Camera")) {
                if (c.getAttribute("Idx").equals(String.valueOf(idx))) {
                    return c;
                }
            }
        }
        return null;
    }

    Element domain(String id) {
        for (Element d : all(root(), "Domain")) {
            if (d.getAttribute("ID").equals(id)) {
                return d;
            }
        }
        return null;
    }

    public boolean isOnline(String puid) {
        Element d = device(puid);
        return d != null && "1".equals(d.getAttribute("Online"));
    }

    static String attr(Element e, String name, String dflt) {
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    String puXml(Element d) {
        return "<PU PUID=\"" + esc(d.getAttribute("PUID")) + "\" Name=\"" + esc(d.getAttribute("Name"))
                + "\" Type=\"" + esc(d.getAttribute("Type")) + "\" Online=\"" + d.getAttribute("Online")
                + "\" Enable=\"1\" Latitude=\"" + attr(d, "Latitude", "0") + "\" Longitude=\""
                + attr(d, "Longitude", "0") + "\"/>";
    }

    /** A camera as a resource element; extra holds more attributes (e.g. ParentNode_Index). */
    String resXml(Element camera, String extra) {
        Element d = (Element) camera.getParentNode();
        boolean online = "1".equals(d.getAttribute("Online")) && !"0".equals(camera.getAttribute("Online"));
        return "<Res PUID=\"" + esc(d.getAttribute("PUID")) + "\" Idx=\"" + camera.getAttribute("Idx")
                + "\" Type=\"IV\" Name=\"" + esc(camera.getAttribute("Name")) + "\" Description=\""
                + esc(camera.getAttribute("Kind")) + "\" OnlineFlag=\"" + (online ? 1 : 0)
                + "\" Enable=\"1\" Latitude=\"" + attr(d, "Latitude", "0") + "\" Longitude=\""
                + attr(d, "Longitude", "0") + "\"" + extra + "/>";
    }

    static String page(List<String> items, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, offset); i < items.size() && i < offset + count; i++) {
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    // ---- the requests ----

    private void registerCore() {
        register("C_Login", r -> {
            String id = r.param("ID");
            if (id.isEmpty()) {
                return Answer.error(ERR_EMPTY_ID);
            }
            for (Element u : children(root(), "User")) {
                if (u.getAttribute("ID").equals(id)) {
                    if (!u.getAttribute("Password").equals(r.param("Password"))) {
                        return Answer.error(ERR_WRONG_PASSWORD);
                    }
                    r.client.user = id;
                    mClients.add(r.client);
                    return Answer.ok("<Param Platform=\"1\" Priority=\"" + u.getAttribute("Priority")
                            + "\" EPID=\"" + esc(mEPID) + "\"/>");
                }
            }
            return Answer.error(ERR_UNKNOWN_USER);
        });
        register("C_CAS_QueryDomainRoad", r -> {
            StringBuilder sb = new StringBuilder();
            // the top domain first, with no ParentID
            for (Element d : all(root(), "Domain")) {
                Element parent = (Element) d.getParentNode();
                sb.append("<Domain ID=\"").append(esc(d.getAttribute("ID"))).append("\" Name=\"")
                        .append(esc(d.getAttribute("Name"))).append('"');
                if ("Domain".equals(parent.getTagName())) {
                    sb.append(" ParentID=\"").append(esc(parent.getAttribute("ID"))).append('"');
                }
                sb.append("/>");
            }
            return Answer.ok(sb.toString());
        });
        register("C_CAS_QueryPUIDSets", r -> {
            Element domain = domain(r.param("DomainID"));
            if (domain == null) {
                return Answer.error(ERR_NO_RESOURCE);
            }
            List<String> items = new ArrayList<>();
            for (Element d : children(domain, "Device")) {
                items.add(puXml(d));
            }
            return Answer.ok(page(items, r.intParam("Offset", 0), r.intParam("Count", 1000)));
        });
        register("C_CAS_QueryPUIDRes", r -> {
            List<Element> devices = new ArrayList<>();
            if (!r.param("PUID").isEmpty()) {
                Element d = device(r.param("PUID"));
                if (d == null) {
                    return Answer.error(ERR_NO_RESOURCE);
                }
                devices.add(d);
            } else {
                Element domain = domain(r.param("DomainID"));
                if (domain == null) {
                    return Answer.error(ERR_NO_RESOURCE);
                }
                devices.addAll(children(domain, "Device"));
            }
            List<String> items = new ArrayList<>();
            for (Element d : devices) {
                for (Element c : children(d, "Camera")) {
                    items.add(resXml(c, ""));
                }
            }
            return Answer.ok(page(items, r.intParam("Offset", 0), r.intParam("Count", 1000)));
        });
        register("C_PU_GetInfo", r -> {
            Element d = r.puid.isEmpty() ? first(first(root(), "Domain"), "Device") : device(r.puid);
            return d == null ? Answer.error(ERR_NO_RESOURCE) : Answer.ok(puXml(d));
        });
        register("C_CAS_QueryPUGroupInfo", r -> {
            StringBuilder sb = new StringBuilder();
            for (Element g : children(root(), "Group")) {
                sb.append("<PUGroup Name=\"").append(esc(g.getAttribute("Name"))).append("\" Index=\"")
                        .append(g.getAttribute("Index")).append("\"/>");
            }
            return Answer.ok(sb.toString());
        });
        register("C_CAS_QueryPUGroupNode", r -> {
            Element g = group(r.param("Index"));
            if (g == null) {
                return Answer.error(ERR_NO_RESOURCE);
            }
            List<String> items = new ArrayList<>();
            for (Element n : children(g, "Node")) {
                if (r.param("NodeIndex").isEmpty() || r.param("NodeIndex").equals(n.getAttribute("Parent"))) {
                    items.add("<Node Index=\"" + n.getAttribute("Index") + "\" ParentNode_Index=\""
                            + n.getAttribute("Parent") + "\" Name=\"" + esc(n.getAttribute("Name")) + "\"/>");
                }
            }
            return Answer.ok(page(items, r.intParam("Offset", 0), r.intParam("Count", 10000)));
        });
        register("C_CAS_QueryPUGroupResource", r -> {
            Element g = group(r.param("Index"));
            if (g == null) {
                return Answer.error(ERR_NO_RESOURCE);
            }
            List<String> items = new ArrayList<>();
            for (Element res : children(g, "Res")) {
                Element c = camera(res.getAttribute("PUID"), Integer.parseInt(res.getAttribute("Idx")));
                if (c != null && (r.param("NodeIndex").isEmpty() || r.param("NodeIndex").equals(res.getAttribute("Node")))) {
                    items.add(resXml(c, " ParentNode_Index=\"" + res.getAttribute("Node") + "\""));
                }
            }
            return Answer.ok(page(items, r.intParam("Offset", 0), r.intParam("Count", 10000)));
        });
        Handler sms = r -> {
            log("SMS " + r.optId + " " + r.puid);
            if (device(r.puid) == null) {
                return Answer.error(ERR_NO_RESOURCE);
            }
            // the device answers at once and goes online or offline a moment later, as a device does
            CompletableFuture.runAsync(() -> pushEvent("C_ES_SendOnlineSMS".equals(r.optId) ? "E_PU_Online" : "E_PU_Offline",
                    r.puid, 0, null), CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
            return Answer.ok("");
        };
        register("C_ES_SendOnlineSMS", sms);
        register("C_ES_SendOfflineSMS", sms);
        Handler ptz = r -> {
            String preset = r.param("Preset");
            log("PTZ " + r.optId + " " + r.puid + " " + r.idx + (preset.isEmpty() ? "" : " " + preset));
            if (camera(r.puid, r.idx) == null) {
                return Answer.error(ERR_NO_RESOURCE);
            }
            if (!isOnline(r.puid)) {
                return Answer.error(ERR_OFFLINE);
            }
            String key = r.puid + "/" + r.idx + "/" + preset;
            if ("C_PTZ_SetPresetPosition".equals(r.optId)) {
                mPresets.put(key, Integer.parseInt(preset));
            } else if ("C_PTZ_MoveToPresetPosition".equals(r.optId) && !mPresets.containsKey(key)) {
                return Answer.error(ERR_NO_RESOURCE);
            }
            return Answer.ok("");
        };
        for (String cmd : new String[]{"StartTurnUp", "StartTurnDown", "StartTurnLeft", "StartTurnRight", "StopTurn",
                "ZoomInPicture", "ZoomOutPicture", "StopPictureZoom", "MakeFocusFar", "MakeFocusNear",
                "StopFocusMove", "SetPresetPosition", "MoveToPresetPosition"}) {
            register("C_PTZ_" + cmd, ptz);
        }
    }

    Element group(String index) {
        for (Element g : children(root(), "Group")) {
            if (g.getAttribute("Index").equals(index)) {
                return g;
            }
        }
        return null;
    }

    /** A preset stored by C_PTZ_SetPresetPosition, or null. */
    public Integer preset(String puid, int idx, int preset) {
        return mPresets.get(puid + "/" + idx + "/" + preset);
    }
}
