/*
 * Builds two single-track DIDL-Lite documents and inserts them into a PlaylistManager. It saves
 * the playlist to a temporary file, loads that file into a second manager, prints each loaded
 * track's title and URI, and then deletes the file.
 */
import com.evvera.upnp.openhome.playlist.PlaylistItem;
import com.evvera.upnp.openhome.playlist.PlaylistManager;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.File;

/**
 * Two DIDL-Lite tracks go into a PlaylistManager, are saved as a Linn playlist file, loaded back
 * and printed.
 */
public class PlaylistExample {
    /**
     * The title serves as both the item id and dc:title, and both arguments go in unescaped, so
     * they must hold no XML special characters.
     */
    static String track(String title, String uri) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + title + "\" parentID=\"0\"><dc:title>" + title + "</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/x-flac:*\">" + uri + "</res></item></DIDL-Lite>";
    }

    public static void main(String[] args) throws Exception {
        PlaylistManager playlist = new PlaylistManager();
        Long first = playlist.insertItem(0, "http://nas.local/music/one.flac", track("One", "http://nas.local/music/one.flac"));
        // The id returned by the first insert is passed as the first argument here, so the second
        // track is positioned relative to the first.
        playlist.insertItem(first, "http://nas.local/music/two.flac", track("Two", "http://nas.local/music/two.flac"));

        File file = File.createTempFile("playlist", ".xml");
        System.out.println("saved to " + file + ": " + playlist.saveToFile(file.getPath()));

        PlaylistManager loaded = new PlaylistManager();
        System.out.println("loaded: " + loaded.loadFromFile(file.getPath(), null));
        for (PlaylistItem item : loaded.getItems())
            System.out.println(DIDLItem.fromDIDL(item.getMetadata()).getTitle() + "  " + item.getUri());
        file.delete();
    }
}
