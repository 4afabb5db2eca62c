package com.evvera.bubbleupnptetherclient.client;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.ControlPointImpl;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

/**
 * UPnP service that uses the given configuration and a control point of its own,
 * delegating everything else to the wrapped service.
 */

public class TetherUpnpService implements UpnpService {

    private final UpnpService service;
    private final UpnpServiceConfiguration configuration;
    private final ControlPoint controlPoint;

    public TetherUpnpService(UpnpService service, UpnpServiceConfiguration configuration) {
        this.service = service;
        this.configuration = configuration;
        // The configuration must be assigned before the next call, which builds the control point
        // on it.
        controlPoint = createRegistry();
    }

    /**
     * Subclasses may override this; it runs inside the constructor, so fields they declare are not
     * yet set.
     */
    protected ControlPoint createRegistry() {
        return new ControlPointImpl(getConfiguration(), getProtocolFactory(), getRegistry());
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        // A new instance is built on every call; nothing is cached.
        return new ProtocolFactoryImpl(this);
    }

    @Override
    public Registry getRegistry() {
        return service.getRegistry();
    }

    @Override
    public Router getRouter() {
        return service.getRouter();
    }

    @Override
    public void shutdown() {
        service.shutdown();
    }

    @Override
    public void startup() {
        service.startup();
    }
}
