package com.evvera.upnp.control;

import b.e.n;
import com.evvera.upnp.transcode.TranscodeSettings;

import java.util.logging.Logger;

@SuppressWarnings("unused")
public class ControlActions {

    static private final Logger logger = Logger.getLogger(ControlActions.class.getName());

    public interface ActionFactory {
        TranscodeSettings.CodecInfo createAction(
                @n(a="rendererUdn") String udn,
                @n(a="itemId") String itemId);
    }

}
