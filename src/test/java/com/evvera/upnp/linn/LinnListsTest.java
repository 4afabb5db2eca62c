/*
 * Parses Linn XML lists into DIDL items and sources, and checks the DLNA protocol info cache.
 * entries() builds three entries shared by the track, channel and metadata lists. The first
 * carries metadata escaped as text, the second carries it as raw XML under a differently cased
 * tag, and the third has unparsable metadata plus an unknown element. The source list test covers
 * playlist, radio, visibility and name lookups. The Track test covers metadata that is empty,
 * valid, malformed, or has no item.
 */
package com.evvera.upnp.linn;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.TestData;
import com.evvera.upnp.linn.cara.MetadataList;
import com.evvera.upnp.linn.davaar.ChannelList;
import com.evvera.upnp.linn.davaar.TrackList;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.DlnaProtocolInfoCache;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.Test;
import org.xmlpull.v1.XmlPullParserException;

class LinnListsTest {
    /**
     * Escaping turns the DIDL document into plain text content inside the Metadata element.
     */
    static final String ESCAPED = StringEscapeUtils.escapeXml10(TestData.track("Escaped", "http://h/1.mp3", "audio/mpeg"));
    static final String INLINE = TestData.track("Inline", "http://h/2.mp3", "audio/mpeg");

    static String entries() {
        // Entry 9 still yields an item with its URI and id despite the garbage metadata and the
        // extra element.
        return "<Entry><Id>7</Id><Uri>http://h/1.mp3</Uri><Metadata>" + ESCAPED + "</Metadata></Entry>"
                + "<Entry><Id>8</Id><Uri>http://h/2.mp3</Uri><MetaData>" + INLINE + "</MetaData></Entry>"
                + "<Entry><Id>9</Id><Uri>http://h/3.mp3</Uri><Metadata>garbage</Metadata><Extra>x</Extra></Entry>";
    }

    @Test
    void trackChannelAndMetadataLists() throws Exception {
        List<DIDLItem> items = new TrackList("<TrackList>" + entries() + "</TrackList>").getItems();
        assertEquals(3, items.size());
        assertEquals("Escaped", items.get(0).getTitle());
        assertEquals(7, items.get(0).getTrackId());
        assertEquals("Inline", items.get(1).getTitle());
        assertEquals("http://h/3.mp3", items.get(2).getFirstURI());
        assertEquals(9, items.get(2).getTrackId());

        assertEquals(3, new ChannelList("<ChannelList>" + entries() + "</ChannelList>").getItems().size());
        assertEquals(3, new MetadataList("<MetaDataList>" + entries() + "</MetaDataList>").getItems().size());

        // An entry without an Id makes parsing fail rather than being skipped.
        assertThrows(XmlPullParserException.class, () -> new TrackList("<TrackList><Entry><Uri>http://h/1.mp3</Uri></Entry></TrackList>"));
        // Each list checks its root element, so a ChannelList given a TrackList document fails.
        assertThrows(XmlPullParserException.class, () -> new ChannelList("<TrackList>" + entries() + "</TrackList>"));
    }

    @Test
    void sourceList() throws Exception {
        SourceList sources = new SourceList("<SourceList>"
                + "<Source><Name>Radio</Name><Type>Radio</Type><Visible>true</Visible></Source>"
                + "<Source><Name>Playlist</Name><Type>Playlist</Type><Visible>0</Visible><Attributes>a</Attributes></Source>"
                + "<Source><Name>Other Playlist</Name><Type>Playlist</Type><Visible>1</Visible></Source>"
                + "<Source><Name>Analog</Name><Type>Analog</Type><Visible>1</Visible></Source></SourceList>");
        assertEquals(4, sources.getList().size());
        // The first Playlist-typed source is index 1 even though it is not visible, so visibility
        // does not affect this lookup.
        assertEquals(1, sources.getPlaylistSource().getIndex());
        assertEquals("Radio", sources.getRadioSource().getName());
        // Visible values true and 1 count as visible and 0 does not, giving 3 of the 4 sources.
        assertEquals(3, sources.getVisibleOnlySources().size());
        assertTrue(sources.findFromName("Analog").isVolumeOnly());
        assertSame(sources.getByIndex(2), sources.findFromName("Other Playlist"));
        assertNull(sources.findFromName("TV"));

        // A source without a Visible element makes parsing fail.
        assertThrows(XmlPullParserException.class, () -> new SourceList("<SourceList><Source><Name>X</Name><Type>Radio</Type></Source></SourceList>"));
    }

    @Test
    void trackCreateItem() {
        LinnDS.Track track = new LinnDS.Track();
        // A Track with no metadata still yields an item, while malformed XML or a DIDL document
        // with no item yields null.
        assertNotNull(track.createItem());
        track.metadata = INLINE;
        assertEquals("Inline", track.createItem().getTitle());
        track.metadata = "<oops";
        assertNull(track.createItem());
        track.metadata = TestData.DIDL_OPEN + "</DIDL-Lite>";
        assertNull(track.createItem());
    }

    @Test
    void dlnaProtocolInfo() {
        assertEquals("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000",
                DlnaProtocolInfoCache.getProtocolInfo("audio/mpeg").toString());
        assertTrue(DlnaProtocolInfoCache.getProtocolInfo("image/jpeg").toString().contains("DLNA.ORG_PN=JPEG_LRG"));
        // Lowercase l16 also maps to the LPCM profile, and the output keeps the caller's case for
        // the MIME type.
        assertTrue(DlnaProtocolInfoCache.getProtocolInfo("audio/L16;rate=48000;channels=2").toString().startsWith("http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM"));
        assertTrue(DlnaProtocolInfoCache.getProtocolInfo("audio/l16;rate=48000;channels=2").toString().startsWith("http-get:*:audio/l16;rate=48000;channels=2:DLNA.ORG_PN=LPCM"));
        // An unknown type gets the operation and flags fields but no profile name.
        assertEquals("http-get:*:audio/x-new:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000",
                DlnaProtocolInfoCache.getProtocolInfo("audio/x-new").toString());

        // wildcardAdditionalInfo is static, so it is reset in finally; the last check shows the
        // normal form returns once the flag is off.
        DlnaProtocolInfoCache.wildcardAdditionalInfo = true;
        try {
            assertEquals("http-get:*:audio/mpeg:*", DlnaProtocolInfoCache.getProtocolInfo("audio/mpeg").toString());
        } finally {
            DlnaProtocolInfoCache.wildcardAdditionalInfo = false;
        }
        assertTrue(DlnaProtocolInfoCache.getProtocolInfo("audio/mpeg").toString().contains("MP3"));
    }
}
