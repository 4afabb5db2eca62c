/*
 * Holds one DIDL res entry: a URI, its protocolInfo string and optional audio and image metadata.
 * The XmlPullParser constructor reads the attributes, turns unparseable or out-of-range numbers
 * into null or zero, reads the element text as the URI, rejects unsupported URI prefixes, and may
 * replace a generic binary mime type with one based on the URL extension. getDetails turns the
 * fields into display values using ProtocolInfo and MimeTypes, and toString formats those.
 * serialize writes the res element back out, rewriting protocolInfo according to the renderer
 * options. Bitrate is stored in bytes per second everywhere; the kbps accessors convert.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.HostUtils;
import com.evvera.common.utils.TimeFormat;
import com.evvera.common.utils.MimeTypes;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.utils.DlnaProtocolInfoCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/***
 * Objects of this class are created by parsing DIDL item res elements.
 * They are essentially DIDLObject URLs, combined with some metadata indicating
 * the codec used, duration, bitrate, number of channels etc.
 */
public class Resource
{
    private static final Logger log = Logger.getLogger(Resource.class.getName());

    /**
     * Orders resources by ascending resolution width, so the narrowest image sorts first; a width
     * of 0, which means unknown, sorts before any real width.
     */
    public static Comparator<Resource> IMAGE_WIDTH_COMPARATOR = new Comparator<Resource>() {

        public int compareWidth(Resource obj1, Resource obj2) {

            if (obj1.getResolutionWidth() < obj2.getResolutionWidth()) {
                return -1;
            }

            if (obj1.getResolutionWidth() == obj2.getResolutionWidth()) {
                return 0;
            }
            return 1;
        }

        @Override
        public int compare(Resource obj1, Resource obj2) {
            return compareWidth(obj1, obj2);
        }
    };

    // mandatory
    private String _uri;
    /**
     * Raw protocolInfo text; it may be null, and it is parsed into a ProtocolInfo only when
     * needed.
     */
    private String _protocolInfo;

    // optional
    private int _resolutionWidth;
    /**
     * Width and height of 0 mean unknown; serialize and toString output a resolution only when
     * both are nonzero.
     */
    private int _resolutionHeight;

    /**
     * A null Long means unknown, and serialize leaves out the matching attribute.
     */
    private Long _bitsPerSample;
    private Long _bitrate; // in bytes/sec! (not kbps, not bits/sec)
    private Long _sampleFrequency; // in Hz
    private Long _nrAudioChannels;
    private Long _size; // in bytes

    /**
     * Zero means unknown, and serialize writes a duration only when it is positive.
     */
    private long _duration = 0; // in seconds

    public Resource() {
    }

    /**
     * All fields are immutable Strings, boxed Longs or primitives, so the copy can be changed
     * without affecting this instance.
     */
    public Resource cloneObject() {
        return new Resource(_uri, _protocolInfo, _duration, _sampleFrequency, _bitrate, _bitsPerSample, _nrAudioChannels, _size, _resolutionWidth, _resolutionHeight);
    }

    /**
     * Only the URI is set; protocolInfo and the Long fields stay null and the numeric fields stay
     * 0.
     */
    public Resource(String uri) {
        this._uri = uri;
    }

    public Resource(String uri, String protocolInfo, long duration,
                    Long sampleFrequency, Long bitrate, Long bitsPerSample,  Long nrAudioChannels, Long size,
                    int resolutionWidth, int resolutionHeight) {
        super();
        _uri = uri;
        _protocolInfo = protocolInfo;
        _duration = duration;
        _sampleFrequency = sampleFrequency;
        _bitrate = bitrate;
        _bitsPerSample = bitsPerSample;
        _nrAudioChannels = nrAudioChannels;
        _size = size;
        _resolutionWidth = resolutionWidth;
        _resolutionHeight = resolutionHeight;
    }

