/*
 * Holds DIDL-Lite items and containers in document order. It builds them from a pull parser
 * positioned on a DIDL-Lite element and writes them back through an XmlSerializer, with each
 * object serializing itself under the given options. Callers can edit, search and reorder the list
 * in place, and the accessor and search results share the same object instances as the list.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An ordered list of DIDL-Lite objects (items and containers), read from and written to a
 * DIDL-Lite document.
 */
public class DIDLLite {

    /**
     * Namespace that the root element must have when parsed and is written with.
     */
    public static final String NS_DIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

    /**
     * Options for serialization. A null options object behaves as the defaults below.
     */
    public static class SerializeOptions {
        /**
         * The first three flags start true, and all other fields start false or null; DIDLLite
         * only passes the options object on to each DIDLObject.
         */
        public boolean serializeExtendedMetadata = true;
        public boolean serializeQobuzMetadata = true;
        public boolean serializeSubtitles = true;
        public boolean includeAlbumArtThumbnail;
        public boolean useSmiCaptionMimeType;
        public boolean xbox360;
        public boolean useExactProtocolInfo;
        public boolean useDlnaProfile;
        public boolean stripAdditionalInfo;
        public boolean addDlnaFlags;
        public boolean substituteMimeTypeAliases;
        public String albumArtProfileID;
        public Map<String, String> rendererProtocolInfos;
        public Collection<String> rendererMimeTypes;
    }

    /**
     * Live list in document order; getObjects hands out this same list, so changes made through it
     * affect this document.
     */
    protected List<DIDLObject> _objects = new ArrayList<DIDLObject>();

    public DIDLLite() {
    }

    /**
     * Reads the objects of a DIDL-Lite element, from its start tag (where the parser is) to its end
     * tag. Objects of an invalid class are dropped; other elements are skipped.
     */
    public DIDLLite(XmlPullParser xpp) throws IOException, XmlPullParserException {
        // Precondition: the parser is on the start tag of DIDL-Lite in NS_DIDL; anything else
        // throws.
        xpp.require(XmlPullParser.START_TAG, NS_DIDL, "DIDL-Lite");

        // The first END_TAG seen at this level is taken as DIDL-Lite's own, so each child element
        // must be consumed whole by its constructor or by skipTag.
        for (int event = xpp.next(); event != XmlPullParser.END_TAG; event = xpp.next()) {
            if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("no end tag for DIDL-Lite", xpp, null);
            // Text, whitespace and other non-tag events between children are ignored.
            if (event != XmlPullParser.START_TAG)
                continue;

            DIDLObject object = null;
            if (xpp.getName().equals("item"))
                object = new DIDLItem(xpp, new DIDLObject.ParseState());
            else if (xpp.getName().equals("container"))
                object = new DIDLContainer(xpp, new DIDLObject.ParseState());
            else
                XmlPullParserUtils.skipTag(xpp, xpp.getName());

            // An item or container whose class did not resolve is parsed but not kept.
            if (object != null && object.getUpnpClassId() != DIDLObject.INVALID_CLASS_ID)
                addObject(object);
        }
    }

    public static DIDLLite create(String xml) throws IOException, XmlPullParserException {
        XmlPullParser xpp = XmlPullParserUtils.createParser(xml);
        // nextTag moves past the prolog to the root start tag that the constructor requires.
        xpp.nextTag();
        return new DIDLLite(xpp);
    }

    public void addObject(DIDLObject object) {
        _objects.add(object);
    }

    public void addAll(DIDLLite didl) {
        // Adds the same instances, not copies, so both documents then share them.
        _objects.addAll(didl._objects);
    }

    public void removeObject(DIDLObject object) {
        _objects.remove(object);
    }

    public void removeObjectAtPosition(int position) {
        _objects.remove(position);
    }

    public void moveObject(int oldPosition, int newPosition) {
        // Removes first, then inserts into the shortened list: [A,B,C] moved from 0 to 2 gives
        // [B,C,A].
        _objects.add(newPosition, _objects.remove(oldPosition));
    }

    public void clear() {
        _objects.clear();
    }

