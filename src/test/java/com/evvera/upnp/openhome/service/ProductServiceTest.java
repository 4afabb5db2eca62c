/*
 * Checks that the product service copies model and manufacturer fields from the jUPnP device
 * details, forwards standby to the host, and announces Standby, ProductRoom and ProductName
 * changes. Standby is tested both directly and through the UPnP action binding. A device with only
 * a friendly name leaves the missing fields as empty strings.
 */
package com.evvera.upnp.openhome.service;

import static org.junit.jupiter.api.Assertions.*;

import com.evvera.upnp.openhome.RecordingHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;

class ProductServiceTest {

    @Test
    void productFieldsStandbyAndNames() throws Exception {
        RecordingHost host = new RecordingHost();
        // The assertions below show where each detail lands: the model name, description and URL
        // map to the model fields, the manufacturer name becomes manufacturerInfo, and the
        // manufacturer URL becomes productUrl.
        DeviceDetails details = new DeviceDetails("Kitchen", new ManufacturerDetails("Acme", URI.create("http://acme.example/")),
                new ModelDetails("Streamer", "A network player", "2", URI.create("http://acme.example/streamer")));
        ProductService service = RecordingHost.createService(ProductService.class, details,
                manager -> new ProductService(manager, host, details, "Kitchen", "Streamer"));
        List<String> events = new ArrayList<String>();
        service.getPropertyChangeSupport().addPropertyChangeListener(RecordingHost.recordEvents(events));

        assertEquals("Streamer", service.modelName);
        assertEquals("A network player", service.modelInfo);
        assertEquals("http://acme.example/streamer", service.modelUrl);
        assertEquals("Acme", service.manufacturerInfo);
        assertEquals("http://acme.example/", service.productUrl);
        assertEquals("Kitchen", service.getFriendlyName());

        // Entering standby stops the host, while leaving it sends nothing further. Both changes
        // still fire a Standby event.
        service.setStandby(true);
        assertTrue(service.standby);
        assertEquals(List.of("stop"), host.calls);
        service.setStandby(false);
        assertFalse(service.standby);
        assertEquals(List.of("stop"), host.calls);

        service.setRoom("Hall");
        service.setName("Player");
        assertEquals("Hall", service.productRoom);
        // setName changes no field checked here, but it does fire ProductName after ProductRoom.
        assertEquals(List.of("Standby", "Standby", "ProductRoom", "ProductName"), events);
    }

    @Test
    void standbyThroughTheBinding() throws Exception {
        RecordingHost host = new RecordingHost();
        DeviceDetails details = new DeviceDetails("Bare");
        ProductService service = RecordingHost.createService(ProductService.class, details,
                manager -> new ProductService(manager, host, details, "Room", "Name"));
        // The binding parses the argument "1" as true, and both the Standby query and the evented
        // state report it.
        assertNull(RecordingHost.invoke(service._serviceManager, "SetStandby", "Value", "1").getFailure());
        assertEquals(true, RecordingHost.invoke(service._serviceManager, "Standby").getOutput("Value").getValue());
        assertEquals(true, RecordingHost.currentState(service._serviceManager, "Standby"));
        assertEquals(List.of("stop"), host.calls);
    }

    @Test
    void missingDetailsLeaveEmptyFields() throws Exception {
        DeviceDetails details = new DeviceDetails("Bare");
        ProductService service = RecordingHost.createService(ProductService.class, details,
                manager -> new ProductService(manager, new RecordingHost(), details, "Room", "Name"));
        // DeviceDetails built from a name alone gives empty strings, not null, for these fields.
        assertEquals("", service.modelName);
        assertEquals("", service.manufacturerName);
        assertEquals("", service.productUrl);
    }
}
