/*
 * Tests QobuzApi login and signed track URL requests against a StreamingApiStandIn instance, which
 * each test creates with two accounts and stops afterwards. setUp points the client's static
 * baseUrl at that instance and gives the client the app id and secret the instance was built with.
 */
package com.evvera.qobuz;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.stubs.StreamingApiStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import retrofit.RetrofitError;

class QobuzApiTest {
    StreamingApiStandIn api;
    QobuzApi client;

    @BeforeEach
    void setUp() throws Exception {
        api = new StreamingApiStandIn(null, "app-id", "app-secret");
        api.addQobuzAccount("ann", "pw-ann", true, true);
        api.addQobuzAccount("none", "pw-none", false, false);
        // baseUrl is static, so it is reset before each test to that test's instance.
        QobuzApi.baseUrl = api.qobuzUrl();
        client = new QobuzApi();
        client.setAppId("app-id");
        client.setAppSecret("app-secret");
    }

    @AfterEach
    void tearDown() {
        api.stop();
    }

    @Test
    void loginAndSignedFileUrl() throws Exception {
        client.login("ann", "pw-ann");
        assertNotNull(client.getUserAuthToken());
        assertTrue(client.streamingRights.lossless);

        QobuzApi.FileUrl fileUrl = client.getTrackFileUrl("77", "6");
        assertEquals("6", fileUrl.formatId);
        assertEquals(api.baseUrl() + "/stream/qobuz/77.flac?format=6", fileUrl.url);
        assertEquals(16, fileUrl.bitDepth);
    }

    @Test
    void unavailableFormatGetsTheUnformattedUrlWithDefaults() throws Exception {
        api.setQobuzFormats("5", "6");
        client.login("ann", "pw-ann");
        // Only formats 5 and 6 are offered, so asking for 27 returns format 5 with a 44.1 sample
        // rate and 16-bit depth.
        QobuzApi.FileUrl fileUrl = client.getTrackFileUrl("77", "27");
        assertEquals("5", fileUrl.formatId);
        assertEquals(44.1f, fileUrl.sampleRate);
        assertEquals(16, fileUrl.bitDepth);
    }

    @Test
    void failures() throws Exception {
        // The account added with both flags false is refused at login, with a message about having
        // neither lossy nor lossless rights.
        QobuzApi.QobuzException noRights = assertThrows(QobuzApi.QobuzException.class, () -> client.login("none", "pw-none"));
        assertTrue(noRights.getMessage().contains("lossy nor lossless"));

        RetrofitError wrong = assertThrows(RetrofitError.class, () -> client.login("ann", "wrong"));
        assertEquals("Invalid username/email and password combination", QobuzApi.getErrorMessage(wrong));

        client.login("ann", "pw-ann");
        // The login token stays as it was; changing only the app secret makes the next request
        // fail the signature check, as the expected message shows.
        client.setAppSecret("not-the-secret");
        RetrofitError badSignature = assertThrows(RetrofitError.class, () -> client.getTrackFileUrl("77", "6"));
        assertEquals("Invalid Request Signature parameter (request_sig)", QobuzApi.getErrorMessage(badSignature));
    }
}
