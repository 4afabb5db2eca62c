/*
 * Models one DIDL-Lite object, either an item or a container, and converts it between XML and
 * fields in both directions. Reading goes through parse, which takes the id attributes, passes
 * each child element to handleTag, skips the children it rejects, and then calls commit. commit
 * merges the role-tagged people gathered in a shared ParseState into the artist, composer,
 * performer, conductor and album artist fields. serialize writes those fields back as attributes
 * and dc/upnp child elements, shaped by optional SerializeOptions. The numeric class id links both
 * directions: containers go through two static maps, and items go through prefix rules.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLObject {
    private static final Logger log = Logger.getLogger(DIDLObject.class.getName());

    /**
     * Container class ids run from 0 to 4 and item ids from 99 to 102. getClassIdFromString and
     * getClassStringFromId translate between these ids and UPnP class strings.
     */
    public static final int  CONTAINER = 0;
    public static final int  CONTAINER_ALBUM_MUSICALBUM = 1;
    public static final int  CONTAINER_PERSON_MUSICARTIST = 2;
    public static final int  CONTAINER_GENRE_MUSICGENRE = 3;
    public static final int  CONTAINER_PLAYLIST = 4;

    /**
     * Returned by getClassIdFromString only for the class string "dummy".
     */
    public static final int INVALID_CLASS_ID = -1;
    public static final int ITEM = 99;
    public static final int ITEM_MUSIC = 100;
    public static final int ITEM_VIDEO = 101;
    public static final int ITEM_IMAGE = 102;

    /**
     * Both musicAlbum spellings map to CONTAINER_ALBUM_MUSICALBUM, so parsing accepts either one.
     */
    protected static HashMap<String, Integer> _toContainerUpnpClassId = new HashMap<String, Integer>();

    static {
        _toContainerUpnpClassId.put("object.container", CONTAINER);
        _toContainerUpnpClassId.put("object.container.album.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
        _toContainerUpnpClassId.put("object.container.music.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
        _toContainerUpnpClassId.put("object.container.person.musicArtist", CONTAINER_PERSON_MUSICARTIST);
        _toContainerUpnpClassId.put("object.container.genre.musicGenre", CONTAINER_GENRE_MUSICGENRE);
        _toContainerUpnpClassId.put("object.container.playlistContainer", CONTAINER_PLAYLIST);
    }

    /**
     * Reverse of the map above, filled by the static block at the end of the class. Two strings
     * share id 1, so only one of them is kept here, and HashMap iteration order decides which.
     */
    protected static HashMap<Integer, String> _toContainerUpnpClassString = new HashMap<Integer, String>();

    /**
     * Set by commitArtistInfo when no AlbumArtist role was present and the value was derived.
     * serialize then leaves the AlbumArtist element out.
     */
    protected boolean _isInferredAlbumArtist = false;
    /**
     * -1 means no class has been parsed yet, the same value as INVALID_CLASS_ID.
     */
    protected int _upnpClassId = -1; // belongs to {CONTAINER, CONTAINER_ALBUM_MUSICALBUM, ... ITEM, ITEM_MUSIC, ITEM_IMAGE}
    /**
     * -1 means unset, in which case getIconUpnpClassId falls back to _upnpClassId.
     */
    protected int _iconUpnpClassId = -1; // belongs to {CONTAINER, CONTAINER_ALBUM_MUSICALBUM, ... ITEM, ITEM_MUSIC, ITEM_IMAGE}

    /**
     * Used for id and parentID whenever the attribute is absent.
     */
    public static String UNKNOWN_ID = "-1";
    protected String _id = UNKNOWN_ID;
    protected String _parentID = UNKNOWN_ID;

    /**
     * Same text as UNKNOWN_TITLE, so isUnknownTitle is true until a non-empty title is parsed or
     * set.
     */
    protected String _title = "Unknown Title";
    protected String _albumArtURI;
    protected String _albumArtURIThumbnail;
    /**
     * Defaults to true, and the one-argument thumbnail setter leaves it unchanged.
     */
    protected boolean _isAlbumArtURIThumbnailJPEG = true;
    protected String _artist;
    protected String _albumArtist;
    protected String _composer;
    protected String _performer;
    protected String _conductor;
    /**
     * Starts empty rather than null so handleTag can test its length to decide whether to insert
     * the "; " separator.
     */
    protected String _genre = "";
    protected String _publisher;
    protected String _creator;
    protected String _date;
    /**
     * Derived from the first four characters of the date in handleTag. It stays null when no
     * usable date was parsed.
     */
    protected Integer _year;
    protected String _description;
    protected String _longDescription;
    QobuzMetadata _qobuzMetadata;

    public boolean isInferredAlbumArtist() {
        return _isInferredAlbumArtist;
    }

    public void setParent(DIDLContainer parent) {
        this._parent = parent;
    }

    public DIDLContainer getParent() {
        return _parent;
    }

    protected DIDLContainer _parent = null;

    public QobuzMetadata getQobuzMetadata() {
        return _qobuzMetadata;
    }

    /**
     * No method here clears this flag once it is set.
     */
    private boolean _albumArtURIFailed = false;

    public boolean getAlbumArtURIFailed() { return _albumArtURIFailed; }

    public void setAlbumArtURIFailed() {
        _albumArtURIFailed = true;
    }

    public String getAlbumArtist() {
        return _albumArtist;
    }

    public String getArtist() {
        return _artist;
    }

    public String getPublisher() { return _publisher; }

    public void setArtist(String artist) {
        _artist = artist;
    }

    public String getPerformer() {
        return _performer;
    }

    public String getComposer() {
        return _composer;
    }

    public String getConductor() {
        return _conductor;
    }

    public String getGenre() {
        return _genre;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getParentId() {
        return _parentID;
    }

    public void setParentId(String parentId) {
        _parentID = parentId;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getLongDescription() {
        return _longDescription;
    }

    /**
     * Joins the short and long descriptions with two HTML line breaks and drops the long one when
     * it equals the result so far. For example, "A" and "B" give "A<br><br>B", "A" and "A" give
     * "A", and two nulls give "".
     */
    public String getAggregatedDescription() {
        String ret  ="";
        if (getDescription() != null)
            ret += getDescription();

        String longDescription = getLongDescription();
        if (longDescription != null && !longDescription.equals(ret)) {
            if (!StringUtils.isEmpty(ret))
                ret += "<br><br>";
            ret += longDescription;
        }

        return ret;
    }

    public int getUpnpClassId() {
        return _upnpClassId;
    }

    /**
     * -1 means no separate icon class was set, so the real class is used instead.
     */
    public int getIconUpnpClassId() {
        if (_iconUpnpClassId != -1)
            return _iconUpnpClassId;
        return _upnpClassId;
    }

    public void setUpnpClassId(int classId) {
        _upnpClassId = classId;
    }

    public void setIconUpnpClassId(int classId) {
        _iconUpnpClassId = classId;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setLongDescription(String longDescription) {
        _longDescription = longDescription;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /**
     * isItem, commit, getClassStringFromId and getClassIdFromString all branch on this value, so
     * with false the object is handled as an item.
     */
    public boolean isContainer() {
        return false;
    }

    public boolean isItem() {
        return !isContainer();
    }

    public boolean isAudioOrVideo() {
        return isAudio() || isVideo();
    }

    /**
     * After parsing, any class string starting with object.item.audioItem yields ITEM_MUSIC, so
     * all audio items count here.
     */
    public boolean isAudio() {
        return _upnpClassId == DIDLObject.ITEM_MUSIC;
    }

    public boolean isVideo() {
        return _upnpClassId == DIDLObject.ITEM_VIDEO;
    }

    public boolean isImage() {
        return _upnpClassId == DIDLObject.ITEM_IMAGE;
    }

    public String toString() {
        return _title;
    }

    public String getAlbumArtURI() {
        return _albumArtURI;
    }

    public void setAlbumArtURI(String albumArtURI) {
        _albumArtURI = albumArtURI;
    }

    public String getAlbumArtURIThumbnail() {
        return _albumArtURIThumbnail;
    }

    public boolean isAlbumArtURIThumbnailJPEG() {
        return _isAlbumArtURIThumbnailJPEG;
    }

    /**
     * bJPEG picks the thumbnail profile that serialize writes: JPEG_TN when true, PNG_TN when
     * false.
     */
    public void setAlbumArtURIThumbnail(String albumArtURIThumbnail, boolean bJPEG) {
        _albumArtURIThumbnail = albumArtURIThumbnail;
        _isAlbumArtURIThumbnailJPEG = bJPEG;

    }
    public void setAlbumArtURIThumbnail(String albumArtURIThumbnail) {
        _albumArtURIThumbnail = albumArtURIThumbnail;
    }

    /**
     * Prefers the thumbnail and falls back to the full URI. The result is null when neither is
     * set.
     */
    public String getLowestResolutionAlbumArtURI() {
        if (_albumArtURIThumbnail != null)
            return _albumArtURIThumbnail;

        return _albumArtURI;
    }

    /**
     * Mirror of the method above: the full URI is preferred and the thumbnail is the fallback.
     */
    public String getHighestResolutionAlbumArtURI() {
        if (_albumArtURI != null)
            return _albumArtURI;

        return _albumArtURIThumbnail;
    }


    public boolean hasAlbumArtURIThumbnail() {
        return _albumArtURIThumbnail != null;
    }

    /**
     * Writes attributes first and then child elements, so the caller must already have opened the
     * enclosing element, because attributes can only follow startTag directly. restricted is
     * always written as 1.
     */
    public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializeOptions) throws IOException {
        serializer.attribute(null, "id", XmlPullParserUtils.stripIllegalXmlChars(_id));
        serializer.attribute(null, "parentID", XmlPullParserUtils.stripIllegalXmlChars(_parentID));
        serializer.attribute(null, "restricted", "1");

        XmlPullParserUtils.serializeIfNotNull(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "class", getClassStringFromId(_upnpClassId));
        XmlPullParserUtils.serializeIfNotNull(serializer, "http://purl.org/dc/elements/1.1/", "title", XmlPullParserUtils.stripIllegalXmlChars(_title));
        XmlPullParserUtils.serializeIfNotNull(serializer, "http://purl.org/dc/elements/1.1/", "creator", XmlPullParserUtils.stripIllegalXmlChars(_creator == null? _artist : _creator));

        serializeArtist(serializer, null, _artist);

        // Null options write everything, extended roles and publisher included.
        if (serializeOptions == null || serializeOptions.serializeExtendedMetadata) {
            serializeArtist(serializer, "Composer", _composer);
            serializeArtist(serializer, "Conductor", _conductor);
            serializeArtist(serializer, "Performer", _performer);

            // A derived album artist is not written, so parsing the output again finds no
            // AlbumArtist role and derives it again.
            if (!_isInferredAlbumArtist)
                serializeArtist(serializer, "AlbumArtist", _albumArtist);

            XmlPullParserUtils.serializeIfNotNull(serializer, "http://purl.org/dc/elements/1.1/", "publisher", XmlPullParserUtils.stripIllegalXmlChars(_publisher));
        }

        // The full-size art uses the profile from the options, if one is given, while the
        // thumbnail below always gets a thumbnail profile. Both can appear as separate albumArtURI
        // elements.
        if (!XmlPullParserUtils.isNullOrEmpty(_albumArtURI)) {
            serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");

            if (serializeOptions != null) {
                String serializeProfileID = serializeOptions.albumArtProfileID;
                if (serializeProfileID != null)
                    serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", serializeProfileID);
            }
            serializer.text(XmlPullParserUtils.stripIllegalXmlChars(_albumArtURI));
            serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
        }

        if (!XmlPullParserUtils.isNullOrEmpty(_albumArtURIThumbnail)) {
            serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");

            if (_isAlbumArtURIThumbnailJPEG)
                serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "JPEG_TN");
            else
                serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "PNG_TN");

            serializer.text(XmlPullParserUtils.stripIllegalXmlChars(_albumArtURIThumbnail));
            serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
        }

        // _genre may hold several genres joined with "; " by handleTag, and all of them go out as
        // a single element.
        XmlPullParserUtils.serializeIfNotNull(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "genre", XmlPullParserUtils.stripIllegalXmlChars(_genre));
        XmlPullParserUtils.serializeIfNotNull(serializer, "http://purl.org/dc/elements/1.1/", "date", XmlPullParserUtils.stripIllegalXmlChars(_date));
        XmlPullParserUtils.serializeIfNotNull(serializer, "http://purl.org/dc/elements/1.1/", "description", XmlPullParserUtils.stripIllegalXmlChars(_description));
        XmlPullParserUtils.serializeIfNotNull(serializer, "http://purl.org/dc/elements/1.1/", "longDescription", XmlPullParserUtils.stripIllegalXmlChars(_longDescription));

        // qobuz <desc id="qobuz" nameSpace="urn:schemas-bubblesoftapps-com:BubbleUPnP/">
        if (_qobuzMetadata != null && (serializeOptions == null || serializeOptions.serializeQobuzMetadata))
            _qobuzMetadata.serialize2(serializer);
    }

    /**
     * A null or empty artist writes nothing. A null or empty role writes a plain upnp:artist,
     * which ArtistInfo.isMainArtist treats as the main artist when read back.
     */
    private void serializeArtist(XmlSerializer serializer, String role, String artist) throws IOException {

        if (XmlPullParserUtils.isNullOrEmpty(artist))
            return;

        serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");

        // <upnp:artist role="Composer">Neil Young</upnp:artist>
        if (role != null && role.length() > 0)
            serializer.attribute(null, "role", XmlPullParserUtils.stripIllegalXmlChars(role));
        serializer.text(XmlPullParserUtils.stripIllegalXmlChars(artist));
        serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
    }

    /**
     * The id argument is used only for containers, where an id missing from the reverse map yields
     * null. Items are mapped from _upnpClassId, and ITEM or any other unlisted id gives
     * object.item.
     */
    private String getClassStringFromId(int id) {

        if (isContainer())
            return _toContainerUpnpClassString.get(id);
        else {
            if (_upnpClassId == ITEM_MUSIC)
                return "object.item.audioItem.musicTrack";
            if (_upnpClassId == ITEM_VIDEO)
                return "object.item.videoItem";
            if (_upnpClassId == ITEM_IMAGE)
                return "object.item.imageItem";

            return "object.item";
        }
    }

    /**
     * Containers look up the exact string and fall back to CONTAINER for unknown strings. Items
     * match by prefix, so object.item.audioItem.musicTrack and
     * object.item.audioItem.audioBroadcast both become ITEM_MUSIC. "dummy" gives INVALID_CLASS_ID,
     * and anything else gives ITEM with a warning.
     */
    private int getClassIdFromString(String s) {

        if (isContainer()) {
            Integer id = _toContainerUpnpClassId.get(s);
            return id == null ? DIDLObject.CONTAINER : id;
        }

        if (s.startsWith("object.item.audioItem"))
            return ITEM_MUSIC;
        if (s.startsWith("object.item.videoItem"))
            return ITEM_VIDEO;
        if (s.startsWith("object.item.imageItem"))
            return ITEM_IMAGE;

        if (s.equals("dummy")) {
            log.warning("skipping item with invalid class: " + s);
            return INVALID_CLASS_ID;
        }

        log.warning("getClassIdFromString: unmanaged class id: " + s);
        return ITEM;
    }


    /**
     * One upnp:artist entry with its optional role. It is held in ParseState until
     * commitArtistInfo sorts entries by role.
     */
    static class ArtistInfo {
        public ArtistInfo() {
        }

        public ArtistInfo(String role, String value) {
            this.role = role;
            this.value = value;
        }

        public String role;
        public String value = "";

        /**
         * The role is read before nextText because nextText moves the parser to the end tag, where
         * the start tag's attributes are no longer available.
         */
        public ArtistInfo(XmlPullParser xpp) throws IOException, XmlPullParserException {
            role = xpp.getAttributeValue(null, "role");
            value = xpp.nextText();
        }

        public boolean isAlbumArtist() {
            return role != null && role.equals("AlbumArtist");
        }

        public boolean isPerformer() {
            return role != null && role.equals("Performer");
        }

        public boolean isComposer() {
            return role != null && role.equals("Composer");
        }

        public boolean isConductor() {
            return role != null && role.equals("Conductor");
        }

        /**
         * A missing or empty role counts as the main artist. A role other than the four named ones
         * matches no predicate, so commitArtistInfo ignores that entry.
         */
        public boolean isMainArtist() {
            return role == null || role.length() == 0;
        }
    }

    /**
     * Keeps a creator's text for the artist fallback in commitArtistInfo, which uses the first one
     * only.
     */
    static class CreatorInfo {
        public CreatorInfo() {
        }

        public String value = "";

        public CreatorInfo(XmlPullParser xpp) throws IOException, XmlPullParserException {
            value = xpp.nextText();
        }
    }

    /**
     * upnp:author entry. commitArtistInfo consults only those with the Composer role, as a
     * fallback composer.
     */
    static class AuthorInfo {
        public AuthorInfo() {
        }

        public String value;
        public String role;

        public AuthorInfo(XmlPullParser xpp) throws IOException, XmlPullParserException {
            role = xpp.getAttributeValue(null, "role");
            value = xpp.nextText();
        }

        public boolean isComposer() {
            return role != null && role.equals("Composer");
        }
    }

    /**
     * Collects role-tagged people from one object's children between handleTag and commit. When
     * one instance is reused across objects, reset must be called before each object, or earlier
     * entries are merged into the next object's fields.
     */
    static class ParseState {
        public ArrayList<ArtistInfo> artists = new ArrayList<ArtistInfo>();
        public ArrayList<CreatorInfo> creators = new ArrayList<CreatorInfo>();
        public ArrayList<AuthorInfo> authors = new ArrayList<AuthorInfo>();
        /**
         * Set together with _isInferredAlbumArtist so the holder of the state can see it, and
         * cleared by reset.
         */
        public boolean albumArtistInferred = false;

        public void reset() {
            artists.clear();
            creators.clear();
            authors.clear();
            albumArtistInferred = false;
        }
    }

    /**
     * Requires the parser to be on the start tag named endTag in the DIDL-Lite namespace, for
     * example item, and leaves it on the matching end tag. commit runs once after all children so
     * role merging sees every artist entry, whatever their order.
     */
    protected void parse(XmlPullParser xpp, ParseState parseState, String endTag) throws IOException, XmlPullParserException {

        // --------------------------------------------------------------------------------
        // <item id="2274" parentID="2189" restricted="1" searchable="true">
        // --------------------------------------------------------------------------------

        xpp.require(XmlPullParser.START_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", endTag);

        handleAttributes(xpp);

        // The loop stops at the first END_TAG, which is the object's own end tag because each
        // handled or skipped child is consumed through its own end tag.
        for (int event = nextTag(xpp); event != XmlPullParser.END_TAG; event = nextTag(xpp)) {
            if (handleTag(xpp, parseState) == false) {
                // skip unhandled element
                XmlPullParserUtils.skipTag(xpp, xpp.getName());
            }

        }

        commit(parseState);

        xpp.require(XmlPullParser.END_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", endTag);
    }

    /**
     * Accepts any single text event between elements, not only whitespace. Any other non-tag
     * event, such as END_DOCUMENT, throws.
     */
    private int nextTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
        int event = xpp.next();
        // skip a single text event between tags
        if (event == XmlPullParser.TEXT)
            event = xpp.next();
        if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG)
            throw new XmlPullParserException("expected start or end tag", xpp, null);

        return event;
    }

    /**
     * Missing id or parentID attributes become UNKNOWN_ID, so neither field is null after parsing.
     */
    protected void handleAttributes(XmlPullParser xpp) {

        _id = xpp.getAttributeValue(null, "id");
        if (_id == null)
            _id = UNKNOWN_ID;

        _parentID = xpp.getAttributeValue(null, "parentID");
        if (_parentID == null)
            _parentID = UNKNOWN_ID;
    }

    /**
     * Ranks rise with size from TN to LRG, and UNKNOWN is ranked highest at 100. So in handleTag
     * an art URI without a recognized profile outranks every known profile.
     */
    public static int AA_PROFILE_TN = 0;
    public static int AA_PROFILE_SM = 1;
    public static int AA_PROFILE_MED = 2;
    public static int AA_PROFILE_LRG = 3;
    public static int AA_PROFILE_UNKNOWN = 100;

    /**
     * -1 is below every rank, so the first valid art URI is always taken.
     */
    private int _albumArtURIProfileId = -1;

    /**
     * Matches by suffix, so JPEG_TN and PNG_TN both give TN. A null or empty profile gives
     * UNKNOWN.
     */
    private static int getAAProfile(String profileID) {
        if (!StringUtils.isEmpty(profileID)) {
            if (profileID.endsWith("_TN"))
                return AA_PROFILE_TN;
            if (profileID.endsWith("_SM"))
                return AA_PROFILE_SM;
            if (profileID.endsWith("_MED"))
                return AA_PROFILE_MED;
            if (profileID.endsWith("_LRG"))
                return AA_PROFILE_LRG;
        }
        return AA_PROFILE_UNKNOWN;
    }

    /**
     * Dispatches on xpp.getName(). Every handled branch must consume its element through the end
     * tag, because parse reads the next sibling right after. Returns false for unhandled names so
     * parse skips them.
     */
    protected boolean handleTag(XmlPullParser xpp, ParseState parseState) throws IOException, XmlPullParserException {
        String tag = xpp.getName();

        boolean bHandled = true;

        if (tag.equals("class")) {
            String cls = xpp.nextText();
            _upnpClassId = getClassIdFromString(cls);

        } else if (tag.equals("title")) {
            String title = xpp.nextText();
            // An empty title keeps the previous value, which is "Unknown Title" by default.
            if (title.length() > 0)
                _title = title;

        } else if (tag.equals("albumArtURI")) {
            String profileID = xpp.getAttributeValue(null, "profileID");
            String albumArtURI = xpp.nextText().trim();

            if (albumArtURI.length() > 0) {
                try {
                    //noinspection ResultOfObjectAllocationIgnored
                    new URL(albumArtURI);

                    int profile = getAAProfile(profileID);
                    // Keeps the highest-ranked URI, and on equal rank the first one stays.
                    // Example: JPEG_TN then JPEG_LRG. The first sets _albumArtURI at rank 0 and
                    // also the thumbnail. The second replaces _albumArtURI because 3 > 0, and the
                    // thumbnail is kept.
                    if (_albumArtURI == null || profile > _albumArtURIProfileId) {
                        _albumArtURI = albumArtURI;
                        _albumArtURIProfileId = profile;
                    }
                    // Only the first TN-ranked URI becomes the thumbnail. The JPEG flag is true
                    // only for exactly JPEG_TN, so PNG_TN or other _TN profiles set it false.
                    if (_albumArtURIThumbnail == null) {
                        if (profile == AA_PROFILE_TN) {
                            _isAlbumArtURIThumbnailJPEG = "JPEG_TN".equals(profileID);
                            _albumArtURIThumbnail = albumArtURI;
                        }
                    }
                } catch (MalformedURLException e) {
                    log.warning("invalid URL: " + e);
                }
            }
        } else if (tag.equals("albumArtist")) {
            // <upnp:albumArtist>Eric Clapton</upnp:albumArtist>

            String artist = xpp.nextText();
            // Stored as an AlbumArtist role so commitArtistInfo treats it the same as upnp:artist
            // role="AlbumArtist". Empty values are dropped.
            if (artist.length() > 0)
                parseState.artists.add(new ArtistInfo("AlbumArtist", artist));

        } else if (tag.equals("artist")) {
            ArtistInfo artistInfo = new ArtistInfo(xpp);
            parseState.artists.add(artistInfo);

        } else if (tag.equals("creator")) {
            CreatorInfo creatorInfo = new CreatorInfo(xpp);
            parseState.creators.add(creatorInfo);
            if (creatorInfo.value.startsWith("http://"))
                _creator = creatorInfo.value;

        } else if (tag.equals("author")) {
            AuthorInfo authorInfo = new AuthorInfo(xpp);
            parseState.authors.add(authorInfo);

        } else if (tag.equals("genre")) {

            // Repeated genre elements accumulate. For example, Rock then Blues gives "Rock;
            // Blues".
            if (_genre.length() == 0)
                _genre = xpp.nextText();
            else
                _genre += "; " + xpp.nextText();

        } else if (tag.equals("creator")) {
            _creator = xpp.nextText();

            if (_creator != null && !_creator.startsWith("http://")) {
                _creator = null;
            }

        } else if (tag.equals("date")) {
            String date = xpp.nextText();
            if (date.length() > 0) {
                _date = date;

                // The year comes from the first four characters, so 1998-05-01 gives 1998. A
                // non-numeric prefix leaves _year as it was.
                if (_date.length() >= 4) {
                    try {
                        _year = Integer.parseInt(_date.substring(0, 4));
                    } catch (NumberFormatException e) {
                        // NOP
                    }
                }
            }

        } else if (tag.equals("publisher")) {
            String publisher = xpp.nextText();
            if (publisher.length() > 0)
                _publisher = publisher;

        } else if (tag.equals("description")) {
            _description = xpp.nextText();

        } else if (tag.equals("longDescription")) {
            _longDescription = xpp.nextText();

        } else if (tag.equals("desc")) {

            // After handleDescTag reads what it recognizes, skipTag is called to move past the
            // desc element, as parse expects.
            String id = xpp.getAttributeValue(null, "id");

            handleDescTag(xpp, id);
            XmlPullParserUtils.skipTag(xpp, "desc");
        } else {
            bHandled = false;
        }

        return bHandled;
    }

    /**
     * Only a desc whose id is the literal below is read. The return value reports whether it was
     * recognized, and handleTag does not use it.
     */
    protected boolean handleDescTag(XmlPullParser xpp, String id) throws IOException, XmlPullParserException {
        if ("qobuz".equals(id)) {
            _qobuzMetadata = new QobuzMetadata(xpp);
            return true;
        }
        return false;
    }

    /**
     * Artist roles are merged only for items and music albums. Other containers leave the
     * ParseState lists unused.
     */
    public void commit(ParseState parseState) {
        if (isItem() || _upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
            commitArtistInfo(parseState);
        }
    }

    /**
     * Explicit roles are applied first, then author composers, then fallbacks. Example: Performer
     * A and Composer B, with no main artist. _artist becomes A from the performer, and with no
     * AlbumArtist role _albumArtist is derived as A and the derived flag is set.
     */
    private void commitArtistInfo(ParseState parseState) {

        // Composer and performer are cleared before the loop so their ", " joins start from
        // nothing.
        _composer = null;
        _performer = null;

        // Several entries with the same role are joined with ", ", except AlbumArtist, where the
        // last entry wins.
        for (ArtistInfo ai : parseState.artists) {
            if (ai.isAlbumArtist()) {
                _albumArtist = ai.value;
            } else if (ai.isComposer()) {
                if (_composer == null)
                    _composer = ai.value;
                else
                    _composer += ", " + ai.value;

            } else if (ai.isPerformer()) {
                if (_performer == null)
                    _performer = ai.value;
                else
                    _performer += ", " + ai.value;

            } else if (ai.isConductor()) {
                if (_conductor == null)
                    _conductor = ai.value;
                else
                    _conductor += ", " + ai.value;

            } else if (ai.isMainArtist()) {
                if (_artist == null)
                    _artist = ai.value;
                else
                    _artist += ", " + ai.value;
            }
        }

        // With no Composer role, the first author whose role is Composer supplies the composer.
        if (_composer == null) {
            for (AuthorInfo authorInfo : parseState.authors) {
                if (authorInfo.isComposer()) {
                    _composer = authorInfo.value;
                    break;
                }
            }
        }

        // A composer containing "Unknown" anywhere in its text is treated as absent.
        if (_composer != null) {
            if (_composer.contains("Unknown"))
                _composer = null;
        }

        if (_artist == null && _performer != null) {
            _artist = _performer;
        }

        if (_artist == null && !parseState.creators.isEmpty()) {
            _artist = parseState.creators.get(0).value;
        }


        // Fallback chain for the album artist: artist, then composer, then performer, then "". The
        // album artist is therefore never null after this block.
        if (_albumArtist == null) {
            _isInferredAlbumArtist = true;
            parseState.albumArtistInferred = true;
            // if no album artist specified, use item artist as album artist
            _albumArtist = _artist;
            if (_albumArtist == null) {
                _albumArtist = _composer;
                if (_albumArtist == null) {
                    _albumArtist = _performer;
                    if (_albumArtist == null)
                        _albumArtist = "";
                }
            }
        }

        // With no artist from roles, performer or creators, the artist takes the album artist's
        // value.
        if (_artist == null) {
            _artist = _albumArtist;
        }

        // unset composer if same as item artist (i.e. composer)
        if (_artist != null && _artist.equals(_composer))
            _composer = null;
    }


    public static final String UNKNOWN_ARTIST = "";
    public static final String UNKNOWN_TITLE = "Unknown Title";

    /**
     * A null or empty artist counts as unknown, which also covers the "" that commitArtistInfo
     * falls back to.
     */
    public boolean isUnknownArtist() {
        return _artist == null || _artist.length() == 0 || _artist.equals(UNKNOWN_ARTIST);
    }

    public boolean isUnknownTitle() {
        return _title.equals(UNKNOWN_TITLE);
    }


    public boolean isPlayable() {
        return true;
    }

    /**
     * Requires an object that is not DIDLItem.NullItem, a music class, and both a known artist and
     * a known title.
     */
    public boolean isDefinedMusicItem() {
        return this != DIDLItem.NullItem && _upnpClassId == ITEM_MUSIC && !isUnknownArtist() && !isUnknownTitle();
    }

    public Integer getYear() {
        return _year;
    }

    /**
     * Reads two children of a desc element by position, not by name. The first child's text
     * becomes maximumSamplingRate and the second's becomes maximumBitDepth.
     */
    public static class QobuzMetadata {
        public final String maximumSamplingRate;
        public String maximumBitDepth;


        /**
         * Each nextTag moves to the next child's start tag and nextText consumes it through its
         * end tag. The parser is left on the second child's end tag.
         */
        public QobuzMetadata(XmlPullParser xpp) throws IOException, XmlPullParserException {
            xpp.nextTag();
            maximumSamplingRate = xpp.nextText();
            xpp.nextTag();
            maximumBitDepth = xpp.nextText();
        }

        /**
         * Writes a desc element with fixed id and nameSpace attributes, and the two values as
         * unprefixed children.
         */
        public void serialize2(XmlSerializer serializer) throws IOException {
            // <desc id="qobuz" nameSpace="urn:schemas-bubblesoftapps-com:BubbleUPnP/">
            serializer.startTag(null, "desc");
            serializer.attribute(null, "id", "qobuz");
            serializer.attribute(null, "nameSpace", "urn:schemas-bubblesoftapps-com:BubbleUPnP/");

            XmlPullParserUtils.serializeIfNotNull(serializer, null, "maximumSamplingRate", maximumSamplingRate);
            XmlPullParserUtils.serializeIfNotNull(serializer, null, "maximumBitDepth", maximumBitDepth);

            serializer.endTag(null, "desc");
        }
    }

    static {
        // Java runs static initializers in textual order, so this block sees the forward map
        // already filled by the first block.
        for ( Map.Entry<String, Integer> e : _toContainerUpnpClassId.entrySet() )
            _toContainerUpnpClassString.put(e.getValue(), e.getKey());
    }
}
