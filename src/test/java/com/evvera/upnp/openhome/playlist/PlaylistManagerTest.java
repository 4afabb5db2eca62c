/*
 * Checks PlaylistManager insertion after a given id, deletion, clearing, id assignment, and the
 * listener calls each change produces.
 */
package com.evvera.upnp.openhome.playlist;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlaylistManagerTest {

    @Test
    void insertDeleteClearAndListeners() {
        PlaylistManager manager = new PlaylistManager();
        List<String> heard = new ArrayList<String>();
        manager.addListener(new PlaylistManager.PlaylistListener() {
            public void onPlaylistCleared() { heard.add("cleared"); }
            public void onPlaylistChanged(boolean changed) { heard.add("changed"); }
            public void onPlaylistItemDeleted(PlaylistItem item) { heard.add("deleted " + item.getId()); }
            public void onPlaylistItemInserted(PlaylistItem item) { heard.add("inserted " + item.getId()); }
        });

        long a = manager.insertItem(0, "http://h/a", "");
        // Insert takes the id to insert after, and 0 puts the item first, so c lands before a. An
        // unknown id returns null.
        long b = manager.insertItem(a, "http://h/b", "");
        long c = manager.insertItem(0, "http://h/c", "");
        assertNull(manager.insertItem(42, "http://h/x", ""));
        assertEquals(List.of(c, a, b), List.of(manager.getItem(0).getId(), manager.getItem(1).getId(), manager.getItem(2).getId()));
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 2}, manager.getIdArray());

        // A second delete of the same id returns false and notifies no listener, as the recorded
        // list shows.
        assertTrue(manager.deleteItem(a));
        assertFalse(manager.deleteItem(a));
        assertEquals(1, manager.getItemById(b).getIndex());
        assertNull(manager.getItem(2));

        manager.clear();
        assertEquals(0, manager.getCount());
        // Each insert and delete is heard just before its changed call, and clear sends cleared
        // then changed.
        assertEquals(List.of("inserted 1", "changed", "inserted 2", "changed", "inserted 3", "changed",
                "deleted 1", "changed", "cleared", "changed"), heard);
        // Ids keep counting after clear, so the next item gets 4, not 1.
        assertEquals(4, (long) manager.insertItem(0, "http://h/d", ""));
    }
}
