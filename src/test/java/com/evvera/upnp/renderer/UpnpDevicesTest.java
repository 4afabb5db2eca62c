/*
 * Runs a jUPnP service with no network interfaces so that remote devices can be put in its
 * registry offline. The tests check how the renderer and server wrappers derive names and equality
 * from device details. They also check how item, album art and subtitle URIs are rewritten to the
 * address of the owning server found in the registry, including when a playlist is loaded. The
 * last test checks that the tether wrapper shares the wrapped service's registry, router and
 * configuration. Lifecycle calls on the service are logged so that delegation can be counted.
 */
package com.evvera.upnp.renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.TestData;
import com.evvera.bubbleupnptetherclient.client.TetherUpnpService;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.AbstractStringPair;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.openhome.playlist.PlaylistManager;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

class UpnpDevicesTest {

    /**
     * A jUPnP configuration that uses no network interface, so the service runs without a network.
     */
    static class NoNetworkConfiguration extends DefaultUpnpServiceConfiguration {
        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                // Both overrides are needed: the first lets the factory start with no interface,
                // and the second rejects every interface it finds.
                @Override
                protected boolean requiresNetworkInterface() { return false; }
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) { return false; }
            };
        }
    }

    /**
     * Logs startup and shutdown on upnp. The setUp call always puts one startup entry here first.
     */
    final List<String> calls = new ArrayList<String>();
    UpnpServiceImpl upnp;

    @BeforeEach
    void setUp() {
        // The anonymous subclass records each lifecycle call and then delegates to the real
        // implementation.
        upnp = new UpnpServiceImpl(new NoNetworkConfiguration()) {
            @Override
            public void startup() { calls.add("startup"); super.startup(); }
            @Override
            public synchronized void shutdown() { calls.add("shutdown"); super.shutdown(); }
        };
        upnp.startup();
    }

    @AfterEach
    void tearDown() {
        upnp.shutdown();
    }

    /**
     * Builds a MediaRenderer remote device on the loopback address with the given UDN and
     * descriptor URL, a 1800-second max age, the given friendly name and manufacturer, and no
     * services.
     */
    static RemoteDevice device(String udn, String friendlyName, String manufacturer, String descriptor) throws Exception {
        return new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(udn), 1800, new URL(descriptor), null, InetAddress.getLoopbackAddress()),
                new UDADeviceType("MediaRenderer"), new DeviceDetails(friendlyName, new ManufacturerDetails(manufacturer)), (RemoteService) null);
    }

    @Test
    void rendererAndServerNames() throws Exception {
        RemoteDevice linn = device("uuid:linn-1", "Klimax", "LINN Products Ltd", "http://10.0.0.5:55178/desc.xml");
        RemoteDevice other = device("uuid:other-1", "Speaker", "Acme", "http://10.0.0.6:80/desc.xml");
        // Double-brace subclass that sets the first and second fields of the product pair.
        AbstractStringPair product = new AbstractStringPair() {{
            first = "Lounge";
            second = "Klimax DS";
        }};

        // For the first device isLinn holds, and its name joins the pair as first:second. The
        // other device falls back to its friendly name. Equality and hash codes follow the device
        // and ignore the pair.
        assertTrue(new LinnDS(linn, null).isLinn());
        assertEquals("Lounge:Klimax DS", new LinnDS(linn, product).getName());
        assertEquals("Klimax", new LinnDS(linn, null).toString());
        assertEquals("Speaker", new LinnDS(other, product).getName());
        assertFalse(new LinnDS(other, product).isLinn());
        assertEquals(new LinnDS(linn, null), new LinnDS(linn, product));
        assertEquals(new LinnDS(linn, null).hashCode(), new LinnDS(linn, product).hashCode());
        assertNotEquals(new LinnDS(linn, null), new LinnDS(other, null));
        assertEquals("Speaker", new MediaServer(other).toString());
    }

    /**
     * Inserts an ownerUdn element, an album art URI and a subtitle caption element after the
     * title, so replaceIpAddress has an owner to look up and three kinds of URI to rewrite.
     */
    static String itemWithOwner(String owner, String uri) {
        return TestData.track("t", uri, "audio/mpeg").replace("</dc:title>", "</dc:title><ownerUdn>" + owner + "</ownerUdn>"
                + "<upnp:albumArtURI>http://127.0.0.1:9000/art.jpg</upnp:albumArtURI><sec:CaptionInfoEx xmlns:sec=\"http://www.sec.co.kr/\">https://192.168.1.9/s.srt</sec:CaptionInfoEx>");
    }

    @Test
    void replaceIpAddress(@TempDir Path dir) throws Exception {
        upnp.getRegistry().addDevice(device("uuid:server-1", "NAS", "Acme", "http://10.0.0.7:8200/rootDesc.xml"));

        DIDLItem item = DIDLItem.fromDIDL(itemWithOwner("uuid:server-1", "http://192.168.1.9:8200/MediaItems/1.mp3"));
        Resource remote = new Resource("http://media.example.com/2.mp3");
        item.addResource(remote);
        item.replaceIpAddress(upnp.getRegistry());
        assertEquals("http://10.0.0.7:8200/MediaItems/1.mp3", item.getFirstURI());
        assertEquals("http://media.example.com/2.mp3", item.getResources().get(1).getURI());
        assertEquals("http://10.0.0.7:9000/art.jpg", item.getAlbumArtURI());
        assertEquals("https://10.0.0.7/s.srt", item.getSubtitleURI());

        // An owner UDN that is not in the registry leaves the URI untouched.
        DIDLItem unknownOwner = DIDLItem.fromDIDL(itemWithOwner("uuid:gone", "http://192.168.1.9:8200/1.mp3"));
        unknownOwner.replaceIpAddress(upnp.getRegistry());
        assertEquals("http://192.168.1.9:8200/1.mp3", unknownOwner.getFirstURI());

        // Loading a saved playlist with the registry applies the same rewrite to each item URI.
        String path = dir.resolve("list.xml").toString();
        PlaylistManager saved = new PlaylistManager();
        saved.insertItem(0, "http://192.168.1.9:8200/1.mp3", itemWithOwner("uuid:server-1", "http://192.168.1.9:8200/1.mp3"));
        assertTrue(saved.saveToFile(path));
        PlaylistManager loaded = new PlaylistManager();
        assertTrue(loaded.loadFromFile(path, upnp.getRegistry()));
        assertEquals("http://10.0.0.7:8200/1.mp3", loaded.getItem(0).getUri());
    }

    @Test
    void tetherUpnpService() {
        DefaultUpnpServiceConfiguration configuration = new NoNetworkConfiguration();
        TetherUpnpService tether = new TetherUpnpService(upnp, configuration);

        assertSame(configuration, tether.getConfiguration());
        assertSame(upnp.getRegistry(), tether.getRegistry());
        assertSame(upnp.getRouter(), tether.getRouter());
        assertSame(upnp.getRegistry(), tether.getControlPoint().getRegistry());
        assertSame(configuration, tether.getControlPoint().getConfiguration());
        assertSame(tether, tether.getProtocolFactory().getUpnpService());
        // Every getProtocolFactory call builds a new factory bound to the tether.
        assertNotSame(tether.getProtocolFactory(), tether.getProtocolFactory());

        // The tether's startup and shutdown reach the wrapped service, which gives the second
        // startup and the shutdown entry.
        tether.startup();
        tether.shutdown();
        assertEquals(List.of("startup", "startup", "shutdown"), calls);
        // This configuration is separate from the one upnp uses, so the test shuts it down itself.
        configuration.shutdown();
    }
}
