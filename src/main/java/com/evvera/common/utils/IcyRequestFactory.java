package com.evvera.common.utils;

import com.evvera.a.a.a.u;

/**
 * Request factory for ICY streams.
 */
class IcyRequestFactory extends com.evvera.a.a.a.h.c.g {

    final IcyConnectionFactory connectionFactory;

    IcyRequestFactory(IcyConnectionFactory connectionFactory) {
        super();
        this.connectionFactory = connectionFactory;
    }

    @Override
    protected com.evvera.a.a.a.i.c a(com.evvera.a.a.a.i.f iface, u rline, com.evvera.a.a.a.k.f params) {
        // Every message parser built here uses IcyResponseHandler in place of the standard line
        // handling.
        return new com.evvera.a.a.a.h.c.k(iface, new IcyResponseHandler(this), rline, params);
    }
}
