/*
 * Describes one source, built either from plain values or by reading a Source element with an XML
 * pull parser, and classifies it by its exact Type text. The parsing constructor expects the
 * parser on the Source start tag and leaves it on the matching end tag, so SourceList can read
 * sources one after another.
 */
package com.evvera.upnp.linn.service;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Source {
	final static private Logger log = Logger.getLogger(Source.class.getName());

	private String Name, Type;
	private String Visible;
	/**
	 * Attributes is optional in the XML, so it defaults to empty rather than null.
	 */
	private String Attributes = "";
	private long _index;

	public String getName() {
		return Name;
	}

	public String getType() {
		return Type;
	}

	public long getIndex() {
		return _index;
	}

	public void setIndex(long idx) {
		_index = idx;
	}

	public boolean isVisible() {
		// Only the exact texts "1" and "true" count as visible; "TRUE" or "0" do not.
		return Visible.equals("1") || Visible.equals("true");
	}

	public Source() {
	}

	public Source(String Name, String Type, String Visible, long index) {
		this.Name = Name;
		this.Type = Type;
		this.Visible = Visible;
		this._index = index;
	}

	// parse next Source element from xml
	public Source(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", "Source");

		// nextText leaves the parser on each child's end tag, so the next nextTag reaches the
		// following child or the Source end tag; children with other names are read and ignored.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String text = parser.nextText();
			if (parser.getName().equals("Name"))
				Name = text;
			else if (parser.getName().equals("Type"))
				Type = text;
			else if (parser.getName().equals("Visible"))
				Visible = text;
			else if (parser.getName().equals("Attributes"))
				Attributes = text;
		}

		parser.require(XmlPullParser.END_TAG, "", "Source");
		// Name, Type and Visible must all be present; Attributes may be missing.
		if (Name == null || Type == null || Visible == null)
			throw new XmlPullParserException("missing element in Source tag");
	}

	public boolean isPlaylist() {
		return Type.equals("Playlist");
	}

	public boolean isRadio() {
		return Type.equals("Radio");
	}

	public boolean isReceiver() {
		return Type.equals("Receiver");
	}

	public boolean isVolumeOnly() {
		// Any type other than the three exact, case-sensitive names, for example "Analog", counts
		// as volume only.
		return !isPlaylist() && !isRadio() && !isReceiver();
	}
}
