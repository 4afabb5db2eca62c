/*
 * Reads and writes a playlist XML document in the NS_LINN namespace, where each Track element
 * wraps a single-item DIDL-Lite document. serialize builds a new DIDLLite for every item and
 * writes it inside its Track. Parsing scans the whole document for item start tags at any depth
 * and builds a DIDLItem from each, sharing one ParseState that is reset before every item.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LinnPlaylist {
    private static final Logger log = Logger.getLogger(LinnPlaylist.class.getName());

    List<DIDLItem> _items = new ArrayList<DIDLItem>();
    /**
     * Written as the version attribute of the root Playlist element.
     */
    protected String _version = "3";

    private static String NS_LINN = "urn:linn-co-uk/playlist";

    public List<DIDLItem> getItems() {
        return _items;
    }

    public LinnPlaylist() {
    }

    /**
     * The list is stored as passed, so later changes by the caller show up in getItems and
     * serialize.
     */
    public LinnPlaylist(List<DIDLItem> items) {
        _items = items;
    }

    public String serialize() throws IOException, XmlPullParserException {

        XmlSerializer serializer = XmlPullParserUtils.createSerializer();
        StringWriter writer = new StringWriter(8192);
        serializer.setOutput(writer);
        XmlPullParserUtils.setSerializerIndentation(serializer, 2);

        serializer.startDocument("UTF-8", null);

        //noinspection SpellCheckingInspection
        serializer.setPrefix("linn", NS_LINN);

        // <linn:Playlist xmlns:linn="urn:linn-co-uk/playlist" version="3">
        serializer.startTag(NS_LINN, "Playlist");
        serializer.attribute(NS_LINN, "version", _version);

        for (DIDLItem item : _items)
            serializeItem(serializer, item);

        serializer.endTag(NS_LINN, "Playlist");

        serializer.endDocument();

        return writer.toString();
    }

    private void serializeItem(XmlSerializer serializer, DIDLItem item) throws IOException {
        serializer.startTag(NS_LINN, "Track");

        // Each item gets its own DIDL-Lite wrapper. Null options mean full metadata is written.
        DIDLLite didl = new DIDLLite();
        didl.addObject(item);
        didl.serialize(serializer, null);

        serializer.endTag(NS_LINN, "Track");
    }

    public LinnPlaylist(String xmlContent) throws IOException, XmlPullParserException {
        XmlPullParser xpp = XmlPullParserUtils.createParser(xmlContent);

        parse(xpp);
    }

    public LinnPlaylist(InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser xpp = XmlPullParserUtils.createParser(stream);

        parse(xpp);
    }

    /**
     * Only elements named item are read, and everything else is passed over event by event until
     * END_DOCUMENT. reset clears the previous item's artist entries, because the same state is
     * handed to every item.
     */
    private void parse(XmlPullParser xpp) throws IOException, XmlPullParserException {

        DIDLObject.ParseState didlParseState = new DIDLObject.ParseState();

        int event;
        do {
            event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                if (xpp.getName().equals("item")) {
                    didlParseState.reset();
                    _items.add(new DIDLItem(xpp, didlParseState));
                }
            }
        } while (event != XmlPullParser.END_DOCUMENT);
    }
}
