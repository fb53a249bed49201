/*
 * Stand-in for the app-version service (a plain JVM program, no Android): SOAP 1.1 over HTTP.
 * Its method getRequest takes one XML Request; for QUERY_APP_NEWEST_VER it answers, from its data
 * file update.xml, the asked AppID's newest version (Ver), the least version that may still run
 * (LeastVer), the change log (Desc) and the URL of the APK, which this server serves as well.
 */
package com.melraro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateServer extends HttpStandIn {
    public static final String PATH = "/appver/service/qx_appver_service.php";
    private static final String NS = "http://tempuri.org/WSService/";
    private final Document mData;

    public UpdateServer() throws Exception {
        mData = parse(new InputSource(UpdateServer.class.getResourceAsStream("/update.xml")), false);
    }

    @Override
    protected void serve(HttpServer server) {
        server.createContext(PATH, this::soap);
        server.createContext("/download/", this::download);
    }

    private static Document parse(InputSource in, boolean namespaces) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaces);
        return factory.newDocumentBuilder().parse(in);
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void soap(HttpExchange exchange) throws IOException {
        Element request;
        try {
            Document envelope = parse(new InputSource(exchange.getRequestBody()), true);
            NodeList call = envelope.getElementsByTagNameNS(NS, "getRequest");
            if (call.getLength() == 0) {
                throw new IllegalArgumentException("no method getRequest of " + NS);
            }
            String xml = ((Element) call.item(0)).getElementsByTagNameNS("*", "request").item(0).getTextContent();
            request = parse(new InputSource(new StringReader(xml)), false).getDocumentElement();
        } catch (Exception e) {
            fault(exchange, e.toString());
            return;
        }
        StringBuilder answer = new StringBuilder("<Response><Version>1.0</Version><MsgType>")
                .append(esc(text(request, "MsgType"))).append("</MsgType><MsgSeq>")
                .append(esc(text(request, "MsgSeq"))).append("</MsgSeq>");
        Element app = null;
        NodeList apps = mData.getElementsByTagName("App");
        for (int i = 0; i < apps.getLength(); i++) {
            if (((Element) apps.item(i)).getAttribute("AppID").equals(text(request, "AppID"))) {
                app = (Element) apps.item(i);
            }
        }
        if (!"QUERY_APP_NEWEST_VER".equals(text(request, "MsgType"))) {
            answer.append("<Result>400</Result>");
        } else if (app == null) {
            answer.append("<Result>404</Result>");
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer.append("<Result>200</Result><MsgBody><Ver>").append(esc(app.getAttribute("Ver")))
                    .append("</Ver><URL>").append(esc("http://" + host + "/download/" + app.getAttribute("Apk")))
                    .append("</URL><LeastVer>").append(esc(app.getAttribute("LeastVer")))
                    .append("</LeastVer><Desc>").append(esc(text(app, "Desc"))).append("</Desc></MsgBody>");
        }
        answer.append("</Response>");
        reply(exchange, 200, "<ns1:getRequestResponse xmlns:ns1=\"" + NS + "\"><return>"
                + esc(answer.toString()) + "</return></ns1:getRequestResponse>");
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        reply(exchange, 500, "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                + esc(message) + "</faultstring></SOAP-ENV:Fault>");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>" + body
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        reply(exchange, status, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        InputStream apk = name.contains("/") ? null : UpdateServer.class.getResourceAsStream("/" + name);
        if (apk == null) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = apk.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        apk.close();
        reply(exchange, 200, "application/vnd.android.package-archive", bytes.toByteArray());
    }
}
