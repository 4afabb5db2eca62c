/*
 * Connection operator that makes each new client connection an IcyRequestFactory, so every
 * connection opened through it gets the ICY-aware response parsing set up there.
 */
package com.evvera.common.utils;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

/**
 * Connection factory for ICY streams.
 */
class IcyConnectionFactory extends DefaultClientConnectionOperator {

    final IcyConnectionFactoryCreator factory;

    IcyConnectionFactory(IcyConnectionFactoryCreator factory, SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
        this.factory = factory;
    }

    @Override
    public OperatedClientConnection createConnection() {
        return new IcyRequestFactory(this);
    }
}
