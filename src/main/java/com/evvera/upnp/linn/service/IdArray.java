/*
 * Holds a nested field holder, Internal, that pairs a long token with a raw byte array; its
 * fieldNames lists both field names in declaration order.
 */
package com.evvera.upnp.linn.service;

import java.util.logging.Logger;

public class IdArray {
	static final private Logger logger = Logger.getLogger(IdArray.class.getName());

	public static class Internal {
		public static final String[] fieldNames = {
			"token",
			"idArrayBytes",
		};
		
		public long token;
		public byte[] idArrayBytes;
	}
}
