/*
 * Wraps a jUPnP Device as a media server and defines plain result holders for browsing, protocol
 * info and connection info. Each holder's fieldNames lists its public fields by name in
 * declaration order.
 */
package com.evvera.upnp.mediaserver;

import com.evvera.upnp.utils.didl.DIDLLite;

import java.util.logging.Logger;

import org.jupnp.model.meta.Device;

public class MediaServer {
	final static private Logger logger = Logger.getLogger(MediaServer.class.getName());

	private Device device;

	public Device getDevice() {
		return device;
	}

	public MediaServer() {
	}

	public MediaServer(Device device) {
		this.device = device;
	}

	@Override
	public String toString() {
		// Needs a device, as set by the one-argument constructor.
		return device.getDetails().getFriendlyName();
	}

	public static class BrowseResult {
		/**
		 * fieldNames covers only the first four fields; didl and startingIndex are extra helper
		 * results.
		 */
		public static final String[] fieldNames = { "didlXML", "numberReturned", "totalMatches", "updateID" };

		public String didlXML;
		public long numberReturned;
		public long totalMatches;
		public long updateID;

		// helper results
		public DIDLLite didl;
		public long startingIndex;
	}

	public static class ProtocolInfo {
		public static final String[] fieldNames = { "source", "sink" };

		/**
		 * Both strings start empty rather than null.
		 */
		public String source = "";
		public String sink = "";
	}
	
	public static class CurrentConnectionInfo {
		public static final String[] fieldNames = {
			"rcsID",
			"avTransportID",
			"protocolInfo",
			"peerConnectionManager",
			"peerConnectionID",
			"direction",
			"status",
		};
		
		public int rcsID;
		public int avTransportID;
		public String protocolInfo;
		public String peerConnectionManager;
		public int peerConnectionID;
		public String direction;
		public String status;
	}	
}
