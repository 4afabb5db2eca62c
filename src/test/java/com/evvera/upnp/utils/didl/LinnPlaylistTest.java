/*
 * Writes Linn playlists to a temporary folder and reads them back, first through
 * FilePlaylistContainer and LinnPlaylist, then through PlaylistManager's save and load. The first
 * test checks that the file name becomes the title, checks the root element of the written XML,
 * and checks that both the string and the stream constructors parse the result. The second checks
 * which inserted entries survive a round trip, and that load and save report failure by returning
 * false.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.TestData;
import com.evvera.upnp.openhome.playlist.PlaylistManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinnPlaylistTest {

    @Test
    void saveAndReadPlaylistFiles(@TempDir Path dir) throws Exception {
        File file = dir.resolve("Road Trip.xml").toFile();
        FilePlaylistContainer container = new FilePlaylistContainer(file, null);
        // The title is the file name without its .xml extension.
        assertEquals("Road Trip", container.getTitle());
        container.addChildren(DIDLLite.create(TestData.track("One", "http://h/1.mp3", "audio/mpeg")), false);
        container.addChildren(DIDLLite.create(TestData.track("Two", "http://h/2.mp3", "audio/mpeg")), false);
        container.save();
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The XML is passed as the failure message so that a mismatch shows the whole file.
        assertTrue(xml.contains("<linn:Playlist linn:version=\"3\" xmlns:linn=\"urn:linn-co-uk/playlist\">"), xml);

        LinnPlaylist fromString = new LinnPlaylist(xml);
        assertEquals("Two", fromString.getItems().get(1).getTitle());
        try (FileInputStream stream = new FileInputStream(file)) {
            assertEquals("http://h/1.mp3", new LinnPlaylist(stream).getItems().get(0).getFirstURI());
        }
    }

    @Test
    void playlistManagerRoundTrip(@TempDir Path dir) throws Exception {
        String path = dir.resolve("list.xml").toString();
        PlaylistManager manager = new PlaylistManager();
        // insertItem takes the id of the entry to insert after and returns the new entry's id,
        // which the next call uses.
        long a = manager.insertItem(0, "http://h/a.mp3", TestData.track("A", "http://h/a.mp3", "audio/mpeg"));
        long b = manager.insertItem(a, "http://h/b.mp3", TestData.track("B", "http://h/b.mp3", "audio/mpeg"));
        // C keeps DIDL metadata with its res element cut out, and D's metadata is not DIDL at all;
        // neither is expected back after saving and loading, which leaves A and B.
        manager.insertItem(b, "http://h/c.mp3", TestData.track("C", "http://h/c.mp3", "audio/mpeg").replaceAll("<res.*</res>", ""));
        manager.insertItem(b, "http://h/d.mp3", "not DIDL");
        assertTrue(manager.saveToFile(path));

        PlaylistManager loaded = new PlaylistManager();
        assertTrue(loaded.loadFromFile(path, null));
        assertEquals(2, loaded.getCount());
        assertEquals("http://h/a.mp3", loaded.getItem(0).getUri());
        assertEquals("B", DIDLItem.fromDIDL(loaded.getItem(1).getMetadata()).getTitle());

        // A missing or unparsable file makes loading return false, and the two entries loaded
        // before are left as they were.
        assertFalse(loaded.loadFromFile(dir.resolve("missing.xml").toString(), null));
        Files.write(dir.resolve("broken.xml"), "<linn:Playlist".getBytes());
        assertFalse(loaded.loadFromFile(dir.resolve("broken.xml").toString(), null));
        assertEquals(2, loaded.getCount());
        // Saving into a folder that does not exist returns false rather than throwing.
        assertFalse(manager.saveToFile(dir.resolve("no/such/dir/list.xml").toString()));
    }
}