    /***
     * parse res XML element
     * @param resElement res XML element
     * @throws InvalidUriException when URI for Resource does not start with http, tidal, qobuz or oh.
     * @throws IOException
     * @throws XmlPullParserException
     */
    public Resource(XmlPullParser resElement) throws InvalidUriException, IOException, XmlPullParserException
    {
        // Null when the attribute is absent; every later use checks for null.
        this._protocolInfo = resElement.getAttributeValue(null, "protocolInfo");
        String tmp = resElement.getAttributeValue(null, "bitsPerSample");
        // Each numeric attribute follows the same pattern: a missing attribute leaves the field
        // null, an unparseable one is logged and left null, and a value out of range is reset to
        // null. Here only 1 to 32 is kept.
        if (tmp != null) {
            try {
                this._bitsPerSample = Long.parseLong(tmp);
                // control bitsPerSample, so we do not need to check if this param is valid
                if ((this._bitsPerSample <= 0) || (this._bitsPerSample > 32)) {
                    this._bitsPerSample = null;
                }
            } catch (NumberFormatException e) {
                log.warning("cannot parse bitsPerSample: " + tmp);
            }
        }
        tmp = resElement.getAttributeValue(null, "bitrate");
        if (tmp != null) {
            try {
                // Values up to 320 are read as kbps: "128" becomes 1000*128/8 = 16000 bytes/sec,
                // while "321" is kept as 321 bytes/sec.
                this._bitrate = Long.parseLong(tmp);
                // control bitrate, so we do not need to check if this param is valid
                // bitrate == 0xFFFFFFFF == 4294967295 (-1)
                if ((this._bitrate <= 0) || (this._bitrate == 0xFFFFFFFFL)) {
                    this._bitrate = null;
                } else if (this._bitrate <= 320) {
                    // handle bitrate given in kbps instead of bytes per second
                    setBitrateKbps(_bitrate);
                }
            } catch (NumberFormatException e) {
                log.warning("cannot parse bitrate: " + tmp);
            }
        }
        tmp = resElement.getAttributeValue(null, "sampleFrequency");
        if (tmp != null) {
            try {
                // Zero, negative and the all-ones sentinel all end up null.
                this._sampleFrequency = Long.parseLong(tmp);
                // control sampleFrequency, so we do not need to check if this param is valid
                // sampleFrequency == 0xFFFFFFFF == 4294967295 (-1)
                if ((this._sampleFrequency <= 0) || (this._sampleFrequency == 0xFFFFFFFFL)) {
                    this._sampleFrequency = null;
                }
            } catch (NumberFormatException e) {
                log.warning("cannot parse sampleFrequency: " + tmp);
            }
        }
        tmp = resElement.getAttributeValue(null, "nrAudioChannels");
        if (tmp != null) {
            try {
                // Only 1 to 16 channels are kept.
                this._nrAudioChannels = Long.parseLong(tmp);
                // control nrAudioChannels, so we do not need to check if this param is valid
                if ((this._nrAudioChannels <= 0) || (this._nrAudioChannels > 16)) {
                    this._nrAudioChannels = null;
                }
            } catch (NumberFormatException e) {
                log.warning("cannot parse nrAudioChannels: " + tmp);
            }
        }
        tmp = resElement.getAttributeValue(null, "size");
        if (tmp != null) {
            try {
                // A size of 0 is kept here but is not written by serialize.
                this._size = Long.parseLong(tmp);
                if (this._size < 0) {
                    this._size = null;
                }
            } catch (NumberFormatException e) {
                log.warning("cannot parse size: " + tmp);
            }
        }
        tmp = resElement.getAttributeValue(null, "duration");
        if (tmp != null) {
            try {
                // Any parse failure leaves _duration at its initial 0, and a negative result such
                // as one from "-1:00:00" is clamped to 0.
                _duration = parseDuration(tmp);
                if (_duration < 0) {
                    _duration = 0;
                }
            } catch (Exception e1) {
                log.warning("could not parse duration: " + tmp);
            }
        }

        String resolution = resElement.getAttributeValue(null, "resolution");

        if (resolution != null && resolution.length() > 0) {
            // The split on 'x' is tried first; "640X480" gives a single token, so it is split
            // again on 'X'. Anything other than exactly two parts is logged and leaves 0x0.
            String[] resolutionItems = StringUtils.split(resolution, 'x');
            if (resolutionItems.length != 2) {
                resolutionItems = StringUtils.split(resolution, 'X');
            }

            if (resolutionItems.length == 2) {
                try {
                    // Width and height are parsed independently, so one can be set while the other
                    // stays 0, and a negative value becomes 0.
                    _resolutionWidth = Integer.parseInt(resolutionItems[0]);
                    // control resolution, so we do not need to check if this param is valid
                    if ((_resolutionWidth < 0) || (_resolutionWidth == 0xFFFFFFFFL)) {
                        _resolutionWidth = 0;
                    }
                } catch (NumberFormatException e) {
                    log.warning("cannot parse resolution width: " + resolution);
                }
                try {
                    _resolutionHeight = Integer.parseInt(resolutionItems[1]);
                    // control resolution, so we do not need to check if this param is valid
                    if ((_resolutionHeight < 0) || (_resolutionHeight == 0xFFFFFFFFL)) {
                        _resolutionHeight = 0;
                    }
                } catch (NumberFormatException e) {
                    log.warning("cannot parse resolution height: " + resolution);
                }
            } else {
                log.warning("cannot parse resolution: " + resolution);
            }
        }

        // This must come after all attribute reads: nextText moves the parser from the start tag
        // to the end tag, after which the attributes can no longer be read.
        this._uri = resElement.nextText().trim();
        // startsWith("http") also accepts "https". A rejected URI aborts construction, so the
        // caller gets no Resource at all.
        if (!_uri.startsWith("http") && !_uri.startsWith("tidal") && !_uri.startsWith("qobuz") && !_uri.startsWith("oh")) {
            throw new InvalidUriException(this._uri);
        }

        // substitute "application/octet-stream" with the mime-type based on URL extension
        if (_protocolInfo != null && _protocolInfo.contains("application/octet-stream")) {
            String ext = HostUtils.getExtension(_uri);
            if (ext != null) {
                String mimeType = MimeTypes.mimeTypeForExtension(ext);
                if (mimeType != null) {
                    _protocolInfo = StringUtils.replace(_protocolInfo, "application/octet-stream", mimeType);
                    log.warning(String.format("substituted application/octet-stream by %s based on url extension", mimeType));
                }
            }
        }
    }

