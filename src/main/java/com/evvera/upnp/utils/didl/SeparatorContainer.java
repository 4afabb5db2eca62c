/*
 * Builds a container whose id is the lower-cased title after a "separator/" prefix.
 */
package com.evvera.upnp.utils.didl;

import java.util.Locale;

public class SeparatorContainer extends DIDLContainer {
	public SeparatorContainer(String title) {
		super("separator/" + title.toLowerCase(Locale.US));
		_title = title;
	}		
	
}
