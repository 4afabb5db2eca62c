/*
 * Plain data holders for a service: Counters keeps three counts that start at zero, and Details
 * keeps the properties of a track. Each class lists its field names in declaration order in
 * fieldNames.
 */
package com.evvera.upnp.linn.service;

public class InfoService extends ServiceBase {
	public static class Counters {
		public static final String[] fieldNames = {
			"trackCount", 
			"detailsCount", 
			"metatextCount",
		};
		
		public long trackCount = 0;
		public long detailsCount = 0;
		public long metatextCount = 0;
	}
	
	public static class Details {
		public static final String[] fieldNames = {
			"duration", 
			"bitrate", 
			"bitdepth", 
			"samplerate",	
			"lossless",
			"codec",
		};

		
		public long duration       = 0;
		/**
		 * Bitrate, bitdepth and samplerate stay -1 until assigned, so they can be told apart from
		 * a real 0; duration starts at 0 instead.
		 */
		public long bitrate        = -1;
		public long bitdepth       = -1;
		public long samplerate     = -1;

		public boolean lossless;
		public String codec;
	};
}
