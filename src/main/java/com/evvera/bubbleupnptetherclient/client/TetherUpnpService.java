package com.evvera.bubbleupnptetherclient.client;

import org.fourthline.cling.a.c;
import org.fourthline.cling.a.d;
import org.fourthline.cling.c_2;
import org.fourthline.cling.d.b_2;
import org.fourthline.cling.d_2;
import org.fourthline.cling.f.a_2;

/**
 * UPnP service that uses the given configuration and a registry of its own,
 * delegating everything else to the wrapped service.
 */

public class TetherUpnpService implements c {

    private final c_2 service;
    private final d configuration;
    private final org.fourthline.cling.a.b.d registry;

    public TetherUpnpService(c_2 service, d configuration) {
        this.service = service;
        this.configuration = configuration;
        // The registry must be assigned before the next call, which hands its result to the shared
        // object returned by e().
        registry = createRegistry();

        e().a(registry.b());
    }

    /**
     * Subclasses may override this; it runs inside the constructor, so fields they declare are not
     * yet set.
     */
    protected org.fourthline.cling.a.b.d createRegistry() {
        return new org.fourthline.cling.a.b.d(this);
    }

    @Override
    public d b() {
        return configuration;
    }

    @Override
    public org.fourthline.cling.a.b.d c() {
        return registry;
    }

    @Override
    public b_2 d() {
        // A new instance is built on every call; nothing is cached.
        return new org.fourthline.cling.a.b_2(this);
    }

    @Override
    public org.fourthline.cling.e.h e() {
        return service.e();
    }

    @Override
    public a_2 f() {
        return service.f();
    }

    @Override
    public void g() {
        service.g();
    }

    @Override
    public d_2 h() {
        // Returns the same configuration object as b().
        return b();
    }
}
