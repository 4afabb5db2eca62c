/*
 * Declares State, a record holding a transport state string, several long fields, a lossless flag
 * and a codec string, whose fieldNames array lists its eight field names in declaration order.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.service.ServiceBase;

@SuppressWarnings("unused")
public class DsService extends ServiceBase {

    public static class State {
        static final public String fieldNames[] = {
                "transportState",
                "duration",
                "bitrate",
                "lossless",
                "bitdepth",
                "samplerate",
                "codec",
                "trackId"
        };

        public String transportState;
        public long duration;
        public long bitrate;
        public boolean lossless;
        public long bitdepth;
        public long samplerate;
        public String codec;
        public long trackId;
    }

}
