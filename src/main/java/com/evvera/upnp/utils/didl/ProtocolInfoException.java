package com.evvera.upnp.utils.didl;

/**
 * Thrown for a protocolInfo string that does not have the four colon-separated fields.
 */
public class ProtocolInfoException extends Exception {
	public ProtocolInfoException(String protocolInfo) {
		// The message includes the rejected string, e.g. "invalid protocolInfo: http-get:*".
		super("invalid protocolInfo: " + protocolInfo);
	}
}
