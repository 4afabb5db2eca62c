/*
 * Provides an OpenHomeHost for service tests, plus static helpers that drive a jUPnP service
 * without a network. createService binds the annotated class, attaches it to a device, and gives
 * it a DefaultServiceManager whose instance comes from the caller's factory, so the service works
 * with a real manager. Tests then call invoke to run actions through the binding's executors,
 * recordEvents to capture evented variable names, and currentState to read one variable. Host
 * transport calls are logged as short strings in calls, and the host keeps the listener and
 * credentials service it is handed.
 */
package com.evvera.upnp.openhome;

import com.evvera.upnp.openhome.service.CredentialsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.internal.compat.java.beans.PropertyChangeListener;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

/**
 * A host that records what the services ask of it, and the jUPnP service manager a UPnP host
 * program would create a service through.
 */
public class RecordingHost implements OpenHomeHost {
    /**
     * Entries read like "play true" or "seek 500", in call order, so tests can compare the
     * sequence.
     */
    public final List<String> calls = new ArrayList<String>();
    /**
     * Only the last listener passed in is kept.
     */
    public StateListener stateListener;
    public CredentialsService credentials;
    /**
     * Returned by getMetadata, so tests can change what the host reports.
     */
    public String protocolInfo = "http-get:*:audio/mpeg:*,http-get:*:audio/x-flac:*";

    public interface Factory<T> {
        /**
         * Receives the manager so the service can be built around it and fire events through it.
         */
        T create(ServiceManager<T> manager);
    }

    public static <T> T createService(Class<T> serviceClass, DeviceDetails details, final Factory<T> factory) throws Exception {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(serviceClass);
        // The device object is not kept; constructing it links the service to a device with these
        // details.
        new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("test")), new UDADeviceType("MediaRenderer"), details, service);
        DefaultServiceManager<T> manager = new DefaultServiceManager<T>(service, serviceClass) {
            @Override
            protected T createServiceInstance() {
                return factory.create(this);
            }
        };
        // The manager is set on the service before getImplementation, which builds the instance
        // through the factory.
        service.setManager(manager);
        return manager.getImplementation();
    }

    /**
     * Records the names of the state variables the service manager events, as a subscribed
     * control point receives them.
     */
    @SuppressWarnings("unchecked")
    public static PropertyChangeListener recordEvents(List<String> names) {
        return e -> {
            // Only the batch of evented state variables is recorded; other property changes are
            // ignored.
            if (e.getPropertyName().equals(ServiceManager.EVENTED_STATE_VARIABLES))
                for (StateVariableValue<?> value : (Collection<StateVariableValue<?>>) e.getNewValue())
                    names.add(value.getStateVariable().getName());
        };
    }

    /**
     * Runs the action as a control point's request reaches it, through the executor the binding
     * gave it; inputs are name, value pairs.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ActionInvocation invoke(ServiceManager<?> manager, String actionName, Object... inputs) {
        Action action = manager.getService().getAction(actionName);
        ActionInvocation invocation = new ActionInvocation(action);
        // Inputs must come as name and value pairs; an odd count fails with an index error.
        for (int i = 0; i < inputs.length; i += 2)
            invocation.setInput((String) inputs[i], inputs[i + 1]);
        // Action failures end up on the invocation rather than being thrown, which is why tests
        // read them with getFailure.
        manager.getService().getExecutor(action).execute(invocation);
        return invocation;
    }

    public static Object currentState(ServiceManager<?> manager, String name) throws Exception {
        for (StateVariableValue<?> value : manager.getCurrentState())
            if (value.getStateVariable().getName().equals(name))
                return value.getValue();
        // Thrown when the name is not among the variables the manager reports.
        throw new IllegalArgumentException("not evented: " + name);
    }

    public void stop() { calls.add("stop"); }
    public void play(boolean localOnly) { calls.add("play " + localOnly); }
    public void pause() { calls.add("pause"); }
    public void setTrack(long idx) { }
    public void addEventListener(EventListener listener) { }
    public void setRepeat(boolean enabled) { }
    public void addStateListener(StateListener listener) { stateListener = listener; }
    public void addTransportListener(TransportListener listener) { }
    public void seek(long millis) { calls.add("seek " + millis); }
    public void setPlaying(boolean playing) { }
    public boolean isPlaying() { return false; }
    public String getMetadata() { return protocolInfo; }
    public void addMetadataListener(MetadataListener listener) { }
    public void addVolumeListener(VolumeListener listener) { }
    public long getPosition() { return 0; }
    public long getDuration() { return 0; }
    public String getStatus() { return ""; }
    public void setUriWithMetadata(String playUri, String playMetadata) { calls.add("uri " + playUri); }
    public void setCredentials(CredentialsService credentialsService) { credentials = credentialsService; }
    public void setNextUri(String nextUri, String nextMetadata) { calls.add("next " + nextUri); }
}
