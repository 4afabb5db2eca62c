/*
 * Wraps a UPnP device as a renderer. It takes its name from an optional string pair when the
 * manufacturer is Linn, and otherwise from the friendly name. Two instances are equal exactly when
 * their devices are equal. Track turns a stored DIDL-Lite metadata string into its first item, and
 * stateMap translates transport state strings into the shared TransportState enum.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.renderer.RendererBase;
import com.evvera.upnp.linn.service.AbstractStringPair;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;

@SuppressWarnings("unused")
public class LinnDS extends RendererBase {

    static private final Logger logger = Logger.getLogger(LinnDS.class.getName());

    public static class Track {
        static final public String fieldNames[] = {
                "uri",
                "metadata"
        };

        public String uri;
        public String metadata;

        /**
         * Returns an empty item when metadata is null. Returns null when parsing throws or when
         * the document holds no items. Otherwise it returns only the first item, and any further
         * items are ignored.
         */
        public DIDLItem createItem() {
            if (metadata == null) {
                logger.warning("found null metadata");
                return DIDLItem.createEmptyItem();
            }

            DIDLLite didl;
            try {
                didl = DIDLLite.create(metadata);
            } catch(Exception e) {
                logger.warning(e + ": could not deserialize metadata: " + metadata);
                return null;
            }

            DIDLItem item = null;

            if (didl.getItems().isEmpty()) {
                logger.warning("DIDL-Lite contained no item");
            }
            else {
                item = didl.getItems().get(0);
            }

            return item;
        }
    }

    static Map<String, LinnCommon.TransportState> stateMap = new HashMap<String, LinnCommon.TransportState>();
    static {
        stateMap.put("Stopped", LinnCommon.TransportState.Stopped);
        stateMap.put("Playing", LinnCommon.TransportState.Playing);
        stateMap.put("Paused", LinnCommon.TransportState.Paused);
        // Buffering has no enum counterpart, so it is reported as Transitioning; strings not
        // listed have no entry, and get returns null for them.
        stateMap.put("Buffering", LinnCommon.TransportState.Transitioning);
    }    

    private AbstractStringPair service;


    public LinnDS() {
        super();
    }

    public LinnDS(Device device, AbstractStringPair service) {
        super();
        this.device = device;
        this.service = service;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        // Both conditions must hold; isLinn reads the device's manufacturer, so device must be set
        // even when service is present.
        if (service != null && isLinn())
            return service.getFirst() + ":" + service.getSecond();

        return device.getDetails().getFriendlyName();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LinnDS linnDS = (LinnDS) o;

        // Only the device is compared and service is ignored, which keeps equals consistent with
        // hashCode below.
        if (!device.equals(linnDS.device)) return false;

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
