/*
 * Exercises the playlist service against a RecordingHost that logs every renderer call it gets,
 * both by calling the service's methods directly and through the UPnP action binding. Each test
 * starts from the service built in setUp and inserts tracks whose URIs come from their titles. It
 * then checks playlist reads, the id array and its change token, transport and seek calls, repeat
 * and shuffle navigation, the queued next item, and saving to and loading from a file. Property
 * change events from the service go into one shared list, so tests can check which state variables
 * were announced.
 */
package com.evvera.upnp.openhome.service;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.TestData;
import com.evvera.upnp.control.ControlActions;
import com.evvera.upnp.linn.LinnCommon.TransportState;
import com.evvera.upnp.openhome.OpenHomeTypes;
import com.evvera.upnp.openhome.RecordingHost;
import com.evvera.upnp.renderer.NameValue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

class PlaylistServiceTest {
    RecordingHost host;
    PlaylistService service;
    /**
     * Synchronized because the persistence test reads it in a polling loop while the service
     * finishes work asynchronously, as the wait for both the file and the IdArray event shows.
     */
    List<String> events = Collections.synchronizedList(new ArrayList<String>());

    static UnsignedIntegerFourBytes u(long value) {
        return new UnsignedIntegerFourBytes(value);
    }

    /**
     * Reads the host field when the service is built, so a test that swaps hosts must assign host
     * before calling this. A null factory gives a service without a credentials object, and
     * playlistActions passes a Transcoder instead.
     */
    PlaylistService create(OpenHomeTypes.CredentialsBase factory) throws Exception {
        PlaylistService created = RecordingHost.createService(PlaylistService.class, new DeviceDetails("Living Room"),
                manager -> new PlaylistService(manager, host, factory));
        created.getPropertyChangeSupport().addPropertyChangeListener(RecordingHost.recordEvents(events));
        return created;
    }

    long insert(long afterId, String title) throws ActionException {
        String uri = "http://192.168.1.2/" + title + ".mp3";
        return service.insert(u(afterId), uri, TestData.track(title, uri, "audio/mpeg")).getValue();
    }

    @BeforeEach
    void setUp() throws Exception {
        host = new RecordingHost();
        service = create(null);
    }

    /**
     * Credentials stub whose createPair appends ?transcoded to the URI, so playlistActions can see
     * that read() runs the item URI through it. The remaining members return null, true, or a
     * factory that yields null.
     */
    static class Transcoder extends OpenHomeTypes.CredentialsBase {
        public NameValue createPair(String uri, String metadata) { return new NameValue(uri + "?transcoded", metadata); }
        public String buildHeader(String realm, int length, String sender, String token) { return null; }
        public boolean isValid(String bema) { return true; }
        public ControlActions.ActionFactory getPrimary() { return (udn, itemId) -> null; }
        public ControlActions.ActionFactory getSecondary() { return null; }
        public String getRealm() { return null; }
    }

    @Test
    void insertAndIdArrayThroughTheBinding() throws Exception {
        String uri = "http://192.168.1.2/a.mp3";
        ActionInvocation<?> insert = RecordingHost.invoke(service._serviceManager, "Insert", "AfterId", "0", "Uri", uri, "Metadata", TestData.track("a", uri, "audio/mpeg"));
        assertNull(insert.getFailure());
        long id = ((UnsignedIntegerFourBytes) insert.getOutput("NewId").getValue()).getValue();
        // The id array stores each id as four bytes with the most significant byte first, so a
        // single small id becomes three zero bytes followed by the id.
        byte[] expected = {0, 0, 0, (byte) id};
        assertArrayEquals(expected, (byte[]) RecordingHost.invoke(service._serviceManager, "IdArray").getOutput("Array").getValue());
        assertArrayEquals(expected, (byte[]) RecordingHost.currentState(service._serviceManager, "IdArray"));
        // Seeking to an unknown id through the binding fails with the INVALID_ARGS error code.
        assertEquals(ErrorCode.INVALID_ARGS.getCode(), RecordingHost.invoke(service._serviceManager, "SeekId", "Value", "99").getFailure().getErrorCode());
    }

