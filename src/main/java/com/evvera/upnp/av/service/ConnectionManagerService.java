/*
 * Declares ProtocolInfo, a record whose fieldNames array names its two String fields, source and
 * sink, in declaration order.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.linn.service.ServiceBase;

public class ConnectionManagerService extends ServiceBase {

    public static class ProtocolInfo {
        static final public String fieldNames[] = {
                "source",
                        "sink"
        };

        public String source;
        public String sink;
    }

}
