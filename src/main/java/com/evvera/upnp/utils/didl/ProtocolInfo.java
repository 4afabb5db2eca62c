/*
 * Parses a colon-separated UPnP protocolInfo string into its first four fields, kept in parts, so
 * single fields can be rewritten and the string rebuilt by toString. The bare mime type, without
 * any ';' parameters, is derived once in the constructor. Additional info can be handled as a
 * key=value map whose entry order is preserved.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.HostUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProtocolInfo {
	private String[] parts;

	private String mimeType;
	public String getMimeType() {
		return mimeType;
	}
	
	public String getMimeTypeWithParams() {
		return parts[2];
	}

	public void setMimeType(String mimeType) {
		parts[2] = mimeType;
	}

	public String getAdditionalInfo() {
		return parts[3];
	}


	public Map<String, String> getAdditionalInfoMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();

		// "*" or any token without exactly one '=' yields no entry, so "*" maps to an empty map;
		// writing that back through setAdditionalInfoMap gives "*" again.
		String parts[] = StringUtils.split(getAdditionalInfo(), ';');

		for (String part: parts) {
			String p[] = StringUtils.split(part, '=');

			if (p.length == 2) {
				map.put(p[0], p[1]);
			}
		}

		return map;
	}

	public void setAdditionalInfoMap(Map<String, String> map) {
		// An empty map becomes "*" rather than an empty field.
		if (map.isEmpty()) {
			setAdditionalInfo("*");
			return;
		}

		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, String> entry: map.entrySet()) {
			parts.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
		}
		setAdditionalInfo(HostUtils.join(parts, ";"));
	}

	public void setAdditionalInfo(String additionalInfo) {
		parts[3] = additionalInfo;
	}

	public ProtocolInfo(String protocolInfo) throws ProtocolInfoException {
		// StringUtils.split merges adjacent colons and returns null for null input, so empty
		// fields are not counted.
		parts = StringUtils.split(protocolInfo, ':');
		
		// protocolInfo must have at least 4 components
		if (parts == null || parts.length < 4) {
			throw new ProtocolInfoException(protocolInfo);
		}
		
		// Fields after the fourth are dropped and will not reappear in toString.
		if (parts.length != 4) {
			// compact parts: keep the first 4 components only
			String[] partsCompacted = new String[4];
			
			for (int i = 0; i < 4; i++) {
				partsCompacted[i] = parts[i];
			}
			parts = partsCompacted;
		}

		// For "http-get:*:audio/L16;rate=44100:*" this yields "audio/L16", while
		// getMimeTypeWithParams keeps the parameters.
		mimeType = parts[2];
		
		int k = parts[2].indexOf(";");
		if (k != -1) {
			mimeType = parts[2].substring(0, k);
		}
	}


	@Override
	public String toString() {
		return StringUtils.join(parts, ":");
	}
}
