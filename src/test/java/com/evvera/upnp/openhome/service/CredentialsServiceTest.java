package com.evvera.upnp.openhome.service;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.TestData;
import com.evvera.qobuz.QobuzApi;
import com.evvera.stubs.StreamingApiStandIn;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.openhome.OpenHomeTypes;
import com.evvera.upnp.openhome.RecordingHost;
import com.evvera.upnp.renderer.NameValue;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

class CredentialsServiceTest {
    /**
     * Made once for the class because generating a 2048-bit RSA pair is slow; every test encrypts
     * with the public half.
     */
    static KeyPair keys;
    static String privateKeyPem;

    StreamingApiStandIn api;
    RecordingHost host = new RecordingHost();
    Handler handler = new Handler();
    /**
     * Names of evented state variables, filled by the listener that create() attaches.
     */
    List<String> events = new ArrayList<String>();

    /**
     * Holds the app credentials and the stored account credentials, as the caller's store would.
     */
    static class Handler implements OpenHomeTypes.CredentialsHandler {
        /**
         * Keyed by provider id, so getCredentials returns null for ids with nothing stored.
         */
        final Map<String, OpenHomeTypes.CredentialsData> stored = new HashMap<String, OpenHomeTypes.CredentialsData>();
        final List<String> calls = new ArrayList<String>();

        public void clearCredentials(CredentialsProvider provider) { calls.add("clear " + provider.getId()); }
        public void storeCredentials(CredentialsProvider provider) { calls.add("store " + provider.getId() + " " + provider.getUserName()); }
        public OpenHomeTypes.CredentialsData getCredentials(CredentialsProvider provider) { return stored.get(provider.getId()); }
        public Object lookup(String query) {
            // Map.of returns null for any other key. These values match the app token, id and
            // secret the StreamingApiStandIn instance is built with in setUp.
            return Map.of("tidal.token", "app-token", "tidal.clientSecret", "client-secret",
                    "qobuz.appId", "app-id", "qobuz.appSecret", "app-secret").get(query);
        }
    }