    public String getProtocolInfo() {
        return _protocolInfo;
    }

    public int getResolutionWidth() {
        return _resolutionWidth;
    }

    public int getResolutionHeight() {
        return _resolutionHeight;
    }


    public Long getBitsPerSample() {
        return _bitsPerSample;
    }

    public Long getBitrate() {
        return _bitrate;
    }

    public void setSize(Long size) {
        _size = size;
    }

    public Long getSize() {
        return _size;
    }

    /**
     * Integer arithmetic truncates: 16000 bytes/sec gives 128, and 176400 gives 8*176400/1000 =
     * 1411.
     */
    public Long getBitrateKbps() {
        return _bitrate == null ? null : ((8 * _bitrate) / 1000);
    }

    public void setBitrate(Long bitrate) {
        _bitrate = bitrate;
    }

    public void setNrAudioChannels(Long nrAudioChannels) {
        _nrAudioChannels = nrAudioChannels;
    }

    public void setSampleFrequency(Long sampleFrequency) {
        _sampleFrequency = sampleFrequency;
    }

    public void setBitsPerSample(Long bitsPerSample) {
        _bitsPerSample = bitsPerSample;
    }

    public void setBitrateKbps(Long bitrate) {
        // The inverse of getBitrateKbps, also truncating: 128 gives 16000, and 1 gives 125.
        _bitrate = bitrate == null ? null : ((1000 * bitrate) / 8);
    }

    public Long getSampleFrequency() {
        return _sampleFrequency;
    }

    public Long getNrAudioChannels() {
        return _nrAudioChannels;
    }

    public long getDuration() {
        return _duration;
    }

    public void setDuration(long duration) {
        _duration = duration;
    }

    /**
     * Expects exactly three colon-separated fields, H:MM:SS, and discards any fraction. For
     * example "0:03:25.500" gives 0*3600 + 3*60 + 25 = 205. Any non-numeric field throws
     * NumberFormatException from parseInt.
     */
    private long parseDuration(final String duration) throws Exception {
        if (duration == null) {
            throw new Exception();
        }
        String[] strs = StringUtils.split(duration, ':');
        if (strs.length != 3) {
            throw new Exception();
        }
        int k = strs[2].indexOf(".");
        String ss;
        if (k != -1) {
            ss = strs[2].substring(0, k);
        } else {
            ss = strs[2];
        }

        return Integer.parseInt(strs[0]) * 3600 + Integer.parseInt(strs[1]) * 60 + Integer.parseInt(ss);
    }

    public String getURI() {
        return _uri;
    }

    public void setURI(String uri) {
        _uri = uri;
    }

