package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeHost;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.Command;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;

/**
 * Base of the OpenHome services. The service manager that creates a service hands itself in, and
 * finds the service's events through getPropertyChangeSupport; the host plays the media.
 */
public abstract class OpenHomeService {
    private final Logger log = Logger.getLogger(getClass().getName());

    protected final ServiceManager<?> _serviceManager;
    protected final OpenHomeHost _player;
    private final PropertyChangeSupport _propertyChangeSupport;

    protected OpenHomeService(ServiceManager<?> serviceManager, OpenHomeHost host) {
        this._serviceManager = serviceManager;
        this._player = host;
        // The service itself is the source of every event fired here.
        this._propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    /**
     * Tells the listeners that the named state variable changed; they read its new value.
     */
    protected void firePropertyChange(String name) {
        // Both values are null, and only equal non-null values suppress an event, so this always
        // fires.
        _propertyChangeSupport.firePropertyChange(name, null, null);
    }

    /**
     * A host failure becomes ACTION_FAILED; an ActionException passes through as it is.
     */
    protected void handlePlayerException(Exception e) throws ActionException {
        // Rethrown unchanged so that its own error code reaches the client.
        if (e instanceof ActionException)
            throw (ActionException) e;
        logw("player failure: " + e);
        // The message is the host exception's toString, and the exception is kept as the cause.
        throw new ActionException(ErrorCode.ACTION_FAILED, e.toString(), e);
    }

    /**
     * Runs the task through the service manager, under the same lock as the UPnP actions.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void execute(final Runnable runnable) {
        try {
            // Anything the runnable throws is caught below, never by the caller of execute.
            _serviceManager.execute(new Command() {
                @Override
                public void execute(ServiceManager manager) {
                    runnable.run();
                }
            });
        } catch (Exception e) {
            // The failure is logged with the device name and then dropped.
            log.log(Level.WARNING, getFriendlyName() + ": task failed", e);
        }
    }

    public String getFriendlyName() {
        // This is the friendly name of the device that owns this service.
        return _serviceManager.getService().getDevice().getDetails().getFriendlyName();
    }

    protected void logi(String msg) {
        log.info(msg);
    }

    protected void logw(String msg) {
        log.warning(msg);
    }

    protected void logf(String msg) {
        log.fine(msg);
    }

    protected void logUnimplementedAction(String action) {
        logw("unimplemented action: " + action);
    }
}
