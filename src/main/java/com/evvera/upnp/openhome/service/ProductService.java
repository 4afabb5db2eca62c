package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeHost;

import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Product service exposing a single fixed Playlist source. Names and URLs come from the
 * device description.
 */
public class ProductService extends OpenHomeService {
    protected UnsignedIntegerFourBytes sourceXmlChangeCount;
    protected String modelName;
    protected String productName;
    protected String productRoom;
    protected String sourceXml;
    protected String manufacturerInfo;
    protected String attributes;
    protected UnsignedIntegerFourBytes sourceCount;
    protected UnsignedIntegerFourBytes sourceIndex;
    protected String modelUrl;
    protected String sourceName;
    protected String productUrl;
    protected String sourceType;
    protected boolean standby;
    protected String modelInfo;
    protected String manufacturerImageUri;
    protected boolean sourceVisible;
    protected String manufacturerUrl;
    protected String modelImageUri;
    protected String manufacturerName;
    protected String productImageUri;
    protected String productInfo;

    public ProductService(ServiceManager<?> device, OpenHomeHost host, DeviceDetails aDeviceDetails, String aProductRoom, String aProductName) {
        super(device, host);
        // Space-separated attribute list advertised to control points.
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
        // One source at index 0. sourceXml repeats the same name, type and visibility, so all of
        // them must change together.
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
        // Missing model or manufacturer values leave the fields as empty strings rather than null.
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
        // The manufacturer name doubles as manufacturer info, and the manufacturer URL as the
        // product URL, so both stay empty when the description lacks them.
        this.manufacturerInfo = this.manufacturerName;
        this.productUrl = this.manufacturerUrl;
    }

    public void attributes() {
    }

    public void manufacturer() {
    }

    public void model() {
    }

    public void product() {
    }

    public void setSourceIndex(UnsignedIntegerFourBytes aIndex) {
    }

    public void setSourceIndexByName(String aName) {
    }

    /**
     * Entering standby stops playback. The standby state is recorded and its event fired either
     * way.
     */
    public void setStandby(boolean aValue) throws ActionException {
        this.standby = aValue;
        firePropertyChange("Standby");
        if (aValue) {
            try {
                this._player.stop();
            } catch (Exception e) {
                handlePlayerException(e);
            }
        }
    }

    public void source(UnsignedIntegerFourBytes aIndex) {
    }

    public void sourceCount() {
    }

    public void sourceIndex() {
    }

    public void sourceXml() {
    }

    public void sourceXmlChangeCount() {
    }

    public void standby() {
    }

    /**
     * Renaming fires a change event so subscribed control points see the new value.
     */
    public void setRoom(String room) {
        this.productRoom = room;
        firePropertyChange("ProductRoom");
    }

    public void setName(String name) {
        this.productName = name;
        firePropertyChange("ProductName");
    }
}
