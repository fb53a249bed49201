/*
 * Loads a table from event ID to display text out of an XML resource and answers lookups with a
 * fallback message. init picks a language element name, zh-CN for a Chinese default locale and en
 * otherwise, then SAX-parses the stream. Text found inside both that language element and a Type
 * element is stored under the ID attribute of the enclosing Event. The map and settings are
 * static, so init must run before translate, and a later init adds to or overwrites entries rather
 * than starting from an empty map.
 */
package com.melraro.android.mcu.common;

import android.content.Context;
import android.content.res.Resources;

import com.melraro.android.mcu.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class EventFilter {
    private static final String tag = "EventFilter";
    private static final String TYPE_LID_0804 = "zh-CN";
    private static final String TYPE_LID_0409 = "en";
    private static final String EVENT = "Event";
    private static final String TYPE = "Type";
    private static final String ID = "ID";
    private static Map<String, String> sMap = new HashMap<>();
    /**
     * Read once when the class loads, so a locale change made afterwards does not alter the
     * language chosen by init.
     */
    private static String sLanguage = Locale.getDefault().getLanguage();
    private static String langTag = null;
    private static String sMsgIfNoExists = null;

    public static void init(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.event_filter);
        // The fallback passed here is a fixed Chinese phrase, and translate returns it for any ID
        // missing from the map, whichever language was chosen.
        init(context, inputStream, "其它事件");
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller keeps ownership of xmlIn, and this overload does not close it.
     */
    public static void init(Context context, InputStream xmlIn, String msgIfNoExists) {
        sMsgIfNoExists = msgIfNoExists;

        if (sLanguage.equals("zh") || sLanguage.equals("zh-CN")) {
            langTag = TYPE_LID_0804;
        } else {
            langTag = TYPE_LID_0409;
        }

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness is needed because the handler matches on localName, which a parser
        // without namespace support may leave empty.
        spf.setNamespaceAware(true);
        try {
            SAXParser parser = spf.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();

            xmlReader.setContentHandler(new DefaultHandler() {
                private String mLastLanguageTag = null;
                private String mLastType = null;
                private String attr_value = null;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Each Event start records its ID attribute. A missing ID gives null, and text
                    // under that Event is then stored under a null key.
                    if (localName.equals(EVENT)) {
                        attr_value = attributes.getValue(ID);
                    } else if (localName.equals(langTag)) {
                        mLastLanguageTag = localName;
                    } else if (localName.equals(TYPE)) {
                        mLastType = localName;
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                    if (localName.equals(langTag)) {
                        mLastLanguageTag = null;
                    } else if (localName.equals(TYPE)) {
                        mLastType = null;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);
                    // Text is kept only while both a language element and a Type element are open,
                    // in either nesting order. For example, under a Chinese locale, an Event with
                    // ID x holding a zh-CN element and a Type element with text t stores x mapped
                    // to t.
                    if (mLastLanguageTag != null && mLastType != null) {
                        try {
                            String value = new String(ch, start, length);
                            // Each call puts its own chunk of text and replaces any earlier text
                            // for the same ID, so the stored value is the last chunk delivered
                            // inside the Type element.
                            sMap.put(attr_value, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Parse errors are only printed. Entries stored before the error stay in the map, and
            // init returns normally.
            xmlReader.parse(new InputSource(xmlIn));

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored text for an ID, or the fallback from the last init. Before any init both
     * are null, so the result is null.
     */
    public static String translate(String type) {
        String out = sMap.get(type);
        if (out == null) {
            out = sMsgIfNoExists;
        }
        return out;
    }
}
