/*
 * Loads a table from code number to message text out of the raw XML resource translate_filter, and
 * answers lookups from it. init streams the file through a SAX handler. For each Error element,
 * the handler keeps only the Text inside the element named for the device language. Texts go into
 * the static map, and an Error without a Code becomes the format for unknown codes. translate
 * reads both statics, so it returns only the fallback until init has run.
 */
package com.melraro.android.mcu.common;

import android.content.Context;

import com.melraro.android.mcu.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Maps error codes to display text read from an XML resource, picking the Chinese or English entry
 * by device language. DisplayFilter.translate reads it.
 */
public class TranslateFilter {
    private static final String ERROR = "Error";
    private static final String TEXT = "Text";
    private static final String CODE = "Code";
    /**
     * Filled by init and never cleared: a second init overwrites the codes it reads again and
     * keeps the rest.
     */
    private static Map<Integer, String> sMap = new HashMap<>();
    private static String sFormatIfNoExists = "%d";

    public static void init(Context context) {
        String language = Locale.getDefault().getLanguage();
        // The language is read once here; a later change of device language needs another init.
        String langTag = language.equals("zh") ? "zh-CN" : "en";
        InputStream inputStream = context.getResources().openRawResource(R.raw.translate_filter);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Needed so that localName carries the element name compared below.
            spf.setNamespaceAware(true);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new DefaultHandler() {
                // Code of the Error being read, reset at each Error start; null means that Error
                // has no Code.
                private Integer mCode;
                private boolean mInLanguage;
                private StringBuilder mText;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if (localName.equals(ERROR)) {
                        String code = attributes.getValue(CODE);
                        // A Code that is not a number throws, which ends the parse at the catch
                        // below and keeps the entries read so far.
                        mCode = code == null ? null : Integer.valueOf(code);
                    } else if (localName.equals(langTag)) {
                        mInLanguage = true;
                    } else if (localName.equals(TEXT) && mInLanguage) {
                        // Only a Text inside the chosen language gets a buffer, so the other
                        // language's Text is skipped.
                        mText = new StringBuilder();
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    if (mText != null) {
                        mText.append(ch, start, length);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (localName.equals(langTag)) {
                        mInLanguage = false;
                    } else if (localName.equals(TEXT) && mText != null) {
                        if (mCode == null) {
                            sFormatIfNoExists = mText.toString();
                        } else {
                            sMap.put(mCode, mText.toString());
                        }
                        // Dropping the buffer stops characters from collecting text between
                        // elements.
                        mText = null;
                    }
                }
            });
            xmlReader.parse(new InputSource(inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unknown codes get the entry without a Code, with the number in it.
     */
    public static String translate(int code) {
        String out = sMap.get(code);
        // For code 42, missing from the map, with the default "%d", the result is "42".
        return out != null ? out : String.format(sFormatIfNoExists, code);
    }
}
