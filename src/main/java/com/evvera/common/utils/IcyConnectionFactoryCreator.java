/*
 * Thread-safe connection manager whose only change is to install IcyConnectionFactory as its
 * connection operator; HttpClients.createHttpClient builds its client on it.
 */
package com.evvera.common.utils;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Connection factory creator for connecting to ICY (shoutcast etc) streams.
 */
final class IcyConnectionFactoryCreator extends ThreadSafeClientConnManager {

    @Override
    protected ClientConnectionOperator createConnectionOperator(final SchemeRegistry schemeRegistry) {
        return new IcyConnectionFactory(this, schemeRegistry);
    }
}
