/*
 * Logs in to the Qobuz API and turns each track URI into its file URL with rewritten metadata;
 * getTrackId, login and the metadata rewrite come from CredentialsProvider.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.qobuz.QobuzApi;
import com.evvera.upnp.openhome.OpenHomeTypes;
import com.evvera.upnp.renderer.NameValue;
import com.evvera.upnp.renderer.RendererBase;

import java.net.URI;

import org.jupnp.model.action.ActionException;

import retrofit.RetrofitError;

/**
 * Qobuz account: qobuz://track?version=2&trackId=N URIs are played from the file URL the API gives
 * for the track in this provider's format (the audio quality is a format id).
 */
public class QobuzCredentialsProvider extends CredentialsProvider {

    final QobuzApi api = new QobuzApi();

    public QobuzCredentialsProvider(OpenHomeTypes.CredentialsHandler credentialsHandler) {
        super("qobuz.com", "qobuz", "6");
        String appId = lookup(credentialsHandler, "qobuz.appId");
        String appSecret = lookup(credentialsHandler, "qobuz.appSecret");
        // Only keys the handler supplies are set, so a missing one leaves the API object's own
        // value in place.
        if (appId != null)
            api.setAppId(appId);
        if (appSecret != null)
            api.setAppSecret(appSecret);
    }

    @Override
    protected String loginImpl(String username, String clearPassword) throws Exception {
        try {
            api.login(username, clearPassword);
        } catch (RetrofitError e) {
            // A RetrofitError is rethrown as a plain Exception carrying the API's error message.
            throw new Exception(QobuzApi.getErrorMessage(e));
        }
        return api.getUserAuthToken();
    }

    @Override
    public NameValue rewriteUrlMetadata(RendererBase renderer, OpenHomeTypes.CredentialsBase transcodeUrlFactory, URI uri, String meta) throws ActionException {
        try {
            String trackId = getTrackId(uri);
            // The track id is read before login, so a URI that getTrackId rejects fails before any
            // login attempt.
            login();
            QobuzApi.FileUrl fileUrl = api.getTrackFileUrl(trackId, audioQuality);
            // Any format id that isNotMp3 accepts is labelled FLAC; every other one is labelled
            // MP3.
            String mimeType = QobuzApi.isNotMp3(fileUrl.formatId) ? "audio/x-flac" : "audio/mpeg";
            return rewriteMetadata(transcodeUrlFactory, uri, meta, fileUrl.url, mimeType);
        } catch (RetrofitError e) {
            throwActionException(QobuzApi.getErrorMessage(e));
        } catch (ActionException e) {
            throw e;
        } catch (Exception e) {
            throwActionException(e);
        }
        return null;
    }
}
