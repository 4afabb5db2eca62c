/*
 * Wraps a remote REST API behind Retrofit interfaces: the constructor builds one adapter per
 * interface, each with an interceptor that adds the current session values to every request when
 * it is sent. login fills those session fields and then makes a second call that relies on them,
 * so it must run before any call whose path uses {userId}. getErrorMessage turns a RetrofitError
 * into readable text, and newestFirst sorts DatedEntry values by timestamp.
 */
package com.evvera.tidal;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

import org.apache.commons.lang3.StringUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.logging.Logger;

public class TidalClient {
    private static final Logger log = Logger.getLogger(TidalClient.class.getName());

    /**
     * Endpoint of the API, read when a client is built.
     */
    public static String baseUrl = "https://api.tidal.com/v1";

    public interface TidalAuthApi {

        @FormUrlEncoded
        @POST("/login/username")
        LoginResponse login(@Query("token") String token, @Field("username") String username, @Field("password") String password);

        Void deleteSession(@Body String sessionId);

        /**
         * No userId parameter here: the {userId} placeholder is filled by SessionParamsInterceptor
         * from the userId field, so this only resolves once login has stored it.
         */
        @GET("/users/{userId}/subscription")
        SubscriptionResponse getSubscription();

        @GET("/tracks/{trackId}/streamUrl")
        StreamInfo getStreamUrl(@Path("trackId") String trackId, @Query("soundQuality") String soundQuality);
    }

    public interface TidalSearchApi {

    }

    public interface TidalPlaylistApi {

    }

    public interface TidalAlbumApi {

    }

    public static class DatedEntry<T> {
        public Date timestamp;
    }

    public static class Subscription {
        public String type;
    }

    /**
     * Package-private fields filled from the login response body by the adapter's converter.
     */
    public static class LoginResponse {
        String userId;
        String sessionId;
        String countryCode;
    }

    public static class SubscriptionResponse {
        public Subscription subscription;
    }

    public static class StreamInfo {
        public String quality;
        public String url;
    }

    public TidalAuthApi authApi;
    public TidalSearchApi searchApi;
    public TidalPlaylistApi playlistApi;
    public TidalAlbumApi albumApi;

    private String token;
    private String clientSecret;

    String username;
    String password;
    String userId;
    String sessionId;
    String countryCode;
    String streamQuality;
    /**
     * Starts true and changes only when login reads a subscription type.
     */
    private boolean isLosslessSubscription = true;

