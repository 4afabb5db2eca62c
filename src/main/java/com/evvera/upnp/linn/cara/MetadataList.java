/*
 * Parses a list document whose root element must be MetaDataList, reusing TrackList's Entry
 * parsing for each child element.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.davaar.TrackList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class MetadataList extends TrackList {
    public MetadataList(String metadataList) throws IOException, XmlPullParserException {
        super("MetaDataList", metadataList);
    }
}
