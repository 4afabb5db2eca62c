package com.evvera.common.utils;

import com.evvera.a.a.a.e.d_2;

/**
 * Connection factory creator for connecting to ICY (shoutcast etc) streams.
 */
final class IcyConnectionFactoryCreator extends com.evvera.a.a.a.h.c.a.h {

    @Override
    protected d_2 a(final com.evvera.a.a.a.e.c.i conn) {
        // Each connection gets a factory that creates ICY request factories.
        return new IcyConnectionFactory(this, conn);
    }
}
