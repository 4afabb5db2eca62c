package com.evvera.tidal;

import b.G;
import b.M;
import b.e.m;
import b.e.n;
import b.w;

import java.util.Comparator;
import java.util.Date;
import java.util.logging.Logger;

public class TidalClient {
    private static final Logger log = Logger.getLogger(TidalClient.class.getName());

    public interface TidalAuthApi {

        @b.e.g
        LoginResponse login(@n(a = "token") String token, @b.e.e(a = "username") String username, @b.e.e(a = "password") String password);

        Void deleteSession(@b.e.a_2 String sessionId);

        SubscriptionResponse getSubscription();

        StreamInfo getStreamUrl(@m(a = "trackId") String trackId, @n(a = "soundQuality") String soundQuality);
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
    private boolean isLosslessSubscription = true;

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

        authApi = new G.a_2().a("https://api.tidal.com/v1")
                .a(new SessionParamsInterceptor(5000))
                .a()
                .a(TidalAuthApi.class);

        searchApi = new G.a_2().a("https://api.tidal.com/v1")
                .a(new SessionParamsInterceptor(500))
                .a()
                .a(TidalSearchApi.class);

        playlistApi = new G.a_2().a("https://api.tidal.com/v1")
                .a(new SessionParamsInterceptor(100))
                .a()
                .a(TidalPlaylistApi.class);

        albumApi = new G.a_2().a("https://api.tidal.com/v1")
                .a(new w() {

                    @Override
                    public void a(w.a_2 builder) {
                        // countryCode is read on every request, so it picks up the value set by
                        // login and drops out once clearSession nulls it.
                        if (!org.a.a.c.d.a((CharSequence) countryCode)) {
                            builder.d("countryCode", countryCode);
                        }
                        // Unlike the other interfaces, album requests send the token rather than
                        // userId and sessionId.
                        builder.d("token", TidalClient.this.token);
                        builder.d("limit", "9999");
                    }

                })
                .a()
                .a(TidalAlbumApi.class);


    }

    /**
     * Order matters: the session fields are set before getSubscription runs, because the
     * interceptor adds them to that request.
     */
    public synchronized void login(final String username, final String password) {
        LoginResponse loginResponse = authApi.login(token, username, password);

        userId = loginResponse.userId;
        sessionId = loginResponse.sessionId;
        countryCode = loginResponse.countryCode;

        SubscriptionResponse subscriptionResponse = authApi.getSubscription();

        Subscription subscription = subscriptionResponse.subscription;
        // A missing subscription type counts as lossless; only "HIFI" and "PROFESSIONAL" are
        // matched by name.
        isLosslessSubscription = (subscription.type == null || subscription.type.equals("HIFI") || subscription.type.equals("PROFESSIONAL"));

        // Credentials are stored only after both calls return, so a throwing login leaves username
        // and password unchanged.
        this.username = username;
        this.password = password;

        log.info(String.format("tidal login: userId: %s, countryCode: %s, isLosslessSubscription: %s", loginResponse.userId, loginResponse.countryCode, isLosslessSubscription));
    }

    private static class ErrorBody {
        public String message;
    }

    public static String getErrorMessage(M error) {
        return getErrorMessage(error, false);
    }

    public static String getErrorMessage(M error, boolean getRawResponse) {
        String message = null;
        // Kinds other than HTTP and NETWORK skip to the fallbacks below.
        switch (error.c()) {
            case HTTP:
                try {
                    // With getRawResponse the body bytes are returned as is, skipping the
                    // fallbacks; a missing body falls through to them.
                    if (!getRawResponse) {
                        ErrorBody errorBody = (ErrorBody) error.a(ErrorBody.class);
                        if (errorBody != null)
                            message = errorBody.message;
                    } else {
                        if (error.b() != null && error.b().e() != null)
                            return new String(((b.f.d) (error.b().e())).d());
                    }
                } catch (RuntimeException rte) {
                    // no op
                }
                break;
            case NETWORK:
                message = "Network problem";
                if (error.getCause() != null && error.getCause().getMessage() != null)
                    message += ": " + error.getCause().getMessage();
                break;
        }

        // Fallback order: parsed body message, then the exception message, then toString, so the
        // result is never null.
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

        public int compareByTimestamp(DatedEntry album1, DatedEntry album2) {
            // When either timestamp is null the entries compare equal, leaving their relative
            // order to the sort.
            if (album1.timestamp != null && album2.timestamp != null)
                return -album1.timestamp.compareTo(album2.timestamp); // reverse

            return 0;
        }
    };

    class SessionParamsInterceptor implements w {

        final String limit;

        public SessionParamsInterceptor(int limit) {
            this.limit = String.valueOf(limit);
        }

        @Override
        public void a(w.a_2 builder) {
            // Empty or null values are skipped, so before login only the limit is sent.
            if (!org.a.a.c.d.a((CharSequence) userId))
                builder.b("userId", userId);
            if (!org.a.a.c.d.a((CharSequence) sessionId))
                builder.d("sessionId", sessionId);
            if (!org.a.a.c.d.a((CharSequence) countryCode))
                builder.d("countryCode", countryCode);
            // The limit is always sent; each API picks its own in the constructor, for example
            // 5000 for auth and 100 for playlists.
            builder.d("limit", limit);
        }
    }

}
