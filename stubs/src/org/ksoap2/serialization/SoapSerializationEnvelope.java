/*
 * Stand-in for ksoap2-android (not served by Maven Central): writes the outgoing SoapObject as a
 * SOAP 1.1 envelope and reads the answer's body (its properties as SoapPrimitive, or a Fault).
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the answer; a Fault answer is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public String write() throws IOException {
        SoapObject out = (SoapObject) bodyOut;
        XmlSerializer xml = Xml.newSerializer();
        StringWriter text = new StringWriter();
        xml.setOutput(text);
        xml.startDocument("utf-8", null);
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.setPrefix("c", ENC);
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header").endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        // .NET services expect the arguments in the method's namespace, others unqualified.
        xml.setPrefix(dotNet ? "" : "n0", out.namespace);
        xml.startTag(out.namespace, out.name);
        for (int i = 0; i < out.getPropertyCount(); i++) {
            String ns = dotNet ? out.namespace : "";
            xml.startTag(ns, out.names.get(i));
            // Every property is typed as a string and written through String.valueOf, whereas
            // ksoap2 writes the xsi:type of the value's own type, such as d:int for an Integer.
            xml.attribute(XSI, "type", "d:string");
            xml.text(String.valueOf(out.getProperty(i)));
            xml.endTag(ns, out.names.get(i));
        }
        xml.endTag(out.namespace, out.name);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
        return text.toString();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        while (!(p.next() == XmlPullParser.START_TAG && ENV.equals(p.getNamespace()) && "Body".equals(p.getName()))) {
            if (p.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body");
            }
        }
        p.nextTag();
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            SoapFault fault = new SoapFault();
            while (p.nextTag() == XmlPullParser.START_TAG) {
                String name = p.getName();
                String value = p.nextText();
                if ("faultcode".equals(name)) {
                    fault.faultcode = value;
                } else if ("faultstring".equals(name)) {
                    fault.faultstring = value;
                }
            }
            bodyIn = fault;
            return;
        }
        SoapObject body = new SoapObject(p.getNamespace(), p.getName());
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String name = p.getName();
            // nextText takes only plain text, so a property with nested elements makes the parse
            // throw here, whereas ksoap2 reads such a property as a nested SoapObject.
            body.addProperty(name, new SoapPrimitive(p.getNamespace(), name, p.nextText()));
        }
        bodyIn = body;
    }
}
