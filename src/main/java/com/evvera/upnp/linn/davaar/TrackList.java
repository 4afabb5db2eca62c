/*
 * Parses an XML list string into Entry objects, one per child of a root element whose name the
 * caller supplies, and exposes their items. The one-argument constructor expects the root
 * TrackList, and subclasses pass their own root names.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class TrackList {
	/**
	 * Builds a new list on each call, keeping document order and skipping entries whose item is
	 * null.
	 */
	public List<DIDLItem> getItems()
	{
		List<DIDLItem> result = new ArrayList<DIDLItem>();  

		for (Entry entry : _entries)
		{
			if (entry.item != null)
				result.add(entry.item);
		}
		
		return result;
	}
	
	public TrackList(String trackList) throws IOException, XmlPullParserException
	{
		this("TrackList", trackList);
	}

	public TrackList(String elementName, String trackList) throws IOException, XmlPullParserException
	{
		XmlPullParser pullParser = XmlPullParserUtils.createParser( trackList );
	
		pullParser.nextTag();

		pullParser.require( XmlPullParser.START_TAG, "", elementName);
		
		while( pullParser.nextTag() == XmlPullParser.START_TAG )
		{
            // read each Entry element
			_entries.add(  new Entry(pullParser) );
		}
	
		pullParser.require( XmlPullParser.END_TAG, "", elementName);
	}
	
	private List<Entry> _entries = new ArrayList<Entry>();
}
