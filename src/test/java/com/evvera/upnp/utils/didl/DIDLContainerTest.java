/*
 * Covers DIDL containers built from items parsed out of DIDL-Lite strings. It tests smart
 * reordering of children, path lookups, title search, summed durations, separator ids, and moving
 * and removing children. The helpers build tracks with optional album and track number and wrap
 * them in a container that has a parent. A final test checks how resources report codec, bitrate
 * and a readable summary.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DIDLContainerTest {

    /**
     * A null album or a negative track number leaves that element out. Seconds are written as
     * 0:00:<seconds>, and the duration test passes 50 and 70 and expects their sum.
     */
    static DIDLItem track(String id, String title, String album, int trackNumber, long seconds) throws Exception {
        String xml = com.evvera.TestData.DIDL_OPEN + "<item id=\"" + id + "\"><dc:title>" + title + "</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:artist>Band</upnp:artist>"
                + (album == null ? "" : "<upnp:album>" + album + "</upnp:album>")
                + (trackNumber < 0 ? "" : "<upnp:originalTrackNumber>" + trackNumber + "</upnp:originalTrackNumber>")
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:00:" + seconds + "\">http://h/" + id + ".mp3</res></item></DIDL-Lite>";
        return DIDLItem.fromDIDL(xml);
    }

    static List<String> titles(DIDLContainer container) {
        List<String> titles = new ArrayList<String>();
        for (DIDLObject object : container.getChildren().getObjects())
            titles.add(object.getTitle());
        return titles;
    }

    /**
     * Gives the container a parent, unlike the root built in pathsSearchAndDuration.
     */
    static DIDLContainer folder(DIDLObject... children) {
        DIDLContainer container = new DIDLContainer("folder");
        container.setParent(new DIDLContainer("root"));
        for (DIDLObject child : children)
            container.addObject(child, true);
        return container;
    }

    @Test
    void smartReorder() throws Exception {
        DIDLContainer album = folder(track("1", "Zeta", "Same", 2, 10), track("2", "Alpha", "Same", 1, 20), track("3", "Mid", "Same", 3, 30));
        // When every track is on the same album, the order follows track number 1, 2, 3 (Alpha,
        // Zeta, Mid). Equal track numbers keep the input order, and tracks from different albums
        // end up sorted by title.
        album.smartReorder();
        assertEquals(List.of("Alpha", "Zeta", "Mid"), titles(album));

        DIDLContainer duplicates = folder(track("1", "Zeta", "Same", 2, 10), track("2", "Alpha", "Same", 2, 20));
        duplicates.smartReorder();
        assertEquals(List.of("Zeta", "Alpha"), titles(duplicates));

        DIDLContainer mixedAlbums = folder(track("1", "zeta", "A", 1, 10), track("2", "Alpha", "B", 2, 20));
        mixedAlbums.smartReorder();
        assertEquals(List.of("Alpha", "zeta"), titles(mixedAlbums));

        DIDLContainer playlist = folder(track("1", "Zeta", "A", 1, 10), track("2", "Alpha", "B", 2, 20));
        // A playlist-class container, a container mixing an item with a subcontainer, and a
        // virtual container all keep their items in the order they were added.
        playlist.setUpnpClassId(DIDLObject.CONTAINER_PLAYLIST);
        playlist.smartReorder();
        assertEquals(List.of("Zeta", "Alpha"), titles(playlist));

        DIDLContainer mixed = folder(track("1", "Zeta", "A", 1, 10), new DIDLContainer("sub"));
        mixed.smartReorder();
        assertEquals("Zeta", titles(mixed).get(0));

        DIDLContainer virtual = new VirtualContainer("v");
        virtual.addObject(track("1", "Zeta", "A", 1, 10), true);
        virtual.addObject(track("2", "Alpha", "B", 2, 10), true);
        virtual.smartReorder();
        assertEquals(List.of("Zeta", "Alpha"), titles(virtual));
        assertTrue(virtual.isVirtual());
    }

    @Test
    void pathsSearchAndDuration() throws Exception {
        DIDLContainer root = new DIDLContainer("0");
        DIDLContainer music = new DIDLContainer("music");
        DIDLContainer album = new DIDLContainer("album");
        root.addObject(music, true);
        music.addObject(album, true);
        DIDLItem one = track("t1", "Harvest", "Harvest", 1, 50);
        album.addObject(one, true);
        album.addObject(track("t2", "Old Man", "Harvest", 2, 70), true);

        // The path lists the ids below the root and leaves out the root's own id "0".
        assertEquals(List.of("music", "album"), album.getPath());
        assertSame(album, root.getObjectByPath(album.getPath()));
        assertSame(one, root.getObjectByPath(List.of("music", "album", "t1")));
        assertNull(root.getObjectByPath(List.of("music", "nothing")));
        assertSame(root, album.getRootParent());

        // The duration is -1 until the container is marked loaded, and then it is the sum of its
        // tracks, 50 + 70 = 120.
        assertEquals(-1, album.getDuration());
        album.setLoaded(true);
        assertEquals(120, album.getDuration());
        DIDLContainer reloaded = folder(track("r1", "Before", null, -1, 40));
        reloaded.setLoaded(true);
        assertEquals(40, reloaded.getDuration());
        // After unloading, adding r2 and loading again, the test expects 15 rather than 55.
        reloaded.setLoaded(false);
        reloaded.addObject(track("r2", "After", null, -1, 15), true);
        reloaded.setLoaded(true);
        assertEquals(15, reloaded.getDuration());

        // The search matches "old" against "Old Man" without regard to case, and the matches are
        // re-parented to the result container.
        DIDLContainer found = album.search("old");
        assertEquals(List.of("Old Man"), titles(found));
        assertSame(found, found.getChildren().getItems().get(0).getParent());

        SeparatorContainer separator = new SeparatorContainer("Live Albums");
        assertTrue(separator.isSeparator());
        // A separator's id is "separator/" followed by its title in lower case.
        assertEquals("separator/live albums", separator.getId());

        // moveObject(1, 0) moves the child at index 1 to index 0.
        album.moveObject(1, 0);
        assertEquals(List.of("Old Man", "Harvest"), titles(album));
        album.removeObjectAtPosition(0);
        assertEquals(List.of("Harvest"), titles(album));
    }

    @Test
    void resourceDetails() {
        // The 160000 value shows as 160 kbps, 3145728 bytes as 3 MB (3 × 1048576) and two channels
        // as stereo. toString(true) adds the size and URI to the summary.
        Resource mp3 = new Resource("http://h/a.mp3", "http-get:*:audio/mpeg:*", 0, 44100L, 160000L, null, 2L, 3145728L, 0, 0);
        assertEquals(160, mp3.getDetails().bitrate);
        assertEquals("MP3", mp3.getDetails().codec);
        assertEquals("MP3, 160 kbps, stereo, 44100 Hz, 3 MB, http://h/a.mp3", mp3.toString(true));

        Resource flac = new Resource("http://h/a.flac", "http-get:*:audio/x-flac:*", 0, 96000L, 500000L, 24L, 6L, null, 0, 0);
        assertTrue(flac.getDetails().lossless);
        assertEquals("FLAC, 24 bits, 6 channels, 96000 Hz", flac.toString(false));

        // An unrecognised mime type yields no codec and a bitrate of -1 despite the 50000 passed
        // in, and only the 640x480 resolution is printed.
        Resource unknown = new Resource("http://h/a.xyz", "http-get:*:audio/x-xyz:*", 0, null, 50000L, null, null, null, 640, 480);
        assertNull(unknown.getDetails().codec);
        assertEquals(-1, unknown.getDetails().bitrate);
        assertEquals("640x480", unknown.toString(false));
    }
}
