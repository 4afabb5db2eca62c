package com.evvera.upnp.openhome;

import com.evvera.upnp.openhome.service.CredentialsService;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;

/**
 * A host that records what the services ask of it, and the jUPnP service manager a UPnP host
 * program would create a service through.
 */
public class RecordingHost implements OpenHomeHost {
    public final List<String> calls = new ArrayList<String>();
    public StateListener stateListener;
    public CredentialsService credentials;
    public String protocolInfo = "http-get:*:audio/mpeg:*,http-get:*:audio/x-flac:*";

    public interface Factory<T> {
        T create(ServiceManager<T> manager);
    }

    public static <T> T createService(Class<T> serviceClass, DeviceDetails details, final Factory<T> factory) throws Exception {
        LocalService<T> service = new LocalService<T>(new UDAServiceType(serviceClass.getSimpleName()),
                new UDAServiceId(serviceClass.getSimpleName()), new Action[0], new StateVariable[0]);
        new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("test")), new UDADeviceType("MediaRenderer"), details, service);
        DefaultServiceManager<T> manager = new DefaultServiceManager<T>(service, serviceClass) {
            @Override
            protected T createServiceInstance() {
                return factory.create(this);
            }
        };
        service.setManager(manager);
        return manager.getImplementation();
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