    @Test
    void playlistActions() throws Exception {
        service = create(new Transcoder());
        // Protocol info begins with the host's own list followed by two extra entries and also
        // carries further audio formats. The assertFalse checks that the mpeg entry is not listed
        // twice in a row.
        assertTrue(service.protocolInfo.startsWith(host.protocolInfo + ",tidalhifi.com:*:*:*,qobuz.com:*:*:*,"));
        assertTrue(service.protocolInfo.contains("http-get:*:audio/x-ape:*"));
        assertTrue(service.protocolInfo.contains("http-get:*:audio/L24;channels=\"2\";rate=\"96000\":*"));
        assertFalse(service.protocolInfo.contains("http-get:*:audio/mpeg:*,http-get:*:audio/mpeg"));

        long a = insert(0, "a");
        long b = insert(a, "b");
        long c = insert(b, "c");
        // read(b) fills the uri and metadata fields. The URI went through Transcoder.createPair,
        // which is where the suffix comes from.
        service.read(u(b));
        assertEquals("http://192.168.1.2/b.mp3?transcoded", service.uri);
        assertTrue(service.metadata.contains("<dc:title>b</dc:title>"));


        // readList keeps the requested order (c before a), silently skips the unknown id 99 and
        // leaves out b. An empty string reads all three entries, while a non-numeric token throws.
        String list = service.readList(c + " 99 " + a);
        assertTrue(list.indexOf("<Id>" + c + "</Id>") < list.indexOf("<Id>" + a + "</Id>"), list);
        assertFalse(list.contains("<Id>" + b + "</Id>"));
        assertEquals(3, service.readList("").split("<Entry>").length - 1);
        assertThrows(ActionException.class, () -> service.readList(a + " x"));

        // Snapshots the token so idArrayChanged has a fixed value to compare against: it reports
        // no change before the delete and a change after it.
        UnsignedIntegerFourBytes token = u(service.idArrayToken.getValue());
        assertFalse(service.idArrayChanged(token));
        service.deleteId(u(b));
        assertTrue(service.idArrayChanged(token));
        // After b is gone the array holds a then c, four bytes each.
        assertArrayEquals(new byte[]{0, 0, 0, (byte) a, 0, 0, 0, (byte) c}, service.idArray);
        assertThrows(ActionException.class, () -> service.deleteId(u(b)));
        assertThrows(ActionException.class, () -> service.read(u(b)));
        // Inserting after an unknown id is rejected, just like deleting or reading one.
        assertThrows(ActionException.class, () -> service.insert(u(99), "http://x/y.mp3", ""));

        // deleteAll empties the model and resets the current track id to 0.
        service.deleteAll();
        assertEquals(0, service.getPlaylistModel().getCount());
        assertEquals(0, service.getTrackId());
    }

    @Test
    void transport() throws Exception {
        // Play on an empty playlist throws.
        assertThrows(ActionException.class, () -> service.play());
        long a = insert(0, "a");
        long b = insert(a, "b");
        long c = insert(b, "c");
        // The first insert becomes the current track. After c is inserted, the host's last call
        // queues b, the track after current a.
        assertEquals(a, service.getTrackId());
        assertEquals("next http://192.168.1.2/b.mp3", host.calls.get(host.calls.size() - 1));

        host.calls.clear();
        service.play();
        // Play first hands the host the current track's URI and then calls play with false.
        assertEquals(List.of("uri http://192.168.1.2/a.mp3", "play false"), host.calls);
        service.pause();
        service.stop();
        service.seekSecondAbsolute(u(5));
        // seekSecondAbsolute takes seconds and the host receives milliseconds, so 5 becomes 5000.
        assertEquals(List.of("pause", "stop", "seek 5000"), host.calls.subList(2, 5));

        service.seekId(u(c));
        assertEquals(c, service.getTrackId());
        // With repeat off, next on the last track stays put. With repeat on, next wraps from c to
        // a and previous wraps from a back to c.
        service.next();
        assertEquals(c, service.getTrackId());
        service.setRepeat(true);
        service.next();
        assertEquals(a, service.getTrackId());
        service.previous();
        assertEquals(c, service.getTrackId());
        // seekIndex is zero-based: index 1 is b, and index 3 is out of range for three items.
        service.seekIndex(u(1));
        assertEquals(b, service.getTrackId());
        assertThrows(ActionException.class, () -> service.seekId(u(99)));
        assertThrows(ActionException.class, () -> service.seekIndex(u(3)));

        // Listener callbacks drive transportState. onTrackAdvance moves from b to c and queues a
        // as the next item, because repeat is still on.
        host.stateListener.onStoppedChanged(false);
        assertEquals(TransportState.Playing, service.transportState);
        host.stateListener.onPausedChanged(true);
        assertEquals(TransportState.Paused, service.transportState);
        host.stateListener.onTrackAdvance();
        assertEquals(c, service.getTrackId());
        assertEquals(a, service._nextItem.getId());
        host.stateListener.onStoppedChanged(true);
        assertEquals(TransportState.Stopped, service.transportState);
    }

