/*
 * Stand-in for ksoap2-android (not served by Maven Central): posts a SOAP 1.1 envelope over HTTP
 * and reads the answer into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private final String url;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        String request = env.write();
        if (debug) {
            requestDump = request;
        }
        // No connect or read timeout is set, so HttpURLConnection waits without limit, whereas
        // ksoap2's transport gives up after a default of 20 seconds.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        try {
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            // A SOAP Fault comes with status 500 and is read from the error stream.
            InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            if (debug) {
                responseDump = body.toString("UTF-8");
            }
            env.parse(new ByteArrayInputStream(body.toByteArray()));
        } finally {
            con.disconnect();
        }
    }
}