    @BeforeAll
    static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        StringWriter pem = new StringWriter();
        // Closing the writer flushes the PEM text into the StringWriter before it is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(keys.getPrivate());
        }
        privateKeyPem = pem.toString();
    }

    static byte[] encrypt(String password) throws Exception {
        // The provider has to decrypt with this same OAEP SHA-1 scheme and the matching private
        // key for logins to succeed, as providerLogsInWithTheCallersKey shows.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        // getBytes uses the platform charset; the test passwords are plain ASCII, so the bytes are
        // the same under any common default.
        return cipher.doFinal(password.getBytes());
    }

    @BeforeEach
    void setUp() throws Exception {
        api = new StreamingApiStandIn("app-token", "app-id", "app-secret");
        api.addTidalAccount("ann", "pw-ann", "HIFI", "GB");
        api.addQobuzAccount("bob", "pw-bob", true, true);
        // Both base URLs are static, so each test points them at its own instance.
        TidalClient.baseUrl = api.tidalUrl();
        QobuzApi.baseUrl = api.qobuzUrl();
    }

    @AfterEach
    void tearDown() {
        api.stop();
    }

    CredentialsService create(OpenHomeTypes.CredentialsBase transcoder) throws Exception {
        CredentialsService service = RecordingHost.createService(CredentialsService.class, new DeviceDetails("Den"),
                manager -> new CredentialsService(manager, host, transcoder, handler));
        service.getPropertyChangeSupport().addPropertyChangeListener(RecordingHost.recordEvents(events));
        return service;
    }

    @Test
    void actionsWithTheHiddenKey() throws Exception {
        CredentialsService service = create(null);
        assertSame(service, host.credentials);
        // Ids are space-separated; comparing them as sets ignores their order.
        assertEquals(Set.of("tidalhifi.com", "qobuz.com"), Set.of(service.ids.split(" ")));

        // This set passes no private key. The test expects a non-empty status afterwards and a
        // login failure with code 801, though the store call still reaches the handler.
        service.set("tidalhifi.com", "ann", encrypt("pw-ann"));
        CredentialsProvider tidal = service.getAction("tidalhifi.com");
        assertFalse(tidal.getStatus().isEmpty());
        assertEquals("ann", tidal.getUserName());
        assertEquals(List.of("store tidalhifi.com ann"), handler.calls);
        // The set raises SequenceNumber to 1 and fires exactly one event for it.
        assertEquals(1L, service.sequenceNumber.getValue());
        assertEquals(List.of("SequenceNumber"), events);

        ActionException failed = assertThrows(ActionException.class, () -> service.login("tidalhifi.com"));
        assertEquals(801, failed.getErrorCode());
        assertThrows(ActionException.class, () -> service.reLogin("tidalhifi.com", "old"));
        // Unknown provider ids fail with code 800 for both login and setEnabled.
        assertEquals(800, assertThrows(ActionException.class, () -> service.login("nope")).getErrorCode());
        assertEquals(800, assertThrows(ActionException.class, () -> service.setEnabled("nope", true)).getErrorCode());
        service.setEnabled("qobuz.com", false);

        service.clear("tidalhifi.com");
        assertEquals("", tidal.getUserName());
        assertEquals("clear tidalhifi.com", handler.calls.get(1));
        // The set left the counter at 1, so the calls between that set and here added two.
        assertEquals(3L, service.sequenceNumber.getValue());
    }

    @Test
    void getIdsSetEnabledAndGetThroughTheBinding() throws Exception {
        CredentialsService service = create(null);
        Object ids = RecordingHost.invoke(service._serviceManager, "GetIds").getOutput("Ids").getValue();
        assertEquals(Set.of("tidalhifi.com", "qobuz.com"), Set.of(((String) ids).split(" ")));

        // Enabled is passed as the string 0, which the binding converts to the action's input
        // type; a null failure means the action succeeded.
        assertNull(RecordingHost.invoke(service._serviceManager, "SetEnabled", "Id", "qobuz.com", "Enabled", "0").getFailure());
        ActionInvocation<?> get = RecordingHost.invoke(service._serviceManager, "Get", "Id", "qobuz.com");
        assertEquals(false, get.getOutput("Enabled").getValue());
        // Read through the manager, the counter has the UPnP unsigned four-byte type and is
        // already 1 after SetEnabled.
        assertEquals(new UnsignedIntegerFourBytes(1), RecordingHost.currentState(service._serviceManager, "SequenceNumber"));
        assertEquals(List.of("SequenceNumber"), events);
        // An unknown id comes back as a failure on the invocation with code 800, not as a thrown
        // exception.
        assertEquals(800, RecordingHost.invoke(service._serviceManager, "Get", "Id", "nope").getFailure().getErrorCode());
    }

    @Test
    void storedCredentialsAreRestored() throws Exception {
        OpenHomeTypes.CredentialsData data = new OpenHomeTypes.CredentialsData();
        data.token = "bob";
        data.data = encrypt("pw-bob");
        // Stored data holds the user name in token and the encrypted password in data, keyed by
        // provider id.
        handler.stored.put("qobuz.com", data);
        CredentialsService service = create(null);
        assertEquals("bob", service.getAction("qobuz.com").getUserName());
        // Restoring at creation counts as a change, so the counter is 1 before any action runs.
        assertEquals(1L, service.sequenceNumber.getValue());
    }

    @Test
    void providerLogsInWithTheCallersKey() throws Exception {
        CredentialsService service = create(null);
        CredentialsProvider tidal = service.getAction("tidalhifi.com");
        tidal.set("ann", encrypt("pw-ann"), privateKeyPem);
        // With the matching private key, the login succeeds and the status stays empty.
        assertEquals("", tidal.getStatus());
        String token = tidal.login();
        assertNotNull(token);
        // reLogin with the current token is expected to return a different token.
        assertNotEquals(token, tidal.reLogin(token));

        tidal.set("ann", encrypt("wrong"), privateKeyPem);
        // A wrong password leaves the server's error message at the end of the status.
        assertTrue(tidal.getStatus().endsWith("Username or password is wrong"), tidal.getStatus());

    }

    static class Transcoder extends PlaylistServiceTest.Transcoder {
    }

    @Test
    void rewriteUrlMetadata() throws Exception {
        CredentialsService service = create(null);
        service.getAction("tidalhifi.com").set("ann", encrypt("pw-ann"), privateKeyPem);
        service.getAction("qobuz.com").set("bob", encrypt("pw-bob"), privateKeyPem);

        String tidalUri = "tidal://track?version=1&trackId=42";
        NameValue tidal = service.rewriteUrlMetadata(null, tidalUri, TestData.track("t", tidalUri, "audio/x-flac"));
        assertEquals(api.baseUrl() + "/stream/tidal/42.flac?country=GB", tidal.name);
        DIDLItem item = DIDLItem.fromDIDL(tidal.value);
        assertEquals(tidal.name, item.getFirstURI());
        assertTrue(item.getResources().get(0).getProtocolInfo().contains(":audio/x-flac:"));

        // Lowering quality to HIGH changes the resource type to audio/m4a.
        service.setCredentialsAudioQuality("tidalhifi.com", "HIGH");
        tidal = service.rewriteUrlMetadata(null, tidalUri, TestData.track("t", tidalUri, "audio/x-flac"));
        assertTrue(DIDLItem.fromDIDL(tidal.value).getResources().get(0).getProtocolInfo().contains(":audio/m4a:"));

        String qobuzUri = "qobuz://track?version=2&trackId=7";
        // Per the assertions, a service built with a Transcoder gives the Qobuz URL a ?transcoded
        // suffix and FLAC metadata.
        service = create(new Transcoder());
        service.getAction("qobuz.com").set("bob", encrypt("pw-bob"), privateKeyPem);
        NameValue qobuz = service.rewriteUrlMetadata(null, qobuzUri, TestData.track("q", qobuzUri, "audio/mpeg"));
        assertEquals(api.baseUrl() + "/stream/qobuz/7.flac?format=6?transcoded", qobuz.name);
        assertTrue(qobuz.value.contains(":audio/x-flac:"));

        // A plain http URL is not rewritten and returns null; a malformed URL or a qobuz URI
        // without trackId throws.
        assertNull(service.rewriteUrlMetadata(null, "http://host/a.mp3", ""));
        assertThrows(ActionException.class, () -> create(null).rewriteUrlMetadata(null, "bad url", ""));
        ActionException noTrack = assertThrows(ActionException.class, () -> create(null).rewriteUrlMetadata(null, "qobuz://track?version=2", ""));
        assertTrue(noTrack.getMessage().contains("no trackId"));
    }
}
