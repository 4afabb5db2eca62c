/*
 * Tests DIDL-Lite parsing and writing against one shared document, ITEMS, whose items and
 * container each carry a case: several artist roles, art URIs with DLNA profiles, resources with
 * good and bad attributes, an unknown class, a subtitle and a Qobuz desc block. Parsing is checked
 * value by value. Serialization is then checked for a stable round trip, for the trimmed form sent
 * as an AV transport URI, and for how each SerializeOptions flag rewrites protocolInfo and
 * subtitles. The last test feeds edge cases and malformed XML. Each test parses ITEMS afresh with
 * DIDLLite.create, so changes one test makes to its objects stay local to it.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.TestData;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xmlpull.v1.XmlPullParserException;

class DIDLLiteTest {
    /**
     * Item 1 is the rich case, item 2 has a bare object.item class and only dc:creator, item 3 has
     * an unknown class, item 4 is a video with a sec:CaptionInfoEx subtitle, and the container
     * carries a childCount and an AlbumArtist role. The replace adds the sec namespace declaration
     * to the opening tag from TestData so that item 4's sec: prefix resolves.
     */
    static final String ITEMS = TestData.DIDL_OPEN.replace(">", " xmlns:sec=\"http://www.sec.co.kr/\">")
            + "<item id=\"1\" parentID=\"10\"><dc:title>Harvest Moon</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<upnp:artist>Neil Young</upnp:artist><upnp:artist role=\"Composer\">N. Young</upnp:artist><upnp:artist role=\"Performer\">Crazy Horse</upnp:artist>"
            + "<upnp:album>Harvest Moon</upnp:album><upnp:genre>Rock</upnp:genre><upnp:genre>Folk</upnp:genre><dc:date>1992-11-02</dc:date>"
            + "<upnp:albumArtURI dlna:profileID=\"PNG_TN\">http://192.168.1.2/tn.png</upnp:albumArtURI>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_LRG\">http://192.168.1.2/large.jpg</upnp:albumArtURI>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">http://192.168.1.2/small.jpg</upnp:albumArtURI>"
            + "<upnp:originalTrackNumber>4</upnp:originalTrackNumber>"
            + "<res protocolInfo=\"http-get:*:application/octet-stream:*\" duration=\"0:05:03.250\" bitrate=\"128\" sampleFrequency=\"44100\" nrAudioChannels=\"2\" bitsPerSample=\"16\" size=\"2048\">http://192.168.1.2/t4.flac?id=4</res>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"5:03\" bitrate=\"abc\">http://192.168.1.2/t4.mp3</res>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">ftp://192.168.1.2/t4.mp3</res>"
            + "<res protocolInfo=\"http-get:*:image/jpeg:*\">http://192.168.1.2/cover.jpg</res>"
            + "<desc id=\"qobuz\" nameSpace=\"urn:schemas-bubblesoftapps-com:BubbleUPnP/\"><maximumSamplingRate>96</maximumSamplingRate><maximumBitDepth>24</maximumBitDepth></desc></item>"
            + "<item id=\"2\" parentID=\"10\"><dc:title>Unclassed</dc:title><upnp:class>object.item</upnp:class><dc:creator>Someone</dc:creator>"
            + "<res protocolInfo=\"http-get:*:audio/x-wav:DLNA.ORG_OP=01\">http://192.168.1.2/u.wav</res></item>"
            + "<item id=\"3\"><dc:title>Bad</dc:title><upnp:class>dummy</upnp:class></item>"
            + "<item id=\"4\"><dc:title>Movie</dc:title><upnp:class>object.item.videoItem</upnp:class><sec:CaptionInfoEx sec:type=\"srt\">http://192.168.1.2/m.srt</sec:CaptionInfoEx>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\" resolution=\"1920x1080\">http://192.168.1.2/m.mp4</res></item>"
            + "<container id=\"10\" parentID=\"0\" childCount=\"12\"><dc:title>Albums</dc:title><upnp:class>object.container</upnp:class><upnp:artist role=\"AlbumArtist\">Neil Young</upnp:artist></container>"
            + "</DIDL-Lite>";

    @Test
    void parseItemsAndContainers() throws Exception {
        DIDLLite didl = DIDLLite.create(ITEMS);
        // There are four item elements but three items are expected: item 3, whose class is dummy,
        // is dropped and cannot be looked up by id either, while the container is counted apart.
        assertEquals(3, didl.getItems().size());
        assertNull(didl.getObjectById("3"));

        DIDLItem track = didl.getItems().get(0);
        // The upnp:artist without a role attribute is the artist, and the Composer and Performer
        // roles fill their own getters.
        assertEquals("Neil Young", track.getArtist());
        assertEquals("N. Young", track.getComposer());
        assertEquals("Crazy Horse", track.getPerformer());
        // No AlbumArtist role is on this item, so the album artist is expected to come from the
        // artist and be flagged as inferred; parseRules checks the explicit case.
        assertEquals("Neil Young", track.getAlbumArtist());
        assertTrue(track.isInferredAlbumArtist());
        // The album key is the album title with the space encoded as a plus, so Harvest Moon
        // becomes Harvest+Moon; an item without an album gets null, as the unclassed item shows.
        assertEquals("Harvest+Moon", track.getAlbumKey());
        // Repeated upnp:genre elements are joined in document order with a semicolon and a space.
        assertEquals("Rock; Folk", track.getGenre());
        // The year is the first part of dc:date, 1992 from 1992-11-02.
        assertEquals(1992, track.getYear());
        // Of the three art URIs, the JPEG_LRG one is expected as the main art and the PNG_TN one
        // as the thumbnail, JPEG_SM is used for neither, and the thumbnail's PNG profile makes the
        // JPEG check false.
        assertEquals("http://192.168.1.2/large.jpg", track.getAlbumArtURI());
        assertEquals("http://192.168.1.2/tn.png", track.getAlbumArtURIThumbnail());
        assertFalse(track.isAlbumArtURIThumbnailJPEG());
        assertEquals(4, track.getOriginalTrackNumber());
        // The desc block in the BubbleUPnP namespace is read into Qobuz metadata that keeps its
        // values as text, so the bit depth is the string 24.
        assertEquals("24", track.getQobuzMetadata().maximumBitDepth);

        List<Resource> resources = track.getResources();
        // Four res elements give two resources: the ftp URL and the image/jpeg one are not kept.
        assertEquals(2, resources.size());
        Resource flac = resources.get(0);
        // The res declares application/octet-stream, yet audio/x-flac is expected, matching the
        // .flac before the query in its URL.
        assertEquals("http-get:*:audio/x-flac:*", flac.getProtocolInfo());
        // Duration 0:05:03.250 is 0 × 3600 + 5 × 60 + 3 = 303 seconds with the fraction dropped,
        // and bitrate 128 gives 16000, which is 128 × 1000 / 8.
        assertEquals(303, flac.getDuration());
        assertEquals(16000L, flac.getBitrate());
        assertEquals(2048L, flac.getSize());
        // The mp3 resource has duration 5:03 without an hour field and bitrate abc; both are
        // expected to read as unset, 0 and null, rather than fail the parse.
        assertEquals(0, resources.get(1).getDuration());
        assertNull(resources.get(1).getBitrate());

        DIDLItem unclassed = didl.getItems().get(1);
        // A bare object.item whose only resource is audio/x-wav is expected to be classed as a
        // music item, and dc:creator stands in for the missing upnp:artist.
        assertEquals(DIDLObject.ITEM_MUSIC, unclassed.getUpnpClassId());
        assertEquals("Someone", unclassed.getArtist());
        assertNull(unclassed.getAlbumKey());

        DIDLItem movie = didl.getItems().get(2);
        // sec:CaptionInfoEx is read as the subtitle URI, and a resolution of 1920x1080 yields the
        // width before the x.
        assertEquals("http://192.168.1.2/m.srt", movie.getSubtitleURI());
        assertEquals(1920, movie.getResources().get(0).getResolutionWidth());

        DIDLContainer albums = didl.getContainers().get(0);
        // Containers are kept in their own list; childCount is read as a number, and a plain
        // object.container carrying an AlbumArtist role is expected as a music album.
        assertEquals(12, albums.getChildCount());
        assertEquals(DIDLObject.CONTAINER_ALBUM_MUSICALBUM, albums.getUpnpClassId());
    }

    @Test
    void serializeParsesBackToTheSameItems() throws Exception {
        DIDLLite didl = DIDLLite.create(ITEMS);
        // a subtitle gets an extra resource when written, which is read back as a resource
        didl.removeObject(didl.getObjectById("4"));
        String xml = didl.serialize(null);

        // The check is that one more parse and write changes nothing, not that the output matches
        // ITEMS, since parsing drops and rewrites parts, as parseItemsAndContainers shows.
        assertEquals(xml, DIDLLite.create(xml).serialize(null));

        DIDLItem track = didl.getItems().get(0);
        DIDLItem clone = track.cloneItem();
        assertEquals(track.toDIDL(null), clone.toDIDL(null));
        assertEquals(track.getAlbumArtURIThumbnail(), clone.getAlbumArtURIThumbnail());

        // Owner UDN and description are set so that the next checks can show which form of output
        // drops them.
        track.setOwnerUdn("uuid:1");
        track.setDescription("long text");
        // The transport form is expected to keep only the resource whose URI was passed, here the
        // mp3 one of two, and to leave out owner UDN, description and thumbnail, while plain
        // toDIDL still writes the owner UDN, as the last assertion shows.
        String transport = track.toDIDLAVTransportURI("http://192.168.1.2/t4.mp3", null);
        DIDLItem sent = DIDLItem.fromDIDL(transport);
        assertEquals(1, sent.getResources().size());
        assertEquals("http://192.168.1.2/t4.mp3", sent.getFirstURI());
        assertNull(sent.getOwnerUdn());
        assertNull(sent.getDescription());
        assertNull(sent.getAlbumArtURIThumbnail());
        assertEquals("uuid:1", DIDLItem.fromDIDL(track.toDIDL(null)).getOwnerUdn());
    }

    /**
     * Builds a one-resource item, writes it with the given options and parses it back, so each
     * assertion sees the protocolInfo a reader of the XML would get rather than an in-memory
     * value.
     */
    static String serializedProtocolInfo(String protocolInfo, DIDLLite.SerializeOptions options) throws Exception {
        DIDLItem item = DIDLItem.createEmptyItem();
        Resource resource = new Resource("http://192.168.1.2/a");
        resource.setProtocolInfo(protocolInfo);
        item.addResource(resource);
        return DIDLItem.fromDIDL(item.toDIDL(resource, options)).getResources().get(0).getProtocolInfo();
    }

    @Test
    void serializeOptionsRewriteTheProtocolInfo() throws Exception {
        DIDLLite.SerializeOptions xbox = new DIDLLite.SerializeOptions();
        xbox.xbox360 = true;
        // With xbox360 set, audio/l16;rate=44100 is expected as audio/L16: the rate parameter is
        // dropped, the subtype upper-cased and the LPCM profile put in the fourth field.
        assertEquals("http-get:*:audio/L16:DLNA.ORG_PN=LPCM", serializedProtocolInfo("http-get:*:audio/l16;rate=44100:*", xbox));

        DIDLLite.SerializeOptions exact = new DIDLLite.SerializeOptions();
        exact.useExactProtocolInfo = true;
        exact.rendererProtocolInfos = Map.of("audio/flac", "http-get:*:audio/flac:DLNA.ORG_OP=01");
        // The renderer's entry is keyed by audio/flac while the resource says audio/x-flac, so the
        // exact string is expected to be found through that alias and used whole.
        assertEquals("http-get:*:audio/flac:DLNA.ORG_OP=01", serializedProtocolInfo("http-get:*:audio/x-flac:*", exact));

        DIDLLite.SerializeOptions profile = new DIDLLite.SerializeOptions();
        profile.useDlnaProfile = true;
        // useDlnaProfile fills in the MP3 profile for audio/mpeg, but for audio/x-flac the
        // expected fourth field is *, so DLNA.ORG_OP=01 is not kept there.
        assertEquals("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", serializedProtocolInfo("http-get:*:audio/mpeg:*", profile));
        assertEquals("http-get:*:audio/x-flac:*", serializedProtocolInfo("http-get:*:audio/x-flac:DLNA.ORG_OP=01", profile));

        DIDLLite.SerializeOptions strip = new DIDLLite.SerializeOptions();
        strip.stripAdditionalInfo = true;
        // stripAdditionalInfo replaces the whole fourth field with *.
        assertEquals("http-get:*:audio/mpeg:*", serializedProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_OP=01", strip));

        DIDLLite.SerializeOptions flags = new DIDLLite.SerializeOptions();
        flags.addDlnaFlags = true;
        flags.rendererMimeTypes = List.of("audio/wav");
        // The renderer lists only audio/wav, so audio/x-wav is expected to be written as
        // audio/wav, with the existing DLNA.ORG_OP kept and a DLNA.ORG_FLAGS value appended after
        // a semicolon.
        assertEquals("http-get:*:audio/wav:DLNA.ORG_OP=10;DLNA.ORG_FLAGS=01700000000000000000000000000000",
                serializedProtocolInfo("http-get:*:audio/x-wav:DLNA.ORG_OP=10", flags));

        DIDLLite.SerializeOptions aliases = new DIDLLite.SerializeOptions();
        aliases.substituteMimeTypeAliases = true;
        aliases.rendererMimeTypes = List.of("audio/mp3");
        // With aliases substituted, audio/mpeg becomes audio/mp3 because that is the type the
        // renderer lists.
        assertEquals("http-get:*:audio/mp3:*", serializedProtocolInfo("http-get:*:audio/mpeg:*", aliases));
    }

    @Test
    void subtitleOptions() throws Exception {
        // The default output is expected to carry the subtitle three ways: a sec:CaptionInfo
        // element rather than the CaptionInfoEx it was read from, a pv:subtitleFileUri attribute,
        // and an extra res with a text/srt protocolInfo.
        DIDLItem movie = DIDLLite.create(ITEMS).getItems().get(2);
        String withSubtitles = movie.toDIDL(null);
        assertTrue(withSubtitles.contains("<sec:CaptionInfo sec:type=\"srt\">http://192.168.1.2/m.srt</sec:CaptionInfo>"));
        assertTrue(withSubtitles.contains("pv:subtitleFileUri=\"http://192.168.1.2/m.srt\""));
        assertTrue(withSubtitles.contains("protocolInfo=\"http-get:*:text/srt:*\""));

        DIDLLite.SerializeOptions smi = new DIDLLite.SerializeOptions();
        smi.useSmiCaptionMimeType = true;
        // useSmiCaptionMimeType changes the subtitle res type to smi/caption.
        assertTrue(movie.toDIDL(smi).contains("protocolInfo=\"http-get:*:smi/caption:*\""));

        DIDLLite.SerializeOptions none = new DIDLLite.SerializeOptions();
        none.serializeSubtitles = false;
        // With serializeSubtitles off, no form of the subtitle URL is written.
        assertFalse(movie.toDIDL(none).contains("m.srt"));

    }

    @Test
    void parseRules() throws Exception {
        String art = TestData.DIDL_OPEN + "<item id=\"a\"><dc:title>Art</dc:title><upnp:class>object.item.audioItem</upnp:class>"
                + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://h/tn.jpg</upnp:albumArtURI>"
                + "<upnp:albumArtURI>http://h/any.jpg</upnp:albumArtURI>"
                + "<upnp:albumArtURI dlna:profileID=\"JPEG_LRG\">http://h/lrg.jpg</upnp:albumArtURI>"
                + "<upnp:albumArtURI>not a url</upnp:albumArtURI>"
                + "<upnp:artist role=\"AlbumArtist\">Various</upnp:artist><upnp:artist role=\"Composer\">Unknown Composer</upnp:artist>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" sampleFrequency=\"-1\" nrAudioChannels=\"40\" size=\"x\" resolution=\"big\">http://h/a.mp3</res>"
                + "</item></DIDL-Lite>";
        // The art URI without a profile is expected as main art ahead of JPEG_LRG, although
        // JPEG_LRG wins among profiled URIs in the first test, and the text not a url is not
        // chosen.
        DIDLItem item = DIDLLite.create(art).getItems().get(0);
        assertEquals("http://h/any.jpg", item.getAlbumArtURI());
        // A JPEG_TN profile gives the thumbnail and makes the JPEG check true.
        assertEquals("http://h/tn.jpg", item.getAlbumArtURIThumbnail());
        assertTrue(item.isAlbumArtURIThumbnailJPEG());
        // An explicit AlbumArtist role is not inferred, and with no plain upnp:artist the artist
        // falls back to it.
        assertEquals("Various", item.getAlbumArtist());
        assertFalse(item.isInferredAlbumArtist());
        assertEquals("Various", item.getArtist());
        // The composer Unknown Composer is expected to read as null rather than as its literal
        // text.
        assertNull(item.getComposer());
        Resource resource = item.getResources().get(0);
        // Sample frequency -1, 40 channels, size x and resolution big are each expected to read as
        // unset rather than fail the whole item.
        assertNull(resource.getSampleFrequency());
        assertNull(resource.getNrAudioChannels());
        assertNull(resource.getSize());
        assertEquals(0, resource.getResolutionWidth());

        // A root holding only an empty item element is expected to make create throw rather than
        // yield an empty item.
        assertThrows(Exception.class, () -> DIDLLite.create("<DIDL-Lite><item/></DIDL-Lite>"));
        // The document stops before the closing DIDL-Lite tag, so the parser must throw at the end
        // of input; the preemptive five-second limit turns a loop that never reaches it into a
        // failure instead of a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(XmlPullParserException.class,
                () -> DIDLLite.create(TestData.DIDL_OPEN + "<item id=\"1\"><dc:title>Open</dc:title></item>")));
        // A protocolInfo with three colon-separated fields instead of four is rejected when it is
        // constructed.
        assertThrows(ProtocolInfoException.class, () -> new ProtocolInfo("http-get:*:audio/mpeg"));
    }
}