    /**
     * Linear scan; the first object with an equal id wins, and null means none matched.
     */
    public DIDLObject getObjectById(String id) {
        for (DIDLObject object : _objects) {
            if (object.getId().equals(id))
                return object;
        }
        return null;
    }

    public List<DIDLObject> getObjects() {
        return _objects;
    }

    public List<DIDLItem> getItems() {
        return objectsOf(DIDLItem.class);
    }

    public List<DIDLContainer> getContainers() {
        return objectsOf(DIDLContainer.class);
    }

    private <T extends DIDLObject> List<T> objectsOf(Class<T> type) {
        List<T> objects = new ArrayList<T>();
        for (DIDLObject object : _objects) {
            if (type.isInstance(object))
                objects.add(type.cast(object));
        }
        return objects;
    }

    public int getCount() {
        return _objects.size();
    }

    /**
     * Sorts by title, ignoring case.
     */
    public void sort() {
        // Collections.sort is stable, so objects whose titles are equal ignoring case keep their
        // order.
        Collections.sort(_objects, new Comparator<DIDLObject>() {
            @Override
            public int compare(DIDLObject o1, DIDLObject o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
    }

    /**
     * Sorts the items by track number. When an item has no track number, or two share one, the
     * order is left as it is and false is returned.
     */
    public boolean sortByTrackNumber() {
        // Checks every item before sorting, so on failure the list is untouched: track numbers
        // 1,3,2 sort, while 1,1 or a -1 return false.
        Set<Integer> trackNumbers = new HashSet<Integer>();
        for (DIDLItem item : getItems()) {
            int trackNumber = item.inferTrackNumber();
            if (trackNumber == -1 || !trackNumbers.add(trackNumber))
                return false;
        }

        Collections.sort(_objects, new Comparator<DIDLObject>() {
            @Override
            public int compare(DIDLObject o1, DIDLObject o2) {
                return Integer.compare(trackNumberOf(o1), trackNumberOf(o2));
            }
        });
        return true;
    }

    private static int trackNumberOf(DIDLObject object) {
        // Containers all rank as -1 and, because the sort is stable, keep their relative order.
        return object instanceof DIDLItem ? ((DIDLItem) object).inferTrackNumber() : -1;
    }

    /**
     * The objects whose title or artist (or, for items, album) contains the query, ignoring case.
     */
    public DIDLLite search(String query) {
        DIDLLite result = new DIDLLite();
        for (DIDLObject object : _objects) {
            // containsIgnoreCase is false for a null field, so objects without an artist or album
            // simply do not match on it.
            if (StringUtils.containsIgnoreCase(object.getTitle(), query)
                    || StringUtils.containsIgnoreCase(object.getArtist(), query)
                    || (object instanceof DIDLItem && StringUtils.containsIgnoreCase(((DIDLItem) object).getAlbum(), query)))
                result.addObject(object);
        }
        return result;
    }

    public String serialize(SerializeOptions serializeOptions) throws IOException, XmlPullParserException {
        XmlSerializer serializer = XmlPullParserUtils.createSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serialize(serializer, serializeOptions);
        // Flush before reading the writer, or buffered output may be missing from the string.
        serializer.flush();
        return writer.toString();
    }

    /**
     * Writes a DIDL-Lite element into an open serializer, with the DIDL-Lite namespace as the
     * default and the dc, upnp, dlna, sec and pv prefixes bound.
     */
    public void serialize(XmlSerializer serializer, SerializeOptions serializeOptions) throws IOException {
        // Prefixes are bound before startTag so that their declarations go on the root element.
        serializer.setPrefix("", NS_DIDL);
        serializer.setPrefix("dc", "http://purl.org/dc/elements/1.1/");
        serializer.setPrefix("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
        serializer.setPrefix("dlna", "urn:schemas-dlna-org:metadata-1-0/");
        serializer.setPrefix("sec", "http://www.sec.co.kr/");
        serializer.setPrefix("pv", "http://www.pv.com/pvns/");
        serializer.startTag(NS_DIDL, "DIDL-Lite");
        // Each object writes itself with the same options, which may be null.
        for (DIDLObject object : _objects)
            object.serialize(serializer, serializeOptions);
        serializer.endTag(NS_DIDL, "DIDL-Lite");
    }
}