    /***
     * returns a list of resources with malformed URLs filtered out. Qobuz and Tidal URIs are kept.
     * @param resources resources list
     * @return filtered resources list
     */
    public static List<Resource> filterResources(List<Resource> resources) {
        // Keeps the input order. Except for the two exempt prefixes, an entry survives only if
        // java.net.URL accepts its URI, which also needs a protocol the JVM has a handler for;
        // rejected entries are logged and dropped.
        List<Resource> out = new ArrayList<Resource>();

        for (Resource res : resources) {
            String uri = res.getURI();
            if (uri != null && (uri.startsWith("qobuz") || uri.startsWith("tidal"))) {
                // keep qobuz and tidal uri without URL check
                out.add(res);
                continue;
            }

            try {
                new URL(uri);
                out.add(res);
            } catch (MalformedURLException e) {
                log.warning("bad URL: " + res.getURI() + ": " + e);
            }
        }

        return out;
    }

    public InfoService.Details getDetails() {
        // Lossless starts false and codec null, and -1 marks each unknown numeric field; these
        // defaults stand when protocolInfo is missing or does not parse.
        InfoService.Details details = new InfoService.Details();

        details.lossless = false;
        details.codec = null;

        if (_protocolInfo != null) {
            ProtocolInfo info = null;
            try {
                // A malformed protocolInfo is only logged, so codec and lossless keep their
                // defaults.
                info = new ProtocolInfo(_protocolInfo);
            } catch (Exception e) {
                log.warning(e.toString());
            }

            if (info != null) {
                details.codec = MimeTypes.displayNameForMimeType(info.getMimeType());
                // A mime type that maps to the display name "Unknown" is reported as no codec.
                if (details.codec.equals("Unknown")) {
                    details.codec = null;
                }
                details.lossless = MimeTypes.isLossless(info.getMimeType());
            }
        }

        if (_sampleFrequency == null) {
            details.samplerate = -1;
        } else {
            details.samplerate = _sampleFrequency;
        }
        if (_bitrate == null) {
            details.bitrate = -1;
        } else {
            // normalize MP3 bitrate
            details.bitrate = getBitrateKbps();
            if ("MP3".equals(details.codec) && details.bitrate > 320) {
                details.bitrate /= 8;
            }

            // avoid showing bogus bitrate value beyond 320 kbps unless the codec is lossless
            if (!details.lossless && details.bitrate > 320) {
                details.bitrate = -1;
            }
        }
        if (_bitsPerSample == null) {
            details.bitdepth = -1;
        } else {
            details.bitdepth = _bitsPerSample;
        }

        return details;
    }

    public void setProtocolInfo(String protocolInfo) {
        _protocolInfo = protocolInfo;
    }