    /**
     * Leaves password and isLosslessSubscription unchanged; after this the interceptors stop
     * adding userId, sessionId and countryCode.
     */
    public synchronized void clearSession() {
        username = null;
        userId = null;
        sessionId = null;
        countryCode = null;
        streamQuality = null;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public TidalClient(String token, String clientSecret) {
        this.token = token;
        this.clientSecret = clientSecret;

        // The first three adapters share SessionParamsInterceptor and differ only in the page
        // limit they add: 5000, 500 and 100.
        authApi = new RestAdapter.Builder().setEndpoint(baseUrl)
                .setRequestInterceptor(new SessionParamsInterceptor(5000))
                .build()
                .create(TidalAuthApi.class);

        searchApi = new RestAdapter.Builder().setEndpoint(baseUrl)
                .setRequestInterceptor(new SessionParamsInterceptor(500))
                .build()
                .create(TidalSearchApi.class);

        playlistApi = new RestAdapter.Builder().setEndpoint(baseUrl)
                .setRequestInterceptor(new SessionParamsInterceptor(100))
                .build()
                .create(TidalPlaylistApi.class);

        // This adapter uses its own interceptor: it sends the token and a limit of 9999 but never
        // userId or sessionId.
        albumApi = new RestAdapter.Builder().setEndpoint(baseUrl)
                .setRequestInterceptor(new RequestInterceptor() {

                    @Override
                    public void intercept(RequestFacade builder) {
                        // countryCode is read when each request is made, so requests after login
                        // carry the country from the login response.
                        if (!StringUtils.isEmpty(countryCode)) {
                            builder.addQueryParam("countryCode", countryCode);
                        }
                        builder.addQueryParam("token", TidalClient.this.token);
                        builder.addQueryParam("limit", "9999");
                    }

                })
                .build()
                .create(TidalAlbumApi.class);


    }

    /**
     * The order matters: the session fields are stored before getSubscription, whose interceptor
     * needs userId. If getSubscription throws, userId, sessionId and countryCode are already
     * overwritten but username and password are not.
     */
    public synchronized void login(final String username, final String password) {
        LoginResponse loginResponse = authApi.login(token, username, password);

        userId = loginResponse.userId;
        sessionId = loginResponse.sessionId;
        countryCode = loginResponse.countryCode;

        SubscriptionResponse subscriptionResponse = authApi.getSubscription();

        Subscription subscription = subscriptionResponse.subscription;
        // A missing type counts as lossless; "HIFI" or "PROFESSIONAL" gives true, and any other
        // type gives false.
        isLosslessSubscription = (subscription.type == null || subscription.type.equals("HIFI") || subscription.type.equals("PROFESSIONAL"));

        this.username = username;
        this.password = password;

        log.info(String.format("tidal login: userId: %s, countryCode: %s, isLosslessSubscription: %s", loginResponse.userId, loginResponse.countryCode, isLosslessSubscription));
    }

    private static class ErrorBody {
        public String message;
    }

    public static String getErrorMessage(RetrofitError error) {
        return getErrorMessage(error, false);
    }

    /**
     * Tries the most specific text first and falls back to error.getMessage(), then to
     * error.toString(), so the result is never null.
     */
    public static String getErrorMessage(RetrofitError error, boolean getRawResponse) {
        String message = null;
        switch (error.getKind()) {
            case HTTP:
                try {
                    // In normal mode the HTTP body is read as an ErrorBody and its message field
                    // is used; any RuntimeException from reading it is swallowed and the fallbacks
                    // apply.
                    if (!getRawResponse) {
                        ErrorBody errorBody = (ErrorBody) error.getBodyAs(ErrorBody.class);
                        if (errorBody != null)
                            message = errorBody.message;
                    } else {
                        // Raw mode returns the body bytes as text in the platform default charset,
                        // and only when a response with a body exists.
                        if (error.getResponse() != null && error.getResponse().getBody() != null)
                            return new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    }
                } catch (RuntimeException rte) {
                    // no op
                }
                break;
            case NETWORK:
                // For example, a cause whose message is "timeout" gives "Network problem:
                // timeout".
                message = "Network problem";
                if (error.getCause() != null && error.getCause().getMessage() != null)
                    message += ": " + error.getCause().getMessage();
                break;
        }

        // Reached directly for kinds other than HTTP and NETWORK, and for HTTP when no message
        // could be read.
        if (message == null)
            message = error.getMessage();
        if (message == null)
            message = error.toString();

        return message;
    }


    // orders DatedEntry objects newest first
    static Comparator newestFirst = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByTimestamp((DatedEntry) lhs, (DatedEntry) rhs);
        }

        // Negating compareTo puts the later date first, e.g. an entry at time 2 sorts before one
        // at time 1; if either timestamp is null the pair counts as equal.
        public int compareByTimestamp(DatedEntry entry1, DatedEntry entry2) {
            if (entry1.timestamp != null && entry2.timestamp != null)
                return -entry1.timestamp.compareTo(entry2.timestamp); // reverse

            return 0;
        }
    };

    /**
     * Inner class, so it reads the enclosing client's current userId, sessionId and countryCode on
     * every request.
     */
    class SessionParamsInterceptor implements RequestInterceptor {

        final String limit;

        public SessionParamsInterceptor(int limit) {
            this.limit = String.valueOf(limit);
        }

        @Override
        public void intercept(RequestFacade builder) {
            // Null or empty values are skipped, leaving a {userId} path placeholder unfilled
            // before login.
            if (!StringUtils.isEmpty(userId))
                builder.addPathParam("userId", userId);
            if (!StringUtils.isEmpty(sessionId))
                builder.addQueryParam("sessionId", sessionId);
            if (!StringUtils.isEmpty(countryCode))
                builder.addQueryParam("countryCode", countryCode);
            // The limit is added to every request, whether or not a session exists.
            builder.addQueryParam("limit", limit);
        }
    }

}
