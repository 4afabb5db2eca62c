/*
 * Checks the DIDLUtils helpers that pull a leading track number out of a title and those that
 * select or test items by UPnP class. The item helper builds items directly, without parsing, so
 * each case sets only the class and the one protocolInfo it needs.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DIDLUtilsTest {

    static DIDLItem item(String title, int classId, String protocolInfo) {
        DIDLItem item = new DIDLItem();
        item.setTitle(title);
        item.setUpnpClassId(classId);
        if (protocolInfo != null) {
            Resource resource = new Resource("http://h/" + title);
            resource.setProtocolInfo(protocolInfo);
            item.addResource(resource);
        }
        return item;
    }

    @Test
    void parseNumbers() {
        // The number must be all the text before the separator, with spaces around it allowed: 12
        // - Song gives 12, while A1 fails, as do text without the separator and the empty string.
        assertEquals(12, DIDLUtils.parseNumberBefore("12 - Song", "-"));
        assertNull(DIDLUtils.parseNumberBefore("Song", "-"));
        assertNull(DIDLUtils.parseNumberBefore("", "-"));
        assertNull(DIDLUtils.parseNumberBefore("A1 - Song", "-"));
        assertEquals(3, DIDLUtils.parseNumberBeforeAny("3. Title", new String[]{"-", "."}));
        assertEquals(3, DIDLUtils.parseNumberBeforeDefaultSeparators("3. Title"));
        // The default separators include the underscore, and a leading zero is accepted: 07_intro
        // gives 7.
        assertEquals(7, DIDLUtils.parseNumberBeforeDefaultSeparators("07_intro"));
        assertNull(DIDLUtils.parseNumberBeforeDefaultSeparators("Intro"));
    }

    @Test
    void filterAndClassChecks() {
        DIDLItem song = item("song", DIDLObject.ITEM_MUSIC, "http-get:*:audio/mpeg:*");
        DIDLItem playlist = item("list", DIDLObject.ITEM_MUSIC, "http-get:*:audio/x-mpegurl:*");
        DIDLItem noResource = item("none", DIDLObject.ITEM_MUSIC, null);
        DIDLItem video = item("video", DIDLObject.ITEM_VIDEO, "http-get:*:video/mp4:*");
        // Filtering keeps only the song: the playlist with audio/x-mpegurl, the item without a
        // resource and the video are all left out.
        assertEquals(List.of(song), DIDLUtils.filterItemsByClass(List.of(song, playlist, noResource, video), DIDLObject.ITEM_MUSIC));
        assertEquals(List.of(video), DIDLUtils.filterItemsByClass(List.of(song, video), DIDLObject.ITEM_VIDEO));

        // allItemsOfClass accepts the playlist that filtering dropped, so it checks the class
        // alone, and an empty list gives false.
        assertTrue(DIDLUtils.allItemsOfClass(List.of(song, playlist), DIDLObject.ITEM_MUSIC));
        assertFalse(DIDLUtils.allItemsOfClass(List.of(song, video), DIDLObject.ITEM_MUSIC));
        assertFalse(DIDLUtils.allItemsOfClass(List.of(), DIDLObject.ITEM_MUSIC));
    }
}
