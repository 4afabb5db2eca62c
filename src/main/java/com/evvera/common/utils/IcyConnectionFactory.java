package com.evvera.common.utils;

/**
 * Connection factory for ICY streams.
 */
class IcyConnectionFactory extends com.evvera.a.a.a.h.c.h {

    final IcyConnectionFactoryCreator factory;

    /**
     * Keeps its creator so the chain of factories stays linked.
     */
    IcyConnectionFactory(IcyConnectionFactoryCreator factory, com.evvera.a.a.a.e.c.i conn) {
        super(conn);
        this.factory = factory;
    }

    @Override
    public com.evvera.a.a.a.e.q a() {
        // Returns a fresh request factory each time it is called.
        return new IcyRequestFactory(this);
    }
}
