/*
 * Declares ActionFactory, an interface that yields a CodecInfo; Retrofit @Query annotations bind
 * its two String parameters to the query names rendererUdn and itemId.
 */
package com.evvera.upnp.control;

import retrofit.http.Query;
import com.evvera.upnp.transcode.TranscodeSettings;

import java.util.logging.Logger;

@SuppressWarnings("unused")
public class ControlActions {

    static private final Logger logger = Logger.getLogger(ControlActions.class.getName());

    public interface ActionFactory {
        TranscodeSettings.CodecInfo createAction(
                @Query("rendererUdn") String udn,
                @Query("itemId") String itemId);
    }

}
