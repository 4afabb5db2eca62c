/*
 * Client for a music streaming web API built on Retrofit, handling login, track URL lookup and
 * error-message extraction. login stores the user's auth token and streaming rights in instance
 * fields, and a request interceptor reads that token on every call, so login must succeed before
 * getTrackFileUrl, which reads streamingRights without a null check. Track URLs come from one of
 * two services: the format-aware one sends the user token, while the other sends only the app id.
 * Both URL requests are signed with a hash of their parameters, a Unix timestamp in seconds and
 * the app secret. Public methods touching session state are synchronized on the instance.
 */
package com.evvera.qobuz;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

import com.evvera.common.utils.HostUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class QobuzApi {
    private static final Logger logger = Logger.getLogger(QobuzApi.class.getName());

    /**
     * Endpoint of the API, read when a client is built.
     */
    public static String baseUrl = "https://www.qobuz.com/api.json/0.2";

    public static class LoginResponse {
        public UserInfo user;
        public String authToken;
    }

    public static class UserInfo {
        public String userId;
        public Subscription subscription;
        public Device device;
    }

    public static class Subscription {
        String label;
        public StreamingRights streamingRights;
    }

    public static class StreamingRights {
        public boolean lossy;
        public boolean lossless;
        public boolean mobile;
        public boolean hiresPurchases;
        public boolean hiresStreaming;
    }

    public static class Device {
        public String id;
    }

    /**
     * items starts as an empty list, so a JSON body that omits it still iterates as empty.
     */
    public static class ListResponse<T> {
        public List<T> items = Collections.emptyList();
    }

    public static class FileUrl {
        public String url;
        public String formatId;
        public Float sampleRate;
        public Integer bitDepth;
    }

    public static class Format {
        public String id;
        public boolean enabled = true;
    }

    /**
     * getItems creates an empty ListResponse on first call when the body had no items, so
     * loadAvailableFormats can iterate without a null check.
     */
    public static class Formats {
        private ListResponse<Format> items;

        public ListResponse<Format> getItems() {
            return items != null ? items : (items = new ListResponse<Format>());
        }
    }

    public static class ErrorResponse {
        public String message;
    }

    /**
     * Checked exception thrown by login when the account allows neither lossy nor lossless
     * streaming.
     */
    public static class QobuzException extends Exception {
        public QobuzException(String detailMessage) {
            super(detailMessage);
        }
    }

    public interface QobuzService {
        @GET("/user/login")
        LoginResponse loginRequest(@Query("username") String username, @Query("password") String password, @Query("device_manufacturer_id") String deviceManufacturerId);

        @GET("/track/getFileUrl")
        FileUrl getFormattedFileUrl(@Query("track_id") String trackId, @Query(value = "request_ts") long requestTs, @Query(value = "request_sig") String requestSig, @Query(value = "format_id") String formatId);

        @GET("/formats")
        Formats getFormats();
    }

    public interface TrackService {
        @GET("/track/getFileUrl")
        FileUrl getTrackFileUrl(@Query("track_id") String trackId, @Query(value = "request_ts") long requestTs, @Query(value = "request_sig") String requestSig);
    }

    /**
     * True for every format id except "5"; a null formatId throws NullPointerException because
     * equals is called on it.
     */
    public static boolean isNotMp3(String formatId) {
        return !formatId.equals("5");
    }

    /**
     * appId is sent as the X-App-Id header by both services on every request, while appSecret is
     * only hashed into request signatures and never sent itself.
     */
    private String appId = "YOUR_APP_ID";
    private String appSecret = "YOUR_APP_SECRET";


    String userId;
    String username;
    String password;
    String subscriptionLabel;
    String deviceManufacturerId;
    String deviceId;
    String userAuthToken;
    String sessionToken;
    StreamingRights streamingRights;

    /**
     * Holds only enabled format ids mapped to true; null means the list has not been fetched for
     * the current session.
     */
    Map<String, Boolean> availableFormats;

    /**
     * Resets the session so the next login and format lookup start afresh; userId, password,
     * deviceId, subscriptionLabel and deviceManufacturerId keep their values.
     */
    public synchronized void clearSession() {
        username = null;
        userAuthToken = null;
        sessionToken = null;
        streamingRights = null;
        availableFormats = null;
    }

    /**
     * Fetches the format list at most once per session and caches it until clearSession nulls the
     * map; entries with an empty id or enabled set to false are skipped.
     */
    private void loadAvailableFormats() {
        if (availableFormats == null) {
            availableFormats = new HashMap<String, Boolean>();
            for(Format format : qobuzService.getFormats().getItems().items) {
                if (StringUtils.isEmpty(format.id) || !format.enabled) {
                    continue;
                }
                availableFormats.put(format.id, true);
            }
        }
    }


    /**
     * When the account lacks mobile rights and the requested format is not in the cached list, the
     * URL is fetched without a format id; in every other case a format-aware signed request is
     * made. Example: rights.mobile false, formats {"5","6"} and formatId "7" goes the unformatted
     * way, while formatId "6" goes the formatted way.
     */
    public synchronized FileUrl getTrackFileUrl(String trackId, String formatId) throws IOException {

        FileUrl fileUrl = null;
        if (!streamingRights.mobile) {
            loadAvailableFormats();
            if (!availableFormats.containsKey(formatId)) {
                fileUrl = getUnformattedTrackUrl(trackId);
            }
        }

        if (fileUrl == null) {
            // Seconds since the epoch, which is both sent as request_ts and hashed into the
            // signature, so the two must come from this one value.
            long requestTs = System.currentTimeMillis() / 1000;
            // signed request: hash over the call's parameters, the timestamp and the app secret
            String hashedSig = HostUtils.computeHash(String.format("trackgetFileUrlformat_id%strack_id%s%s%s", formatId, trackId, requestTs, appSecret));
            fileUrl = qobuzService.getFormattedFileUrl(trackId, requestTs, hashedSig, formatId);
        }

        // Responses missing audio details default to 44.1 kHz and 16 bits, so callers always get
        // non-null values.
        if (fileUrl.sampleRate == null) {
            fileUrl.sampleRate = 44.1f;
        }
        if (fileUrl.bitDepth == null) {
            fileUrl.bitDepth = 16;
        }
        return fileUrl;
    }

    /**
     * The signature omits the format_id part, matching this request's smaller parameter set: for
     * track "123" at second 1000 the hashed string is "trackgetFileUrltrack_id1231000" followed by
     * the app secret.
     */
    private FileUrl getUnformattedTrackUrl(String trackId) throws IOException {

        long requestTs = System.currentTimeMillis() / 1000;
        String hashedSig = HostUtils.computeHash(String.format("trackgetFileUrltrack_id%s%s%s", trackId, requestTs, appSecret));

        return trackService.getTrackFileUrl(trackId, requestTs, hashedSig);
    }

    /**
     * A response without user or subscription data throws RuntimeException rather than
     * QobuzException. Missing streaming rights default to lossy-only, which passes the check
     * below.
     */
    public synchronized void login(String username, String password) throws QobuzException {
        LoginResponse response = qobuzService.loginRequest(username, password, deviceManufacturerId);

        if (response.user == null || response.user.subscription == null) {
            throw new RuntimeException("could not get user credential parameters");
        }

        if(response.user.subscription.streamingRights == null) {
            streamingRights = new StreamingRights();
            streamingRights.lossless = false;
            streamingRights.lossy = true;
            streamingRights.mobile = false;
            streamingRights.hiresPurchases = false;
            streamingRights.hiresStreaming = false;
        } else {
            streamingRights = response.user.subscription.streamingRights;
        }

        // streamingRights is already stored when this throws, while the token, user id and
        // credentials keep their earlier values.
        if (!streamingRights.lossless && !streamingRights.lossy) {
            throw new QobuzException("Your Qobuz account does not allow lossy nor lossless streaming");
        }

        // Setting the token here makes every later qobuzService request carry the
        // X-User-Auth-Token header.
        this.userAuthToken = response.authToken;
        this.userId = response.user.userId;
        this.username = username;
        this.password = password;

        // deviceId is only overwritten when the response carries a device, so an earlier value
        // survives otherwise.
        if (response.user.device != null) {
            this.deviceId = response.user.device.id;
        }
        this.subscriptionLabel = response.user.subscription.label;

        // the token itself is not written to the log
        String loggedToken = userAuthToken == null ? null : "***";
        logger.info(String.format(Locale.ROOT, "Qobuz login: device id: %s, username: %s, user id: %s, userAuthToken: %s, lossless: %s, lossy: %s, hires streaming: %s, hires purchases streaming: %s, mobile: %s",
                deviceId, username, userId, loggedToken, streamingRights.lossless, streamingRights.lossy, streamingRights.hiresStreaming, streamingRights.hiresPurchases, streamingRights.mobile));

    }


    /**
     * Built once per instance in a field initializer, so it uses baseUrl as it stands at
     * construction; changing baseUrl later affects only new instances. The interceptor runs on
     * each request and reads the current appId and userAuthToken, so setAppId and login take
     * effect for later calls without rebuilding.
     */
    public QobuzService qobuzService = (new RestAdapter.Builder())
            .setEndpoint(baseUrl)
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade builder) {
                    builder.addHeader("X-App-Id", appId);
                    // Before login, or after clearSession, the token is null and the header is
                    // left off.
                    if (!StringUtils.isEmpty(userAuthToken)) {
                        builder.addHeader("X-User-Auth-Token", userAuthToken);
                    }
                }
            })
            .build()
            .create(QobuzService.class);



    /**
     * Sends only the app id, never the user token; used for the format-less track URL request.
     */
    public TrackService trackService = (new RestAdapter.Builder())
            .setEndpoint(baseUrl)
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade builder) {
                    builder.addHeader("X-App-Id", appId);
                }
            })
            .build()
            .create(TrackService.class);

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Prefers the message field parsed from the JSON error body over the raw body text.
     */
    public static String getErrorMessage(RetrofitError e) {
        return extractErrorMessage(e, false);
    }

    /**
     * With rawBody true an HTTP error returns the body bytes decoded in the platform charset. Any
     * RuntimeException while reading the body, including a body that is not a TypedByteArray, is
     * swallowed so the generic fallbacks below apply. Kinds other than HTTP and NETWORK go
     * straight to those fallbacks.
     */
    public static String extractErrorMessage(RetrofitError e, boolean rawBody) {
        String message = null;
        switch (e.getKind()) {

            case HTTP:
                try {
                    if (!rawBody) {
                        ErrorResponse response = (ErrorResponse) e.getBodyAs(ErrorResponse.class);
                        if (response != null) {
                            message = response.message;
                        }
                    } else {
                        if (e.getResponse() != null && e.getResponse().getBody() != null) {
                            return new String(((TypedByteArray) e.getResponse().getBody()).getBytes());
                        }
                    }

                } catch (RuntimeException ignored) {
                }
                break;
            case NETWORK:
                // Example: a timeout whose cause message is "timeout" gives "Network problem:
                // timeout".
                message = "Network problem";
                if (e.getCause() != null) {
                    if (e.getCause().getMessage() != null) {
                        message += ": " + e.getCause().getMessage();
                    }
                }
                break;
        }

        // Falls back to the error's own message, then to its toString, so the result is never
        // null.
        if (message == null) {
            message = e.getMessage();
        }
        if (message == null) {
            message = e.toString();
        }

        return message;
    }

}
