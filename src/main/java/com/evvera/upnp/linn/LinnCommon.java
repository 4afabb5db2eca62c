/*
 * Defines the transport states and a shared Defaults instance that carries a fresh PlaylistState;
 * as an interface field, defaults is implicitly public, static and final.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.playlist.PlaylistState;

@SuppressWarnings("unused")
public interface LinnCommon {

    enum TransportState { Stopped, Playing, Paused, Transitioning, Undefined, Recording, PausedRecording }


    public static abstract class LinnBase implements LinnCommon {

    }

    public static class Defaults extends LinnBase {
        PlaylistState playlistState = new PlaylistState();
    }

    public static Defaults defaults = new Defaults();


}
