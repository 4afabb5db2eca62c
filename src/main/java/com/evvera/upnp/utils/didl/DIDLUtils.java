package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.HostUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DIDLUtils {
	private static final Logger log = Logger.getLogger(DIDLUtils.class.getName());

	// check whether all the items are of the same specified class

	public static boolean allItemsOfClass(List<DIDLObject> items, int classId) {
		if (items.isEmpty()) {
			return false;
		}

		for (DIDLObject object : items) {
			if (object.getUpnpClassId() != classId) {
				return false;
			}
		}

		return true;
	}

	// filter items to only contain items matching the specified class
	public static List<DIDLItem> filterItemsByClass(List<DIDLItem> items, int classId) {
		List<DIDLItem> out = new ArrayList<DIDLItem>();
		for (DIDLItem item : items) {
			if (item.getUpnpClassId() != classId) {
				continue;
			}

			// filter out items with no res
			List<Resource> resources = item.getResources();
			if (resources.isEmpty()) {
				log.warning(String.format("filtered out item with no resource: %s", item.getTitle()));
				continue;
			}			

			// filter out audio items whose first res has the playlist mime-type "audio/x-mpegurl"
			if (classId == DIDLObject.ITEM_MUSIC) {
				String protocolInfo = resources.get(0).getProtocolInfo();
				if (protocolInfo != null && protocolInfo.contains("audio/x-mpegurl")) { 
					log.warning(String.format("filtered out item with mime-type audio/x-mpegurl: %s", item.getTitle()));
					continue;
				}
			}

			out.add(item);
		}
		return out;
	}
	
	
	
	/**
	 * Returns the number before the first occurrence of the separator, for example "12 - Song"
	 * with "-" gives 12; returns null when the text is null or empty as judged by StringUtils.isEmpty,
	 * when the separator is absent, or when the prefix does not parse.
	 */
	public static Integer parseNumberBefore(String text, String separator) {
		if (StringUtils.isEmpty(text)) {
			return null; // ignore
		}

		int k = text.indexOf(separator);
		if (k == -1) {
			return null;
		}

		return HostUtils.parseInteger(text.substring(0, k).trim(), false);
	}	
	
	/**
	 * Tries separators in array order and returns the first that yields a number; with the
	 * defaults, "3. Title" fails on "-" and then gives 3 on " ".
	 */
	public static Integer parseNumberBeforeAny(String text, String[] separators) {
		
		for (String separator: separators) {
			Integer num = parseNumberBefore(text, separator);
			if (num != null) {
				return num;
			}
		}
		
		return null;
	}

	public static Integer parseNumberBeforeDefaultSeparators(String text) {
		return parseNumberBeforeAny(text, new String[] {"-", " ", ".", "_"});
	}
}
