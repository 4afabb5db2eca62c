/*
 * Stand-in for the XML pull-parser helper of the seamless library, which no registry serves. Only
 * the members this project calls, written from its callers, on the xmlpull API of kxml2.
 */
package org.seamless.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlPullParserUtils {

    private static final String FEATURE_INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";

    private static XmlPullParserFactory factory() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    /**
     * A namespace-aware parser on the text.
     */
    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = factory().newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * A namespace-aware parser on the stream; the encoding is taken from the document.
     */
    public static XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
        XmlPullParser parser = factory().newPullParser();
        parser.setInput(stream, null);
        return parser;
    }

    public static XmlSerializer createSerializer() throws XmlPullParserException {
        return factory().newSerializer();
    }

    /**
     * Turns on indented output; an indentation of 0 or less leaves the output on one line.
     */
    public static void setSerializerIndentation(XmlSerializer serializer, int indentation) {
        serializer.setFeature(FEATURE_INDENT_OUTPUT, indentation > 0);
    }

    /**
     * Writes the element with the value as text, only when the value is not null.
     */
    public static void serializeIfNotNull(XmlSerializer serializer, String namespace, String name, String value) throws IOException {
        if (value == null)
            return;
        serializer.startTag(namespace, name);
        serializer.text(value);
        serializer.endTag(namespace, name);
    }

    /**
     * Writes the element with the number as text, unless it equals ignoredValue.
     */
    public static void serializeIfNotEqual(XmlSerializer serializer, String namespace, String name, int value, int ignoredValue) throws IOException {
        if (value != ignoredValue)
            serializeIfNotNull(serializer, namespace, name, String.valueOf(value));
    }

    /**
     * Reads on to the end tag that closes the named element the parser is in, whatever it holds.
     */
    public static void skipTag(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        int event = parser.getEventType();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() <= depth && name.equals(parser.getName()))) {
            if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("no end tag for " + name, parser, null);
            event = parser.next();
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The text without the characters XML 1.0 forbids, so that a serializer accepts it; null stays
     * null.
     */
    public static String stripIllegalXmlChars(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000)
                sb.appendCodePoint(c);
            i += Character.charCount(c);
        }
        return sb.toString();
    }
}
