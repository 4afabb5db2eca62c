/*
 * Serves the OpenHome Product service for a renderer with a single visible Playlist source, so the
 * source count, index, list XML and change count are fixed at construction. Model and manufacturer
 * values are copied from the device's UPnP details, and missing ones are left as empty strings.
 * Room and name come from the caller and can be changed later through evented setters. Most
 * actions only return state variables; setStandby is the one that affects playback, by stopping
 * the player when standby is entered.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeHost;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * Each state-variable field backs the UPnP variable of the same name, and the empty action bodies
 * return the fields named in their outputs.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Product"),
        serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Product", version = 1))
public class ProductService extends OpenHomeService {
    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes sourceXmlChangeCount;
    @UpnpStateVariable
    protected String modelName;
    @UpnpStateVariable
    protected String productName;
    @UpnpStateVariable
    protected String productRoom;
    @UpnpStateVariable
    protected String sourceXml;
    @UpnpStateVariable
    protected String manufacturerInfo;
    @UpnpStateVariable
    protected String attributes;
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes sourceCount;
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes sourceIndex;
    @UpnpStateVariable
    protected String modelUrl;
    @UpnpStateVariable(sendEvents = false)
    protected String sourceName;
    @UpnpStateVariable
    protected String productUrl;
    @UpnpStateVariable(sendEvents = false)
    protected String sourceType;
    @UpnpStateVariable
    protected boolean standby;
    @UpnpStateVariable
    protected String modelInfo;
    @UpnpStateVariable
    protected String manufacturerImageUri;
    @UpnpStateVariable(sendEvents = false)
    protected boolean sourceVisible;
    @UpnpStateVariable
    protected String manufacturerUrl;
    @UpnpStateVariable
    protected String modelImageUri;
    @UpnpStateVariable
    protected String manufacturerName;
    @UpnpStateVariable
    protected String productImageUri;
    @UpnpStateVariable
    protected String productInfo;

    /**
     * Every detail string starts as empty or as fixed text before the device details are applied,
     * so details the device lacks are served as empty strings.
     */
    public ProductService(ServiceManager<?> serviceManager, OpenHomeHost host, DeviceDetails aDeviceDetails, String aProductRoom, String aProductName) {
        super(serviceManager, host);
        // Space-separated list returned by the Attributes action.
        this.attributes = "Info Time Volume Credentials GoogleMusicAuth";
        this.manufacturerImageUri = "";
        this.manufacturerInfo = "";
        this.manufacturerName = "";
        this.manufacturerUrl = "";
        this.modelImageUri = "";
        this.modelInfo = "";
        this.modelName = "";
        this.modelUrl = "";
        this.productImageUri = "";
        this.productInfo = "OpenHome Renderer";
        this.productUrl = "";
        // Describes one source at index 0; SourceXml lists that same Playlist source, visible,
        // matching sourceName and sourceType.
        this.sourceCount = new UnsignedIntegerFourBytes(1);
        this.sourceIndex = new UnsignedIntegerFourBytes(0);
        this.sourceName = "Playlist";
        this.sourceType = "Playlist";
        this.sourceVisible = true;
        this.sourceXml = "<SourceList><Source><Name>Playlist</Name><Type>Playlist</Type><Visible>1</Visible></Source></SourceList>";
        this.sourceXmlChangeCount = new UnsignedIntegerFourBytes(0);
        this.standby = false;
        ModelDetails model = aDeviceDetails.getModelDetails();
        ManufacturerDetails manufacturer = aDeviceDetails.getManufacturerDetails();
        this.productName = aProductName;
        this.productRoom = aProductRoom;
        // Only non-null details replace the empty defaults, and URIs are served as strings.
        if (model.getModelName() != null) {
            this.modelName = model.getModelName();
        }
        if (model.getModelDescription() != null) {
            this.modelInfo = model.getModelDescription();
        }
        if (model.getModelURI() != null) {
            this.modelUrl = model.getModelURI().toString();
        }
        if (manufacturer.getManufacturer() != null) {
            this.manufacturerName = manufacturer.getManufacturer();
        }
        if (manufacturer.getManufacturerURI() != null) {
            this.manufacturerUrl = manufacturer.getManufacturerURI().toString();
        }
        // These are set after the copies above, so Info repeats the manufacturer name and the
        // product URL repeats the manufacturer URL; either may be empty.
        this.manufacturerInfo = this.manufacturerName;
        this.productUrl = this.manufacturerUrl;
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Attributes"))
    public void attributes() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Name", stateVariable = "ManufacturerName"),
            @UpnpOutputArgument(name = "Info", stateVariable = "ManufacturerInfo"),
            @UpnpOutputArgument(name = "Url", stateVariable = "ManufacturerUrl"),
            @UpnpOutputArgument(name = "ImageUri", stateVariable = "ManufacturerImageUri")})
    public void manufacturer() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Name", stateVariable = "ModelName"),
            @UpnpOutputArgument(name = "Info", stateVariable = "ModelInfo"),
            @UpnpOutputArgument(name = "Url", stateVariable = "ModelUrl"),
            @UpnpOutputArgument(name = "ImageUri", stateVariable = "ModelImageUri")})
    public void model() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Room", stateVariable = "ProductRoom"),
            @UpnpOutputArgument(name = "Name", stateVariable = "ProductName"),
            @UpnpOutputArgument(name = "Info", stateVariable = "ProductInfo"),
            @UpnpOutputArgument(name = "Url", stateVariable = "ProductUrl"),
            @UpnpOutputArgument(name = "ImageUri", stateVariable = "ProductImageUri")})
    public void product() {
    }

    @UpnpAction
    public void setSourceIndex(@UpnpInputArgument(name = "Value", stateVariable = "SourceIndex") UnsignedIntegerFourBytes aIndex) {
    }

    @UpnpAction
    public void setSourceIndexByName(@UpnpInputArgument(name = "Value", stateVariable = "SourceName") String aName) {
    }

    /**
     * Entering standby stops playback. The standby state is recorded and its event fired either
     * way.
     */
    @UpnpAction
    public void setStandby(@UpnpInputArgument(name = "Value", stateVariable = "Standby") boolean aValue) throws ActionException {
        this.standby = aValue;
        firePropertyChange("Standby");
        // Leaving standby does not restart playback.
        if (aValue) {
            try {
                this._player.stop();
            } catch (Exception e) {
                handlePlayerException(e);
            }
        }
    }

    /**
     * The Index argument is not read: every index returns the one source's values, and SourceName
     * supplies both SystemName and Name.
     */
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "SystemName", stateVariable = "SourceName"),
            @UpnpOutputArgument(name = "Type", stateVariable = "SourceType"),
            @UpnpOutputArgument(name = "Name", stateVariable = "SourceName"),
            @UpnpOutputArgument(name = "Visible", stateVariable = "SourceVisible")})
    public void source(@UpnpInputArgument(name = "Index", stateVariable = "SourceIndex") UnsignedIntegerFourBytes aIndex) {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceCount"))
    public void sourceCount() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceIndex"))
    public void sourceIndex() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXml"))
    public void sourceXml() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXmlChangeCount"))
    public void sourceXmlChangeCount() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Standby"))
    public void standby() {
    }

    public void setRoom(String room) {
        // Evented so subscribed control points receive the new room; nothing is persisted here.
        this.productRoom = room;
        firePropertyChange("ProductRoom");
    }

    public void setName(String name) {
        // Evented like setRoom; nothing is persisted here.
        this.productName = name;
        firePropertyChange("ProductName");
    }
}
