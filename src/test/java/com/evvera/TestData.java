/*
 * Builds DIDL-Lite test documents as strings.
 */
package com.evvera;

/**
 * DIDL-Lite documents written for the tests.
 */
public class TestData {
    /**
     * Root start tag binding the default, dc, upnp and dlna namespaces; track appends one item and
     * the closing tag.
     */
    public static final String DIDL_OPEN = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";

    /**
     * One music track with a single resource.
     */
    public static String track(String title, String uri, String mimeType) {
        // Only & in the URI is escaped, so query strings stay well-formed; the title, also used as
        // the id, goes in as it is.
        return DIDL_OPEN + "<item id=\"" + title + "\" parentID=\"0\"><dc:title>" + title + "</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:artist>Band</upnp:artist>"
                + "<res protocolInfo=\"http-get:*:" + mimeType + ":*\">" + uri.replace("&", "&amp;") + "</res></item></DIDL-Lite>";
    }
}
