/*
 * Models one DIDL-Lite item: its album, its media resources, an optional subtitle URI and the UDN
 * of the device that served it. An item is filled either by the XmlPullParser constructor, which
 * routes child and desc tags through handleTag and handleDescTag, or by setters, and commit then
 * normalizes it. Commit infers the class from MIME types, turns stray image resources into album
 * art, filters image items, finds subtitles for video and builds the album key. Serialization
 * writes the item back as DIDL-Lite, and cloneItem, toDIDLAVTransportURI and toDIDL(Resource, …)
 * all work on a copy made by serializing and re-parsing the item.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.AudioFormats;
import com.evvera.common.utils.HostUtils;
import com.evvera.common.utils.ImageMimeTypes;
import com.evvera.common.utils.SubtitleMimeUtils;
import com.evvera.common.utils.TimeFormat;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLItem extends DIDLObject {
    private final static Logger log = Logger.getLogger(DIDLItem.class.getName());

    /**
     * Placeholder album that commit assigns when the item has no album; in that case the album key
     * is set to null.
     */
    public static final String UNKNOWN_ALBUM = "";

    /**
     * Shared, mutable placeholder item whose artist, title and album are set in the static block;
     * it is never committed, so its resource list stays empty and the first-resource getters
     * return their empty defaults.
     */
    public static DIDLItem NullItem;
    static {
        NullItem = new DIDLItem();
        NullItem._artist = "";
        NullItem._title = "";
        NullItem._album = "";
    }

    /**
     * URL-encoded album, or album plus album artist, rebuilt by commit and setParent; null once
     * commit finds no album.
     */
    protected String _albumKey = UNKNOWN_ALBUM;
    public String getAlbumKey() {
        return _albumKey;
    }

    /**
     * Filled from a CaptionInfoEx tag, a subtitles-support desc block or, for video items, by
     * commitSubtitleURI; when set, serialize emits caption elements and may add an extra subtitle
     * resource.
     */
    protected String _subtitleURI;
    public String getSubtitleURI() { return _subtitleURI; }
    public void setSubtitleURI(String uri) {
        _subtitleURI = uri;
    }

    protected String _album;
    public String getAlbum() {
        return _album;
    }
    public void setAlbum(String album) {
        this._album = album;
    }


    /**
     * -1 means absent: parsing clamps negative numbers to -1, serialize skips -1 and
     * inferTrackNumber then falls back to the title.
     */
    protected int _originalTrackNumber = -1;
    public int getOriginalTrackNumber() { return _originalTrackNumber; }

    /**
     * Declared as ArrayList because commit calls trimToSize; index 0 is the primary resource read
     * by getFirstURI, getChannelCount, getDuration, setDuration and getHashCode.
     */
    protected ArrayList<Resource> _resources = new ArrayList<Resource>();

    /**
     * Returns the item's own list, so callers that add or remove entries change the item itself.
     */
    public List<Resource> getResources() { return _resources; }

    public void setResources(ArrayList<Resource> resources) {
        this._resources = resources;
    }

    protected long _trackId = -1;
    public long getTrackId() {
        return _trackId;
    }
    public void setTrackId(long trackId) {
        this._trackId = trackId;
    }



    /**
     * Returns an empty string rather than null when the item has no resources.
     */
    public String getFirstURI() {
        if (_resources.isEmpty()) {
            return "";
        }

        Resource res = _resources.get(0);
        return res.getURI();
    }

    /**
     * Null tells callers the channel count is unknown because there is no resource at all.
     */
    public Long getChannelCount() {
        if(_resources.isEmpty()) {
            return null;
        }
        return _resources.get(0).getNrAudioChannels();
    }


    public long getDuration() {
        if (_resources.isEmpty()) {
            return 0;
        }
        Resource res = _resources.get(0);
        return res.getDuration();
    }

    /**
     * Duration is stored on the first resource, so with no resources the value is silently
     * dropped.
     */
    public void setDuration(long duration) {
        if (_resources.isEmpty()) {
            return;
        }
        Resource res = _resources.get(0);
        res.setDuration(duration);
    }

    /**
     * A zero duration, including the no-resource case, yields an empty string instead of a
     * formatted zero.
     */
    public String getDurationString() {
        long duration = getDuration();
        if (duration != 0) {
            return TimeFormat.formatDuration(duration);
        }
        return "";
    }

    @Override
    public String toString() {
        return _title;
    }

    public DIDLItem() {
        super();
    }

    /**
     * Committing with no resources sets the class to ITEM, logs the missing-resource warning and
     * leaves the album as UNKNOWN_ALBUM with a null key.
     */
    public static DIDLItem createEmptyItem() {
        DIDLItem item = new DIDLItem();
        item.commit(new ParseState());
        return item;
    }

    public String toDIDL(DIDLLite.SerializeOptions serializeOptions) throws IOException, XmlPullParserException {
        DIDLLite res = new DIDLLite();
        res.addObject(this);
        return res.serialize(serializeOptions);
    }

    /**
     * Only the first item of the document is returned; null means the DIDL text held no item.
     */
    public static DIDLItem fromDIDL(String didl) throws Exception {
        DIDLLite didlLite = DIDLLite.create(didl);
        if(didlLite.getItems().isEmpty()) {
            return null;
        }
        return didlLite.getItems().get(0);
    }

    /**
     * Deep copy made by a serialize-then-parse round trip with default options; a mismatch between
     * the two re-serializations is only logged, and the clone is still returned.
     */
    public DIDLItem cloneItem() throws Exception {
        String didl = toDIDL(null);
        DIDLItem item = fromDIDL(didl);
        if(item == null) {
            throw new Exception("cannot clone didl object");
        }
        // Track id and parent are not part of the DIDL text, so the round trip loses them and they
        // are copied by hand.
        item._trackId = _trackId;
        item._parent = _parent;

        if(!item.toDIDL(null).equals(toDIDL(null))) {
            log.warning("cloned item different from original");
            log.warning(String.format("clone: %s", item.toDIDL(null)));
            log.warning(String.format("original: %s", toDIDL(null)));
        }

        return item;
    }

    /**
     * Builds metadata for one AVTransport URI on a clone, so this item is left untouched; owner
     * UDN and descriptions are removed and only the resource matching didlURL is kept. Example:
     * resources a.flac and a.mp3 with didlURL a.mp3 leave just a.mp3; if nothing matches, all
     * resources stay and a warning is logged.
     */
    public String toDIDLAVTransportURI(String didlURL, DIDLLite.SerializeOptions serializeOptions) throws Exception {
        DIDLItem clonedItem = cloneItem();

        clonedItem.setOwnerUdn(null);

        clonedItem.setDescription(null);
        clonedItem.setLongDescription(null);
        // The album art thumbnail is kept only when options are given and ask for it.
        if(serializeOptions == null || !serializeOptions.includeAlbumArtThumbnail) {
            clonedItem.setAlbumArtURIThumbnail(null);
        }
        // Image items drop album art, since for them the resource itself is the picture.
        if (isImage()) {
            clonedItem.setAlbumArtURI(null);
        }

        ArrayList<Resource> resources = new ArrayList<Resource>();
        for(Resource resource : clonedItem.getResources()) {
            // didlURL must be non-null because equals is called on it; the break keeps only the
            // first match.
            if(didlURL.equals(resource.getURI())) {
                resources.add(resource);
                break;
            }
        }

        if(resources.isEmpty()) {
            log.warning("toDIDLAVTransportURI: could not find resource with URL: " + didlURL);
        } else {
            clonedItem.setResources(resources);
        }

        return clonedItem.toDIDL(serializeOptions);
    }

    /**
     * The clone carries exactly the given resource, whether or not it was one of this item's
     * resources.
     */
    public String toDIDL(Resource resource, DIDLLite.SerializeOptions serializeOptions) throws Exception {
        DIDLItem clonedItem = cloneItem();
        ArrayList<Resource> resources = new ArrayList<Resource>();
        resources.add(resource);
        clonedItem.setResources(resources);

        return clonedItem.toDIDL(serializeOptions);
    }

    /**
     * Appends without checking for a duplicate URI.
     */
    public void addResource(Resource resource) {
        _resources.add(resource);
    }

    /**
     * The first resource with a parsable protocol info and an audio, subtitle or image MIME type
     * decides the class: ITEM_MUSIC, ITEM_VIDEO or ITEM_IMAGE in that order of checks. If none
     * matches, the class stays ITEM.
     */
    public void inferClassIdFromMimeType() {
        for(Resource resource : _resources) {
            try {
                ProtocolInfo info = new ProtocolInfo(resource.getProtocolInfo());
                String mimeType = info.getMimeType();
                if(AudioFormats.isAudioMimeType(mimeType)) {
                    _upnpClassId = ITEM_MUSIC;
                    return;
                } else if(SubtitleMimeUtils.isSubtitleMimeType(mimeType)) {
                    _upnpClassId = ITEM_VIDEO;
                    return;
                } else
                if(ImageMimeTypes.isSupportedImageMimeType(mimeType)) {
                    _upnpClassId = ITEM_IMAGE;
                    return;
                }
            } catch (ProtocolInfoException ignored) {}
        }
        _upnpClassId = ITEM;
    }

    /**
     * Leaves an existing subtitle URI alone; otherwise takes the first resource whose MIME type
     * starts with text/ or is smi/caption or application/x-srt. For example, text/srt matches,
     * while resources with no or unparsable protocol info are skipped.
     */
    private void commitSubtitleURI() {
        if(_subtitleURI != null) {
            return;
        }
        for (Resource resource : _resources) {
            String protocolInfo = resource.getProtocolInfo();
            if(protocolInfo == null) {
                continue;
            }

            try {
                ProtocolInfo info = new ProtocolInfo(protocolInfo);
                String mimeType = info.getMimeType();
                if (!mimeType.startsWith("text/") && !mimeType.equals("smi/caption") && !mimeType.equals("application/x-srt")) {
                    continue;
                }
                _subtitleURI = resource.getURI();
                break;
            } catch (ProtocolInfoException ignored) {}
        }
    }

    /**
     * Both null and an empty string count as an unknown album.
     */
    public boolean isUnknownAlbum() {
        return _album == null || _album.equals("");
    }

    @Override
    public void commit(ParseState parseState) {
        // A null parse state is treated like a fresh one, so album artist inference counts as
        // false.
        if(parseState == null) {
            parseState = new ParseState();
        }

        // Class ITEM means "not yet known"; it is inferred from resource MIME types before the
        // base commit runs, so the later branches see the final class.
        if(_upnpClassId == ITEM) {
            inferClassIdFromMimeType();
        }

        super.commit(parseState);

        // For music and video items, resources announced as http-get image are not media. The
        // first of them becomes the album art if none is set, and all of them are removed.
        // Example: audio/mpeg plus image/jpeg leaves only the audio resource, with the jpeg as
        // album art.
        if(_upnpClassId != ITEM && _upnpClassId != ITEM_IMAGE) {
            Resource albumArtURIResource = null;
            // Matches are collected first and removed after the loop, because removing from
            // _resources while iterating over it would throw.
            List<Resource> bogusResources = new ArrayList<Resource>();
            for (Resource resource : _resources) {
                String protocolInfo = resource.getProtocolInfo();
                if (protocolInfo != null && protocolInfo.startsWith("http-get:*:image/")) {
                    bogusResources.add(resource);
                    if (albumArtURIResource == null) {
                        albumArtURIResource = resource;
                    }
                }
            }

            if (albumArtURIResource != null && _albumArtURI == null) {
                _albumArtURI = albumArtURIResource.getURI();
            }
            for (Resource res : bogusResources) {
                _resources.remove(res);
                log.warning("removed bogus resource: " + res.getProtocolInfo());
            }
        }
        // Image items keep only resources whose lower-cased MIME type is a supported image type;
        // unparsable protocol info drops the resource.
        if(_upnpClassId == ITEM_IMAGE) {
            ArrayList<Resource> resources = new ArrayList<Resource>();
            for (Resource resource : _resources) {
                try {
                    ProtocolInfo info = new ProtocolInfo(resource.getProtocolInfo());
                    String mimeType = info.getMimeType();
                    if (mimeType != null && ImageMimeTypes.isSupportedImageMimeType(mimeType.toLowerCase(Locale.ROOT))) {
                        resources.add(resource);
                    }
                } catch (ProtocolInfoException ignored) {}
            }

            // Assigns a new list, so a list previously handed to setResources no longer belongs to
            // the item.
            _resources = resources;

            if(!_resources.isEmpty()) {
                if(_albumArtURI == null) {
                    // Sorting a copy leaves _resources, and with it the primary first resource, in
                    // its original order.
                    ArrayList<Resource> sortedResources = new ArrayList<>(_resources);
                    Collections.sort(sortedResources, Resource.IMAGE_WIDTH_COMPARATOR);

                    Resource resource = sortedResources.get(0);
                    // if first was not a width 0, find first one that is not
                    for(Resource someResource : sortedResources) {
                        if(someResource.getResolutionWidth() != 0) {
                            resource = someResource;
                            break;
                        }
                    }

                    _albumArtURI = resource.getURI();
                }

                // The thumbnail is the first resource whose protocol info names a JPEG_TN or
                // PNG_TN profile, and the flag records which one it was.
                if(_albumArtURIThumbnail == null) {
                    for (Resource resource : _resources) {
                        String protocolInfo = resource.getProtocolInfo();
                        if(protocolInfo == null) {
                            continue;
                        }
                        if (protocolInfo.contains("JPEG_TN")) {
                            _albumArtURIThumbnail = resource.getURI();
                            _isAlbumArtURIThumbnailJPEG = true;
                            break;
                        } else if (protocolInfo.contains("PNG_TN")) {
                            _albumArtURIThumbnail = resource.getURI();
                            _isAlbumArtURIThumbnailJPEG = false;
                            break;
                        }
                    }
                }
            }
        } else if(_upnpClassId == ITEM_VIDEO) {
            // Only video items get automatic subtitle detection from their resources.
            commitSubtitleURI();
        }

        // trim result to size
        _resources.trimToSize();

        // An item without resources is kept; the warning is only diagnostic.
        if (_resources.isEmpty()) {
            log.warning("item has no resource: " + _title);
        }

        // A literal question mark as album is treated like a missing album.
        if("?".equals(_album)) {
            _album = null;
        }
        if(_album == null) {
            _album = UNKNOWN_ALBUM;
            _albumKey = null;
        } else {
            // With an inferred album artist the key uses the album alone; otherwise album and
            // album artist are joined before encoding, for example album Live with album artist
            // Band encodes LiveBand.
            if(parseState.albumArtistInferred) {
                _albumKey = TimeFormat.urlEncode(_album);
            } else {
                _albumKey = TimeFormat.urlEncode(_album + _albumArtist);
            }
        }

    }

    @Override
    public void setParent(DIDLContainer parent) {
        super.setParent(parent);
        // Only a music album parent passes on its album artist, and only when that artist is
        // non-empty; the album key is then rebuilt from album plus the new artist.
        if(parent == null || parent.getUpnpClassId() != CONTAINER_ALBUM_MUSICALBUM) {
            return;
        }

        // inherit the album artist of the parent container
        if(!StringUtils.isEmpty(parent.getAlbumArtist())) {
            _albumArtist = parent.getAlbumArtist();
            // The key is rebuilt from album plus artist here even when commit had used the album
            // alone because the artist was inferred.
            setAlbumKey(TimeFormat.urlEncode(_album + _albumArtist));
        }
    }

    @Override
    public void setAlbumArtURI(String uri) {
        _albumArtURI = uri;
    }

    public void setAlbumKey(String key) {
        _albumKey = key;
    }


    /**
     * A null argument just finds no match and returns null; the first resource with an equal URI
     * wins.
     */
    public Resource getResourceFromURI(String resourceURI) {
        for (Resource res : _resources) {
            if ( res.getURI().equals(resourceURI))
                return res;
        }
        return null;
    }

    /**
     * Only music, video and image items are playable; plain items and any other class are not.
     */
    @Override
    public boolean isPlayable() {
        // items whose id ends with "unplayable_item" are never playable
        if(_upnpClassId == ITEM_MUSIC && _id.endsWith("unplayable_item")) {
            return false;
        }

        return _upnpClassId == ITEM_MUSIC || _upnpClassId == ITEM_VIDEO || _upnpClassId == ITEM_IMAGE;
    }

    public void setOwnerUdn(String ownerUdn) {
        _ownerUdn = ownerUdn;
    }

    public String getOwnerUdn()  {
        return _ownerUdn;
    }

    /**
     * UDN of the device that served the item; replaceIpAddress looks the device up by it, and the
     * AVTransport metadata leaves it out.
     */
    protected String _ownerUdn;

    /**
     * Parses the item element through the handleTag callbacks; it does not call commit.
     */
    public DIDLItem(XmlPullParser parser, ParseState parseState) throws IOException, XmlPullParserException {
        parse(parser, parseState, "item");
    }

    /**
     * Write order: item start, base object fields, album, track number, ownerUdn without a
     * namespace, caption elements, resources and, if needed, an extra subtitle resource.
     */
    @Override
    public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializeOptions) throws IOException {

        serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
        super.serialize(serializer, serializeOptions);
        XmlPullParserUtils.serializeIfNotNull(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "album", XmlPullParserUtils.stripIllegalXmlChars(_album));
        XmlPullParserUtils.serializeIfNotEqual(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "originalTrackNumber", _originalTrackNumber, -1);

        try {
            // A failure here is only logged, so a bad owner UDN does not abort the whole item.
            XmlPullParserUtils.serializeIfNotNull(serializer, null, "ownerUdn", _ownerUdn);
        } catch (IllegalArgumentException e) {
            log.warning("failed to serialize ownerUdn: " + e);
        }

        // Subtitles are written when no options are given or when the options enable them.
        boolean hasSubtitleURI = (serializeOptions == null || serializeOptions.serializeSubtitles) && _subtitleURI != null;
        if(hasSubtitleURI) {
            // The same URI is written twice, as CaptionInfoEx and as CaptionInfo, both with type
            // srt; parsing reads only CaptionInfoEx back.
            serializer.startTag("http://www.sec.co.kr/", "CaptionInfoEx");
            serializer.attribute("http://www.sec.co.kr/", "type", "srt");
            serializer.text(_subtitleURI);
            serializer.endTag("http://www.sec.co.kr/", "CaptionInfoEx");

            serializer.startTag("http://www.sec.co.kr/", "CaptionInfo");
            serializer.attribute("http://www.sec.co.kr/", "type", "srt");
            serializer.text(_subtitleURI);
            serializer.endTag("http://www.sec.co.kr/", "CaptionInfo");
        }

        boolean subtitleURISerializedInResource = false;
        for (Resource res : _resources) {
            res.serialize(serializer, serializeOptions, hasSubtitleURI ? _subtitleURI : null);
            // Tracks whether any existing resource already points at the subtitle, so a duplicate
            // resource is not added below.
            if(hasSubtitleURI && !subtitleURISerializedInResource) {
                subtitleURISerializedInResource = res.getURI().equals(_subtitleURI);
            }
        }

        // Adds a resource for the subtitle URI, for example with protocol info
        // http-get:*:text/srt:*, or smi/caption when the options request it.
        if(hasSubtitleURI && !subtitleURISerializedInResource) {
            Resource subtitleResource = new Resource(_subtitleURI);
            String mimeType = "text/srt";
            if(serializeOptions != null && serializeOptions.useSmiCaptionMimeType) {
                mimeType = "smi/caption";
            }
            subtitleResource.setProtocolInfo(String.format("http-get:*:%s:*", mimeType));
            subtitleResource.serialize(serializer, null, null);
        }

        serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
    }

    @Override
    protected boolean handleTag(XmlPullParser parser, ParseState parseState) throws IOException, XmlPullParserException {

        // The base class gets the first chance at each tag; true means the tag was consumed, and
        // false lets the caller deal with it.
        if (super.handleTag(parser, parseState)) {
            return true;
        }

        String name = parser.getName();
        if (name.equals("album")) {
            String album = parser.nextText();
            // An empty album element is ignored, so an album read earlier survives.
            if (album.length() > 0) {
                _album = album;
            }
        } else
        if (name.equals("originalTrackNumber")) {
            String sTrackNumber = parser.nextText();
            try {
                _originalTrackNumber = Integer.parseInt(sTrackNumber);
                // Negative numbers become -1, while unparsable text is only logged and leaves the
                // previous value.
                if (_originalTrackNumber < 0)
                    _originalTrackNumber = -1;
            } catch (NumberFormatException e) {
                log.warning("cannot parse track number: " + sTrackNumber);
            }
        } else if (name.equals("res")) {
            try {
                // Resources the Resource constructor rejects as invalid URIs are skipped, so one
                // bad res does not fail the whole item.
                _resources.add(new Resource(parser));
            } catch (Resource.InvalidUriException e) {
                log.warning("skipping unsupported resource: " + e.getMessage());
            }
        } else
        if (name.equals( "ownerUdn")) {
            _ownerUdn = parser.nextText();
        } else
        if (name.equals("CaptionInfoEx")) {
            String subtitleUri = parser.nextText();
            if (subtitleUri.length() > 0) {
                _subtitleURI = subtitleUri;
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean handleDescTag(XmlPullParser parser, String id) throws IOException, XmlPullParserException {

        if(super.handleDescTag(parser, id)) {
            return true;
        } else
        if("subtitles-support".equals(id)) {
            parser.nextTag();
            if (parser.getName().equals("subtitle")) {
                if("srt".equals(parser.getAttributeValue(null, "subtitleFileType"))) {
                    String subtitleUri = parser.nextText();
                    if (subtitleUri.length() > 0) {
                        _subtitleURI = subtitleUri;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public void replaceIpAddress(Registry registry) {
        if(_ownerUdn == null) {
            return;
        }

        RemoteDevice ownerDevice = registry.getRemoteDevice(UDN.valueOf(_ownerUdn), true);
        if(ownerDevice == null) {
            return;
        }

        URL descriptorUrl = ownerDevice.getIdentity().getDescriptorURL();
        if(descriptorUrl == null) {
            return;
        }

        String newUrlHost = descriptorUrl.getHost();
        if(newUrlHost == null) {
            return;
        }

        for (Resource res : _resources) {
            if(isLocalURI(res.getURI())) {
                res.setURI(replaceURLHost(res.getURI(), newUrlHost));
            }
        }

        if(isLocalURI(_albumArtURI)) {
            _albumArtURI = replaceURLHost(_albumArtURI, newUrlHost);
        }

        if(isLocalURI(_albumArtURIThumbnail)) {
            _albumArtURIThumbnail = replaceURLHost(_albumArtURIThumbnail, newUrlHost);
        }

        if(isLocalURI(_subtitleURI)) {
            _subtitleURI = replaceURLHost(_subtitleURI, newUrlHost);
        }

    }

    /**
     * Only URIs whose scheme starts with http are checked with HostUtils; null, other schemes and
     * unparsable URIs yield false, and a parse failure is logged.
     */
    private boolean isLocalURI(String uri) {
        if(uri != null) {
            try {
                URI u = new URI(uri);

                if(u.getScheme() != null && u.getScheme().startsWith("http")) {
                    return HostUtils.isLocalAddress(u.getHost());
                }
            } catch (Exception e) {
                log.severe("Bad URI: " + e);
            }
        }
        return false;
    }

    /**
     * Rebuilds the URL from protocol, port and file (path plus query); on a malformed URL the
     * input is returned unchanged.
     */
    private static String replaceURLHost(String urlstring, String newHost) {
        String newURI = urlstring;
        try {
            URL url = new URL(urlstring);
            newURI = new URL(url.getProtocol(), newHost, url.getPort(), url.getFile()).toString();
        } catch (MalformedURLException e) {
            log.warning("replaceURLHost failed: " + e);
        }
        return newURI;
    }

    /**
     * Uses the parsed track number when present, otherwise a number DIDLUtils finds in the title,
     * and -1 if neither exists.
     */
    public int inferTrackNumber() {
        if(_originalTrackNumber == -1) {
            Integer n = DIDLUtils.parseNumberBeforeDefaultSeparators(_title);
            if(n == null) {
                return -1;
            }
            return n;
        }

        return _originalTrackNumber;
    }

    /**
     * Content key built from title, album artist, artist, album, track number and the first
     * resource's duration; it is a separate method and does not override hashCode or equals.
     */
    public int getHashCode() {
        String key = _title + _albumArtist + _artist + _album + _originalTrackNumber;
        if(!_resources.isEmpty()) {
            key += _resources.get(0).getDuration();
        }
        return key.hashCode();
    }

    /**
     * The uri argument must be non-null, since equals is called on it; the first equal resource
     * wins.
     */
    public Resource findResource(String uri) {
        for(Resource resource : getResources()) {
            if(uri.equals(resource.getURI())) {
                return resource;
            }
        }
        return null;
    }

    public static final String SHOUTCAST_ALBUM_NAME = "SHOUTcast";
    public boolean isSHOUTcast() {
        // Both spellings of the album name mark a SHOUTcast item.
        return SHOUTCAST_ALBUM_NAME.equals(_album) || "Shoutcast".equals(_album);
    }

    public void setSHOUTcast() {
        _album = SHOUTCAST_ALBUM_NAME;
    }

}
