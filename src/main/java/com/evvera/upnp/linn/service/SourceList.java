/*
 * Parses a SourceList XML document into Source objects and keeps them in document order. Alongside
 * that list it keeps the visible sources and the first Playlist and first Radio source. Sources
 * from the parser and from direct addSource calls go through the same bookkeeping, so the derived
 * list and fields stay consistent with getList.
 */
package com.evvera.upnp.linn.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SourceList {
	protected final static Logger log = Logger.getLogger(SourceList.class.getName());

	private List<Source> _sources = new ArrayList<Source>();
	private List<Source> _visibleOnlySources = new ArrayList<Source>();
	private Source _playlistSource;
	private Source _radioSource;

	public List<Source> getList() {
		return _sources;
	}
	
	public List<Source> getVisibleOnlySources() {
		return _visibleOnlySources;
	}
	
	public Source getPlaylistSource() {
		return _playlistSource;
	}

	public Source getRadioSource() {
		return _radioSource;
	}

	public SourceList() {
	}

	public SourceList(String xmlString) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserUtils.createParser(xmlString);
		// Moves from the document start to the root element before checking that it is SourceList.
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "SourceList");
		int index = 0;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			Source source = new Source(parser);
			// Indexes follow document order from 0, so the third Source element gets index 2 and
			// getByIndex(2) returns it.
			source.setIndex(index);
			addSource(source);
			index++;
		}
		parser.require(XmlPullParser.END_TAG, "", "SourceList");
	}

	public void addSource(Source source) {
		_sources.add(source);

		// Only the first source of each type is kept; a later Playlist source leaves the earlier
		// one in place.
		if (_playlistSource == null && "Playlist".equals(source.getType()))
			_playlistSource = source;
		else if (_radioSource == null && "Radio".equals(source.getType()))
			_radioSource = source;
		
		if(source.isVisible())
			_visibleOnlySources.add(source);
	}

	public Source getByIndex(long idx) {
		// The long index is cast to int; an index outside the list makes List.get throw
		// IndexOutOfBoundsException.
		return _sources.get((int) idx);
	}

	public Source findFromName(String sourceName) {
		// Linear scan that returns the first source whose name matches exactly, or null when none
		// does.
		for (Source source : _sources) {
			if (source.getName().equals(sourceName))				
				return source;					
		}
		
		return null;
	}	
}
