/*
 * Tests TidalClient login, stream URL lookup and error message extraction against a
 * StreamingApiStandIn instance holding one HIFI account in GB. That instance's URL is set as the
 * static base URL before each test. The error test also points the base URL at a closed port to
 * get the network failure message.
 */
package com.evvera.tidal;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.stubs.StreamingApiStandIn;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import retrofit.RetrofitError;

class TidalClientTest {
    StreamingApiStandIn api;

    @BeforeEach
    void setUp() throws Exception {
        api = new StreamingApiStandIn("app-token", "app", "secret");
        api.addTidalAccount("ann", "pw-ann", "HIFI", "GB");
        TidalClient.baseUrl = api.tidalUrl();
    }

    @AfterEach
    void tearDown() {
        api.stop();
    }

    @Test
    void loginAndStreamUrl() {
        TidalClient client = new TidalClient("app-token", "client-secret");
        client.login("ann", "pw-ann");
        assertEquals("GB", client.getCountryCode());
        assertNotNull(client.getSessionId());
        assertNotNull(client.userId);

        // The country code learned at login is sent with this request, as the expected query
        // shows.
        TidalClient.StreamInfo stream = client.authApi.getStreamUrl("42", "LOSSLESS");
        assertEquals("LOSSLESS", stream.quality);
        assertEquals(api.baseUrl() + "/stream/tidal/42.flac?country=GB", stream.url);

        // Once the session is cleared, the same call fails with the session error.
        client.clearSession();
        RetrofitError noSession = assertThrows(RetrofitError.class, () -> client.authApi.getStreamUrl("42", "LOSSLESS"));
        assertEquals("Session is not valid", TidalClient.getErrorMessage(noSession));
    }

    @Test
    void errorMessages() throws Exception {
        TidalClient client = new TidalClient("app-token", "client-secret");
        RetrofitError wrong = assertThrows(RetrofitError.class, () -> client.login("ann", "wrong"));
        assertEquals("Username or password is wrong", TidalClient.getErrorMessage(wrong));
        // With true as the second argument, the raw response body comes back instead of the
        // extracted message.
        assertEquals("{\"message\":\"Username or password is wrong\"}", TidalClient.getErrorMessage(wrong, true));
        // A failed login leaves username unset.
        assertNull(client.username);

        RetrofitError badToken = assertThrows(RetrofitError.class, () -> new TidalClient("other", null).login("ann", "pw-ann"));
        assertEquals("Invalid application token", TidalClient.getErrorMessage(badToken));

        int closedPort;
        // Binding port 0 and then closing the socket gives a port that is most likely free, so
        // connecting to it fails with a network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TidalClient.baseUrl = "http://127.0.0.1:" + closedPort + "/v1";
        RetrofitError network = assertThrows(RetrofitError.class, () -> new TidalClient("app-token", null).login("ann", "pw-ann"));
        assertTrue(TidalClient.getErrorMessage(network).startsWith("Network problem: "), TidalClient.getErrorMessage(network));
    }
}
