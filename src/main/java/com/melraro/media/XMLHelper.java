package com.melraro.media;

import com.melraro.client.TSXMLHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Builds and reads the platform's XML messages as DOM documents.
 */
public class XMLHelper {
    /** Adds an element under parent (a new document's root when parent is null), with attribute name/value pairs. */
    public static Element createElement(Element parent, String tag, Object... attrs) throws ParserConfigurationException {
        return TSXMLHelper.createElement(parent, tag, attrs);
    }

    public static Document parseXML(String xml) throws ParserConfigurationException, IOException, SAXException {
        return TSXMLHelper.parseXML(xml).getOwnerDocument();
    }
}
