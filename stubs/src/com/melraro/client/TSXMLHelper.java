/*
 * Stand-in for the maker's client SDK (com.melraro.client), which is not served: the XML helpers
 * that the app and the SDK build and read the platform's messages with.
 */
package com.melraro.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TSXMLHelper {
    static DocumentBuilder newBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /** The document element of the given text. */
    public static Element parseXML(String xml) throws ParserConfigurationException, IOException, SAXException {
        Document doc = newBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return doc.getDocumentElement();
    }

    /**
     * Adds an element under parent; with a null parent it is the root of a new document. The
     * varargs are attribute name and value pairs.
     */
    public static Element createElement(Element parent, String name, Object... attrs) throws ParserConfigurationException {
        Document doc = parent == null ? newBuilder().newDocument() : parent.getOwnerDocument();
        Element element = doc.createElement(name);
        addAttrs(element, attrs);
        if (parent == null) {
            doc.appendChild(element);
        } else {
            parent.appendChild(element);
        }
        return element;
    }

    public static void addAttrs(Element element, Object... attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            element.setAttribute(String.valueOf(attrs[i]), String.valueOf(attrs[i + 1]));
        }
    }

    public static Element createText(Element element, String text) {
        element.appendChild(element.getOwnerDocument().createTextNode(text));
        return element;
    }

    public static Element getFirstChildElement(Element element) {
        Node node = element.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    public static Element getNextSibling(Element element) {
        Node node = element.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /** The first element below element (at any depth) with the given tag, or null. */
    public static Element findElement(Element element, String name) {
        org.w3c.dom.NodeList list = element.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    public static String node2string(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
