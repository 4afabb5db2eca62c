/*
 * Holds one playlist entry: a unique id, its current position, a URI and its metadata. It writes
 * itself out as an Entry XML element.
 */
package com.evvera.upnp.openhome.playlist;

import java.io.IOException;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlSerializer;

public class PlaylistItem {

	/**
	 * Only index is changed after construction, through setIndex, as the manager shifts positions.
	 */
	String uri, metadata;
	long id;
	int index;
	
	PlaylistItem(long id, int index, String uri, String metadata) {
		this.id = id;
		this.index = index;
		this.uri = uri;
		this.metadata = metadata;
	}
	
	public long getId() {
		return id;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getMetadata() {
		return metadata;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public void writeXml(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, "Entry");
		// The id is written as a decimal string, so 42 becomes "42"; Uri and Metadata go through
		// serializeIfNotNull.
		XmlPullParserUtils.serializeIfNotNull(serializer, null, "Id", String.valueOf(id));
		XmlPullParserUtils.serializeIfNotNull(serializer, null, "Uri", uri);
		XmlPullParserUtils.serializeIfNotNull(serializer, null, "Metadata", metadata);
		serializer.endTag(null, "Entry");
	}	
}