    public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializerOptions, String subtitleUri) throws IOException {
        // Nothing at all is written for a null or empty URI, not even an empty res tag.
        if (_uri == null || _uri.length() == 0) {
            log.warning("not serializing resource with empty or null URI");
            return;
        }

        serializer.startTag(null, "res");
        if (_protocolInfo != null) {
            // The rewrite order is: the L16 override for one renderer family, then at most one of
            // exact renderer match, DLNA profile, strip, or add flags (checked in that order),
            // then optional alias substitution on the result. Each step re-parses the current
            // string.
            String protocolInfo = _protocolInfo;

            // make sure protocolInfo is compatible with some renderers
            try {
                // override protocolInfo for Xbox360 L16 mime-type
                if (serializerOptions != null && serializerOptions.xbox360) {
                    // Any audio/L16 variant, compared case-insensitively and including parameters
                    // such as rate, is replaced by a fixed LPCM protocolInfo, so the original
                    // parameters are lost.
                    ProtocolInfo info = new ProtocolInfo(protocolInfo);
                    if (info.getMimeType().toLowerCase(Locale.ROOT).startsWith("audio/l16")) {
                        final String xbox360ProtocolInfo = "http-get:*:audio/L16:DLNA.ORG_PN=LPCM";
                        log.info(String.format("Xbox360: substituted protocolInfo: %s => %s", _protocolInfo, xbox360ProtocolInfo));
                        protocolInfo = xbox360ProtocolInfo;
                    }
                }
                // alternate protocolInfo processing
                if (serializerOptions != null && serializerOptions.useExactProtocolInfo && serializerOptions.rendererProtocolInfos != null) {

                    // Match a mime-type alias against exact renderer protocolInfo string.
                    // Search exact protocolInfo string.
                    ProtocolInfo info = new ProtocolInfo(protocolInfo);
                    // The lookup key keeps the mime parameters, for example
                    // "audio/L16;rate=44100", so only an exact entry matches here. Aliases of the
                    // bare mime type are tried only after that fails, and the first one found
                    // wins.
                    String exactProtocolInfo = serializerOptions.rendererProtocolInfos.get(info.getMimeTypeWithParams());
                    if (exactProtocolInfo == null) {
                        log.info("trying to match a mime-type alias to an exact renderer protocolInfo");
                        // search in mime-type aliases
                        for (String alias : MimeTypes.mimeTypeAliases(info.getMimeType())) {
                            if (alias.equals(info.getMimeType())) {
                                // skip the mime-type itself
                                continue;
                            }
                            exactProtocolInfo = serializerOptions.rendererProtocolInfos.get(alias);
                            if (exactProtocolInfo != null) {
                                break;
                            }
                        }
                    }

                    // When neither the exact string nor any alias matched, protocolInfo passes
                    // through unchanged.
                    if (exactProtocolInfo != null) {
                        protocolInfo = exactProtocolInfo;
                        log.info("using exact renderer protocolInfo: " + exactProtocolInfo);
                    }
                } else if (serializerOptions != null && serializerOptions.useDlnaProfile) {
                    ProtocolInfo info = new ProtocolInfo(protocolInfo);
                    String mimeType = info.getMimeType().toLowerCase(Locale.ROOT);
                    // The whole additional-info field is replaced: by DLNA.ORG_PN taken from the
                    // cached protocolInfo for the lowercased mime type, or by "*" when that entry
                    // has no profile.
                    DLNAAttribute dlnaPnAttr = DlnaProtocolInfoCache.getProtocolInfo(mimeType)
                            .getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);
                    if (dlnaPnAttr == null) {
                        info.setAdditionalInfo("*");
                    } else {
                        info.setAdditionalInfo(String.format("DLNA.ORG_PN=%s", ((DLNAProfiles) dlnaPnAttr.getValue()).getCode()));
                    }
                    protocolInfo = info.toString();
                } else if (serializerOptions != null && serializerOptions.stripAdditionalInfo) {
                    ProtocolInfo info = new ProtocolInfo(protocolInfo);
                    // Drops all additional info, leaving the other three fields as they were.
                    info.setAdditionalInfo("*");
                    protocolInfo = info.toString();
                } else if (serializerOptions != null && serializerOptions.addDlnaFlags) {
                    ProtocolInfo info = new ProtocolInfo(protocolInfo);
                    // Keys already present keep their values; only missing ones are added, and
                    // because the map keeps insertion order they are appended after the existing
                    // entries.
                    Map<String, String> m = info.getAdditionalInfoMap();
                    if (!m.containsKey("DLNA.ORG_FLAGS")) {
                        m.put("DLNA.ORG_FLAGS", "01700000000000000000000000000000");
                    }
                    if (!m.containsKey("DLNA.ORG_OP")) {
                        m.put("DLNA.ORG_OP", "01");
                    }
                    info.setAdditionalInfoMap(m);
                    // audio/x-wav is renamed only if the renderer explicitly lists audio/wav.
                    if (info.getMimeType().toLowerCase(Locale.ROOT).equals("audio/x-wav") && serializerOptions.rendererMimeTypes != null && serializerOptions.rendererMimeTypes.contains("audio/wav")) {
                        log.warning("overriding audio/x-wav with audio/wav");
                        info.setMimeType("audio/wav");
                    }
                    protocolInfo = info.toString();
                }
                if (serializerOptions != null && serializerOptions.rendererMimeTypes != null && serializerOptions.substituteMimeTypeAliases) {
                    // The current mime type is lowercased before it is checked against the
                    // renderer list, but aliases are checked as given. The first alias the
                    // renderer lists replaces the mime type, and if none is listed the string is
                    // left unchanged.
                    ProtocolInfo info = new ProtocolInfo(protocolInfo);
                    if (!serializerOptions.rendererMimeTypes.contains(info.getMimeType().toLowerCase(Locale.ROOT))) {
                        // check if mime-type aliases are supported in the renderer ProtocolInfo
                        for (String alias : MimeTypes.mimeTypeAliases(info.getMimeType())) {
                            if (serializerOptions.rendererMimeTypes.contains(alias)) {
                                log.warning(String.format("substituted protocolInfo mimeType %s => %s", info.getMimeType(), alias));
                                info.setMimeType(alias);
                                protocolInfo = info.toString();
                                break;
                            }
                        }
                    }
                }
            } catch (ProtocolInfoException e) {
                // A parse failure at any step skips the remaining rewrites, but the string reached
                // so far is still written below.
                log.warning("bad protocol info: " + e);
            }
            serializer.attribute(null, "protocolInfo", protocolInfo);
        }

        // optional external subtitle
        if (subtitleUri != null) {
            serializer.attribute("http://www.pv.com/pvns/", "subtitleFileType", "SRT");
            serializer.attribute("http://www.pv.com/pvns/", "subtitleFileUri", subtitleUri);
        }

        if (_bitsPerSample != null) {
            serializer.attribute(null, "bitsPerSample", String.valueOf(_bitsPerSample));
        }
        if (_bitrate != null) {
            serializer.attribute(null, "bitrate", String.valueOf(_bitrate));
        }
        if (_sampleFrequency != null) {
            serializer.attribute(null, "sampleFrequency", String.valueOf(_sampleFrequency));
        }
        if (_nrAudioChannels != null) {
            serializer.attribute(null, "nrAudioChannels", String.valueOf(_nrAudioChannels));
        }
        // A size of 0 is treated like an unknown size and left out.
        if (_size != null && _size > 0) {
            serializer.attribute(null, "size", String.valueOf(_size));
        }
        // Uses Locale.US so the digits do not depend on the default locale.
        if (_resolutionWidth != 0 && _resolutionHeight != 0) {
            serializer.attribute(null, "resolution", String.format(Locale.US, "%dx%d", _resolutionWidth, _resolutionHeight));
        }
        if (_duration > 0) {
            // A zero fraction is appended to the formatted time, and durations of 0, meaning
            // unknown, are left out.
            serializer.attribute(null, "duration", TimeFormat.formatTime(_duration, true, true) + ".000");
        }
        // The URI is stripped of characters XML forbids before being written as the element text.
        serializer.text(XmlPullParserUtils.stripIllegalXmlChars(_uri));
        serializer.endTag(null, "res");
    }

    /**
     * Returns true only when all three values are known; a null in any of them gives false.
     */
    public boolean isStereo_44_16() {
        return _sampleFrequency != null && _sampleFrequency == 44100 &&
                _bitsPerSample != null && _bitsPerSample == 16 &&
                _nrAudioChannels != null && _nrAudioChannels == 2;
    }

    /**
     * Joins with ", " the codec, then the bitrate in kbps for lossy audio or the bit depth for
     * lossless, then channels, sample rate, resolution, size, and optionally the URI, leaving out
     * unknown parts. For example a lossy resource with 16000 bytes/sec, 2 channels and 44100 Hz
     * yields "..., 128 kbps, stereo, 44100 Hz" after the codec name.
     */
    public String toString(boolean addUri) {
        List<String> strs = new ArrayList<String>();

        InfoService.Details details = getDetails();

        if (details.codec != null) {
            strs.add(details.codec);
        }
        if (!details.lossless) {
            if (details.bitrate != -1) {
                strs.add(String.format("%d kbps", details.bitrate));
            }
        } else {
            if (details.bitdepth != -1) {
                strs.add(String.format("%d bits", details.bitdepth));
            }
        }

        // Counts above 2 are written as a number, for example "6 channels"; a count set to 0 or
        // less through the setter is skipped.
        if (_nrAudioChannels != null && (_nrAudioChannels > 0)) {
            if (_nrAudioChannels == 1) {
                strs.add("mono");
            } else if (_nrAudioChannels == 2) {
                strs.add("stereo");
            } else {
                strs.add(String.format("%d channels", _nrAudioChannels));
            }
        }
        if (details.samplerate != -1) {
            strs.add(String.format("%d Hz", details.samplerate));
        }
        if (_resolutionHeight != 0 && _resolutionWidth != 0) {
            strs.add(String.format("%dx%d", _resolutionWidth, _resolutionHeight));
        }
        if (_size != null) {
            // commons-io rounds down to whole units, so 5242880 bytes shows as "5 MB".
            strs.add(FileUtils.byteCountToDisplaySize(_size.longValue()));
        }

        if (addUri && _uri != null) {
            strs.add(_uri);
        }

        return HostUtils.join(strs, ", ");
    }

    // exception thrown when Resource URI has an unsupported scheme
    public static class InvalidUriException extends Exception {

        /**
         * The message is the rejected URI text.
         */
        public InvalidUriException(String errorMessage) {
            super(errorMessage);
        }
    }
}
