/*
 * Holds plain data records for transport state and playback position. Each record pairs public
 * fields with a fieldNames array that lists those same names in declaration order, and the
 * enclosing service adds nothing beyond what ServiceBase provides.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.linn.service.ServiceBase;

import java.util.logging.Logger;

public class AVTransportService extends ServiceBase {

    static private final Logger logger = Logger.getLogger(AVTransportService.class.getName());


    public static class TransportInfo {
        /**
         * The names match the three String fields below, in the same order.
         */
        static final public String fieldNames[] = {
                "transportState",
                        "transportStatus",
                        "speed"
        };

        public String transportState;
        public String transportStatus;
        public String speed;
    }

    public static class PositionInfo {
        static final public String fieldNames[] = {
                "track",
                        "trackDuration",
                        "trackMetadata",
                        "trackURI",
                        "relTime",
                        "absTime",
                        "relCount",
                        "absCount"
        };


        /**
         * Defaults to -1, while the other numeric fields start at 0.
         */
        public long track = -1;
		public String trackDuration;
        public String trackMetadata;
        public String trackURI;
        public String relTime;
        public String absTime;
        public int relCount;
        public long absCount;
    }

}
