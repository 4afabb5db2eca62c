/*
 * Parses a list document rooted at ChannelList, passing each child Entry to TrackList's parser.
 */
package com.evvera.upnp.linn.davaar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class ChannelList extends TrackList {
	
	public ChannelList(String channelList) throws IOException, XmlPullParserException {
		super("ChannelList", channelList);		
	}


}
