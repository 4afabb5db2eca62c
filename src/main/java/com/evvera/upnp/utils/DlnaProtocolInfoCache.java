/*
 * Maps MIME types to DLNA protocol info in a static map that is filled once, at class load, from a
 * fixed set of DLNA profiles and 16-bit PCM MIME types. Every entry shares the same flags and
 * operations attributes. getProtocolInfo looks up a type, and an unknown type gets a new entry
 * with a wildcard profile, which is cached. When wildcardAdditionalInfo is set, the returned copy
 * has its additional info replaced by a wildcard.
 */
package com.evvera.upnp.utils;

import com.evvera.common.utils.PcmMimeTypes;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAFlags;
import org.jupnp.support.model.dlna.DLNAFlagsAttribute;
import org.jupnp.support.model.dlna.DLNAOperations;
import org.jupnp.support.model.dlna.DLNAOperationsAttribute;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.util.MimeType;

public class DlnaProtocolInfoCache {
    private static final Logger logger = Logger.getLogger(DlnaProtocolInfoCache.class.getName());

    public final static MimeType LPCM_MIME = MimeType.valueOf("audio/L16");
    public final static MimeType WAV_MIME = MimeType.valueOf("audio/wav");

    /**
     * When true, getProtocolInfo replaces the DLNA additional info by a wildcard.
     */
    public static boolean wildcardAdditionalInfo = false;

    /**
     * Shared by every cached entry: streaming, connection-stall, background transfer and DLNA 1.5
     * flags, plus byte-range operations. It is filled before the registration block below runs,
     * because static initializers run in declaration order.
     */
    private final static EnumMap<DLNAAttribute.Type, DLNAAttribute<?>> attributesByType = new EnumMap<DLNAAttribute.Type, DLNAAttribute<?>>(DLNAAttribute.Type.class);

    static {
        attributesByType.put(DLNAAttribute.Type.DLNA_ORG_FLAGS,
                new DLNAFlagsAttribute(
                        DLNAFlags.STREAMING_TRANSFER_MODE,
                        DLNAFlags.CONNECTION_STALL,
                        DLNAFlags.BACKGROUND_TRANSFERT_MODE,
                        DLNAFlags.DLNA_V15
                )
        );

        attributesByType.put(DLNAAttribute.Type.DLNA_ORG_OP, new DLNAOperationsAttribute(DLNAOperations.RANGE));
    }

    protected static Map<String, DLNAProtocolInfo> protocolInfoByFormat = new HashMap<String, DLNAProtocolInfo>();

    static {
        registerProfile(DLNAProfiles.JPEG_LRG);
        registerProfile(DLNAProfiles.PNG_LRG);

        // Each PCM type is cached both as returned and in lower case, so a lookup with either
        // spelling finds the same kind of entry.
        for (String mimeType : PcmMimeTypes.pcmMimeTypes(16)) {
            cacheWithContentFormat(mimeType, DLNAProfiles.LPCM);
            cacheWithContentFormat(mimeType.toLowerCase(Locale.ROOT), DLNAProfiles.LPCM);
        }

        registerProfile(DLNAProfiles.THREE_GPP);
        registerProfile(DLNAProfiles.MP3);

        registerProfile(DLNAProfiles.AAC_ISO);

        // An extra key that reuses the AAC ISO profile.
        cacheProtocolInfo("audio/aacp", DLNAProfiles.AAC_ISO);

        registerProfile(DLNAProfiles.WMABASE);
        cacheProtocolInfo("video/3gpp", DLNAProfiles.MPEG4_P2_MP4_SP_AAC);
        registerProfile(DLNAProfiles.AVI);
        registerProfile(DLNAProfiles.AVI_XMS);
        registerProfile(DLNAProfiles.DIVX);
        registerProfile(DLNAProfiles.AVC_MP4_BL_L3L_SD_AAC);
        registerProfile(DLNAProfiles.MPEG1);
        registerProfile(DLNAProfiles.WMVMED_FULL);
    }

    private static void registerProfile(DLNAProfiles profile) {
        cacheProtocolInfo(profile.getContentFormat(), profile);
    }

    /**
     * A null profile gives an entry with HTTP GET, any network and the given type. Otherwise the
     * profile supplies the content format and additional info. An existing entry under the same
     * key is replaced.
     */
    private static DLNAProtocolInfo cacheProtocolInfo(String mimeType, DLNAProfiles profile) {
        DLNAProtocolInfo protocolInfo;
        if (profile == null)
            protocolInfo = new DLNAProtocolInfo(Protocol.HTTP_GET, "*", mimeType, attributesByType);
        else
            protocolInfo = new DLNAProtocolInfo(profile, attributesByType);
        protocolInfoByFormat.put(mimeType, protocolInfo);
        return protocolInfo;
    }


    private static DLNAProtocolInfo cacheWithContentFormat(String mimeType, DLNAProfiles profile) {
        DLNAProtocolInfo protocolInfo = cacheProtocolInfo(mimeType, profile);
        // Rebuilds the entry so its content format is mimeType rather than the profile's own
        // format, keeping protocol, network and attributes. It then overwrites, under the same
        // key, the entry stored just above.
        protocolInfo = new DLNAProtocolInfo(protocolInfo.getProtocol(), protocolInfo.getNetwork(), mimeType, protocolInfo.getAttributes());
        protocolInfoByFormat.put(mimeType, protocolInfo);
        return protocolInfo;
    }

    public static DLNAProtocolInfo getProtocolInfo(String mimeType) {
        DLNAProtocolInfo cachedProtocolInfo = protocolInfoByFormat.get(mimeType);
        if (cachedProtocolInfo == null) {
            // Unknown types are cached on first request, so later lookups reuse the same entry.
            cachedProtocolInfo = cacheProtocolInfo(mimeType, null);
        }

        // when enabled, the DLNA additional info is replaced by a wildcard
        if (wildcardAdditionalInfo) {
            // This copy is built on each call and never stored, so the cache keeps the full
            // attributes if the flag is turned off later.
            cachedProtocolInfo = new DLNAProtocolInfo(cachedProtocolInfo.getProtocol(), cachedProtocolInfo.getNetwork(), cachedProtocolInfo.getContentFormat(), "*");
        }
        return cachedProtocolInfo;
    }
}