    @Test
    void shuffleDrawsEachItemOnceAndIsSaved() throws Exception {
        List<Boolean> saved = new ArrayList<Boolean>();
        // This Settings override records each shuffle value that gets saved. Calling
        // setShuffle(true) twice saves only once, so a value that does not change is not persisted
        // again.
        service.setConfigPersister(new Settings(null) {
            public void saveShuffle(boolean shuffle) { saved.add(shuffle); }
        });
        long last = 0;
        for (int i = 0; i < 6; i++)
            last = insert(last, "t" + i);
        service.setShuffle(true);
        service.setShuffle(true);
        assertEquals(List.of(true), saved);

        Set<Long> seen = new HashSet<Long>();
        seen.add(service.getTrackId());
        // With six tracks, the current one plus five next calls must give six distinct ids. One
        // more next then stays on the last drawn track, since repeat is off.
        for (int i = 0; i < 5; i++) {
            service.next();
            assertTrue(seen.add(service.getTrackId()), "drawn twice: " + service.getTrackId());
        }
        long end = service.getTrackId();
        service.next();
        assertEquals(end, service.getTrackId());

        // On a fresh list, previous on the first track stays there. After z is inserted and the
        // current x is deleted, next lands on z.
        service.deleteAll();
        long x = insert(0, "x");
        insert(x, "y");
        service.previous();
        assertEquals(x, service.getTrackId());
        long z = insert(x, "z");
        service.deleteId(u(x));
        service.next();
        assertEquals(z, service.getTrackId());
    }

    @Test
    void queuedItemFollowsPlaylistChanges() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "b");
        long c = insert(b, "c");
        service.play();
        host.stateListener.onStoppedChanged(false);

        // Once playing, a track inserted right after current a becomes the queued next item.
        // Deleting it queues b again and sends that to the host. Deleting the current a stops the
        // host and leaves c at index 1.
        long inserted = insert(a, "x");
        assertEquals(inserted, service._nextItem.getId());
        service.deleteId(u(inserted));
        assertEquals(b, service._nextItem.getId());
        assertEquals("next http://192.168.1.2/b.mp3", host.calls.get(host.calls.size() - 1));
        service.deleteId(u(a));
        assertEquals("stop", host.calls.get(host.calls.size() - 1));
        assertEquals(c, service.getPlaylistModel().getItem(1).getId());
    }

    /**
     * SettingsHolder with no-op setters whose only data is the playlist path. The shuffle test
     * passes null because it only needs saveShuffle.
     */
    static class Settings implements OpenHomeTypes.SettingsHolder {
        final String path;
        Settings(String path) { this.path = path; }
        public String getLabel() { return "test"; }
        public void setActive(boolean active) { }
        public void setEnabled(boolean enabled) { }
        public void setLimit(long limit) { }
        public void saveRepeat(boolean repeat) { }
        public void saveShuffle(boolean shuffle) { }
        public void saveTrackId(long trackId) { }
        public String getPlaylistPath() { return path; }
    }

    @Test
    void eventsAndPersistence(@TempDir Path dir) throws Exception {
        String path = new File(dir.toFile(), "playlist.xml").getPath();
        service.setConfigPersister(new Settings(path));
        long a = insert(0, "a");
        long b = insert(a, "b");
        service.setRepeat(true);
        service.setShuffle(true);
        host.stateListener.onPausedChanged(false);
        assertTrue(events.containsAll(List.of("Id", "Repeat", "Shuffle", "TransportState")), events.toString());

        // Inserting does not write the file at once. The loop waits up to about ten seconds (100 ×
        // 100 ms) for both the file and the IdArray event to appear.
        assertFalse(new File(path).exists());
        for (int i = 0; i < 100 && !(new File(path).exists() && events.contains("IdArray")); i++)
            Thread.sleep(100);
        assertTrue(events.contains("IdArray"), events.toString());
        // Shutting down and awaiting the persist executor lets pending writes finish before the
        // file is read back.
        service.shutdown();
        assertTrue(service._persistExecutorService.awaitTermination(5, TimeUnit.SECONDS));

        // A second service on a fresh host reloads the file. setTrackId then selects b without
        // sending any play call to the host.
        RecordingHost otherHost = new RecordingHost();
        host = otherHost;
        PlaylistService restored = create(null);
        assertTrue(restored.load(path, null));
        assertEquals(2, restored.getPlaylistModel().getCount());
        long restoredB = restored.getPlaylistModel().getItem(1).getId();
        otherHost.calls.clear();
        restored.setTrackId(restoredB);
        assertEquals(restoredB, restored.getTrackId());
        assertFalse(otherHost.calls.stream().anyMatch(call -> call.startsWith("play")));
        assertEquals("http://192.168.1.2/b.mp3", restored.getPlaylistModel().getItem(1).getUri());
    }
}
