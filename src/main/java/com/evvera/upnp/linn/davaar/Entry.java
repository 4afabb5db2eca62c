/*
 * Reads one Entry element from a pull parser positioned on its start tag, collects Id, Uri and
 * metadata from its children, and requires the matching end tag at the close. The item comes from
 * inline DIDL-Lite, or else from the metadata text. If both fail, it is an empty item carrying the
 * Uri as a resource. The parsing constructor always gives it the Id as track id.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class Entry {
	
	static private final Logger log = Logger.getLogger(ChannelList.class.getName());
	
	public DIDLItem item;

    public Entry() {

    }

    public Entry(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		pullParser.require( XmlPullParser.START_TAG, "", "Entry" );

		DIDLLite didlLite = null;

		// nextText throws when a child holds markup instead of text. That element is then parsed
		// as DIDL-Lite, but only if Id and Uri were already read; otherwise the error propagates.
		while( pullParser.nextTag() == XmlPullParser.START_TAG )
		{
			try {
				String value = pullParser.nextText();

				if( pullParser.getName().equals("Id") )
				{
					Id = Integer.parseInt( value );
				}
				else if( pullParser.getName().equals("Uri") )
				{
					Uri = value;
				}
				else if( pullParser.getName().equals("Metadata") || pullParser.getName().equals("MetaData") )
				{
					Metadata = value;
				}
			} catch(Exception e) {
				// once Id and Uri are known, parse the element as inline DIDL-Lite

				if (!(Id != -1 && Uri.length() != 0)) 
					throw e;  
                
				didlLite = new DIDLLite(pullParser);
				pullParser.next();
			}
		}

        pullParser.require( XmlPullParser.END_TAG, "", "Entry" );

        if (Id == -1)
            throw new XmlPullParserException("missing Id element in Entry tag");

        if (didlLite == null) {
            try {
                didlLite = DIDLLite.create(Metadata);
            } catch (Exception e) {
                log.warning(e + ": could not deserialize metadata: " + Metadata);
            }
        }

        // Covers both an unparsable Metadata string and a document without items, so the item
        // still carries the Uri.
        if (didlLite == null || didlLite.getItems().isEmpty()) {

            log.warning("DIDL-Lite contained no item: creating empty item");
            item = DIDLItem.createEmptyItem();
            item.addResource(new Resource(Uri));
        }
        else {
            item = didlLite.getItems().get(0);
        }

        item.setTrackId(Id);
	}
	
	/**
	 * -1 marks a missing Id, which is rejected after parsing; it also gates the inline DIDL-Lite
	 * branch.
	 */
	private int Id = -1;
	private String Uri = "";
	private String Metadata = ""; 
}
