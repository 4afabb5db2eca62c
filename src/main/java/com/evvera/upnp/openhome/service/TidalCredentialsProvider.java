/*
 * Logs in to the Tidal API with the token and client secret from the credentials handler. It maps
 * each track URI to a stream URL at the provider's audio quality and rewrites the metadata for
 * that URL.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.HostUtils;
import com.evvera.common.utils.MimeTypes;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.openhome.OpenHomeTypes;
import com.evvera.upnp.renderer.NameValue;
import com.evvera.upnp.renderer.RendererBase;

import java.net.URI;

import org.jupnp.model.action.ActionException;

import retrofit.RetrofitError;

/**
 * Tidal account: tidal://track?version=1&trackId=N URIs are played from the stream URL the API
 * gives for the track at this provider's audio quality.
 */
public class TidalCredentialsProvider extends CredentialsProvider {

    final TidalClient client;

    public TidalCredentialsProvider(OpenHomeTypes.CredentialsHandler credentialsHandler) {
        super("tidalhifi.com", "tidal", "LOSSLESS");
        // Both looked-up values go to the client as they are, even when the handler has none.
        client = new TidalClient(lookup(credentialsHandler, "tidal.token"), lookup(credentialsHandler, "tidal.clientSecret"));
    }

    @Override
    protected String loginImpl(String username, String clearPassword) throws Exception {
        try {
            client.login(username, clearPassword);
        } catch (RetrofitError e) {
            // A RetrofitError becomes a plain Exception whose message is the client's error text.
            throw new Exception(TidalClient.getErrorMessage(e));
        }
        return client.getSessionId();
    }

    @Override
    public NameValue rewriteUrlMetadata(RendererBase renderer, OpenHomeTypes.CredentialsBase transcodeUrlFactory, URI uri, String meta) throws ActionException {
        try {
            String trackId = getTrackId(uri);
            login();
            TidalClient.StreamInfo streamInfo = client.authApi.getStreamUrl(trackId, audioQuality);
            // The mime type follows the URL's extension, with query and fragment ignored:
            // .../t.flac?x=1 gives "flac" and its mapped type.
            String mimeType = MimeTypes.mimeTypeForExtension(HostUtils.getExtension(streamInfo.url));
            return rewriteMetadata(transcodeUrlFactory, uri, meta, streamInfo.url, mimeType);
        } catch (RetrofitError e) {
            throwActionException(TidalClient.getErrorMessage(e));
        } catch (ActionException e) {
            // Passed through unchanged, ahead of the general clause that would otherwise wrap it.
            throw e;
        } catch (Exception e) {
            throwActionException(e);
        }
        return null;
    }
}
