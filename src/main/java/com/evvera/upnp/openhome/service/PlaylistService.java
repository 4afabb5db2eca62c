/*
 * Serves the OpenHome Playlist service over UPnP on top of a PlaylistManager. It keeps a current
 * item and a queued next item and passes their URIs and metadata to the base class's player.
 * Client actions change the manager or the current item. Manager callbacks then keep the next
 * item, the shuffle lists and the evented Id and IdArray in step, and host callbacks update
 * TransportState and advance the current item. Shuffle order is built lazily from a random pool as
 * navigation passes either end. Playlist changes are debounced for two seconds before the IdArray
 * event and file save.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.AudioFormats;
import com.evvera.common.utils.HostUtils;
import com.evvera.common.utils.PcmMimeTypes;
import com.evvera.upnp.common.OnActionListener;
import com.evvera.upnp.linn.LinnCommon.TransportState;
import com.evvera.upnp.openhome.OpenHomeHost;
import com.evvera.upnp.openhome.OpenHomeTypes;
import com.evvera.upnp.openhome.playlist.PlaylistItem;
import com.evvera.upnp.openhome.playlist.PlaylistManager;
import com.evvera.upnp.renderer.NameValue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.seamless.xml.XmlPullParserUtils;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.util.MimeType;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each state-variable field backs the UPnP variable of the matching name; fields with sendEvents =
 * false are served through actions but not evented. Actions with empty bodies return the current
 * values of the state variables named in their output arguments.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Playlist"),
        serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Playlist", version = 1))
public class PlaylistService extends OpenHomeService implements OpenHomeHost.StateListener, PlaylistManager.PlaylistListener {
    private static Logger log = Logger.getLogger(PlaylistService.class.getName());

    /**
     * Optional; while it is null, repeat, shuffle and the track id are not saved, and the playlist
     * is not written to a file.
     */
    public void setConfigPersister(OpenHomeTypes.SettingsHolder configPersister) {
        this._configPersister = configPersister;
    }

    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes absolute = new UnsignedIntegerFourBytes(0);
    /**
     * Id of the current item, or 0 when there is none; changed only in setCurItem.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
    /**
     * Copied from the manager on every playlist change.
     */
    @UpnpStateVariable(datatype = "bin.base64")
    protected byte[] idArray = new byte[0];
    @UpnpStateVariable(sendEvents = false)
    protected boolean idArrayChanged;
    /**
     * Incremented on every playlist change and compared against the client's token in
     * idArrayChanged.
     */
    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes idArrayToken = new UnsignedIntegerFourBytes(0);
    @UpnpStateVariable(sendEvents = false)
    protected String idList = "";
    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes index = new UnsignedIntegerFourBytes(0);
    @UpnpStateVariable(sendEvents = false)
    protected String metadata = "";
    /**
     * Built once in the constructor from the host metadata and any transcodable formats.
     */
    @UpnpStateVariable
    protected String protocolInfo = "";
    @UpnpStateVariable(sendEvents = false)
    protected int relative = 0;
    @UpnpStateVariable
    protected boolean repeat = false;
    @UpnpStateVariable
    protected boolean shuffle = false;
    @UpnpStateVariable(sendEvents = false)
    protected String trackList = "";
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes tracksMax = new UnsignedIntegerFourBytes(10000);
    /**
     * Only the host callbacks change it; setCurItemAndDoAction and onPlaylistItemDeleted read it
     * to decide whether playback is active.
     */
    @UpnpStateVariable
    protected TransportState transportState = TransportState.Stopped;
    /**
     * uri and metadata are filled by read() and returned as its output arguments.
     */
    @UpnpStateVariable(sendEvents = false)
    protected String uri = "";
    /**
     * May be null; when set, it may rewrite inserted URIs, and a primary endpoint adds extra
     * protocol infos.
     */
    final OpenHomeTypes.CredentialsBase _transcodeUrlFactory;
    OpenHomeTypes.SettingsHolder _configPersister;
    /**
     * The executor is created lazily on the first playlist change, and _persistTask is the pending
     * delayed notify-and-save task, replaced on each change.
     */
    ScheduledThreadPoolExecutor _persistExecutorService;
    ScheduledFuture<?> _persistTask;
    protected PlaylistManager _playlist = new PlaylistManager();
    /**
     * _curItem is what Play starts; _nextItem is the item announced to the player with setNextUri
     * and promoted by onTrackAdvance.
     */
    protected PlaylistItem _curItem;
    protected PlaylistItem _nextItem;
    protected Random _random = new Random();
    /**
     * Used only in shuffle mode: _shuffledItems is the order drawn so far, in navigation order,
     * and _unshuffledItems is the pool not yet drawn. Both are searched by reference.
     */
    protected ArrayList<PlaylistItem> _shuffledItems = new ArrayList<>();
    protected ArrayList<PlaylistItem> _unshuffledItems = new ArrayList<>();
    private OnActionListener _onActionListener;

    /**
     * Registers for host state, builds the advertised protocolInfo, then listens to the manager
     * and selects its first item without starting playback.
     */
    public PlaylistService(ServiceManager<?> serviceManager, OpenHomeHost host, OpenHomeTypes.CredentialsBase transcodeUrlFactory) {
        super(serviceManager, host);
        this._transcodeUrlFactory = transcodeUrlFactory;
        host.addStateListener(this);
        // The host metadata string is the base list, followed by two wildcard entries keyed by
        // network domain.
        this.protocolInfo = String.format("%s,tidalhifi.com:*:*:*,qobuz.com:*:*:*", host.getMetadata());
        if (transcodeUrlFactory != null && transcodeUrlFactory.getPrimary() != null) {
            // Formats that can be transcoded are advertised in addition to the natively supported ones
            List<String> extraFormats = Arrays.asList("WMA", "AIFF", "DFF", "DSF", "DSD", "L16", "L24", "Monkey's Audio", "Musepack", "WavPack", "TAK", "AMR", "AC3", "MKA", "OPUS");
            List<String> mimeTypes = new ArrayList<>();
            for (String format : extraFormats) {
                mimeTypes.add(AudioFormats.mimeTypeForFormat(format));
            }
            // PCM mime types for 16 and 24 bits are offered alongside the listed formats.
            mimeTypes.addAll(PcmMimeTypes.pcmMimeTypes(16));
            mimeTypes.addAll(PcmMimeTypes.pcmMimeTypes(24));
            List<String> additionalProtocolInfos = new ArrayList<>();
            String existingMimeTypesLowerCase = host.getMetadata().toLowerCase(Locale.ROOT);
            for (String mimeType : mimeTypes) {
                // The test is a case-insensitive substring match against the whole metadata
                // string, so a type found anywhere in it, even inside a longer entry, is not added
                // again.
                if (!existingMimeTypesLowerCase.contains(mimeType.toLowerCase(Locale.ROOT))) {
                    additionalProtocolInfos.add(new ProtocolInfo(MimeType.valueOf(mimeType)).toString());
                }
            }
            if (!additionalProtocolInfos.isEmpty()) {
                this.protocolInfo = String.format("%s,%s", this.protocolInfo, HostUtils.join(additionalProtocolInfos, ","));
            }
        }
        logi("protocolInfo: " + this.protocolInfo);
        this._playlist.addListener(this);
        // setCurItem fires Id and saves the track id; with no first item the Id is 0.
        setCurItem(this._playlist.getFirstItem());
    }

    public PlaylistManager getPlaylistModel() {
        return this._playlist;
    }

    /**
     * Does nothing while shuffle is off. Otherwise it forgets the drawn order and returns every
     * playlist item to the pool, so the next shuffled step starts a fresh random order.
     */
    private void resetShuffle() {
        if (this.shuffle) {
            this._shuffledItems.clear();
            this._unshuffledItems = (ArrayList) this._playlist.getItems().clone();
        }
    }

    @UpnpAction
    public void deleteAll() {
        this._playlist.clear();
        logi("cleared playlist");
    }

    @UpnpAction
    public void deleteId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes aId) throws ActionException {
        // deleteItem returns false when the id is not found, which is reported as INVALID_ARGS.
        if (this._playlist.deleteItem(aId.getValue().longValue())) {
            logi(String.format("deleted track id=%d", aId.getValue()));
            return;
        }
        logw(String.format("could not delete track id=%d", aId.getValue()));
        throw new ActionException(ErrorCode.INVALID_ARGS, "Track not found");
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Id"))
    public void id() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Token", stateVariable = "IdArrayToken"),
            @UpnpOutputArgument(name = "Array", stateVariable = "IdArray")})
    public void idArray() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "IdArrayChanged"))
    public boolean idArrayChanged(@UpnpInputArgument(name = "Token", stateVariable = "IdArrayToken") UnsignedIntegerFourBytes aIdArrayToken) {
        // True whenever the caller's token differs from the current one, including any token from
        // an earlier change; an equal token means the caller's IdArray is current.
        return !Objects.equals(aIdArrayToken.getValue(), this.idArrayToken.getValue());
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "NewId", stateVariable = "Id"))
    public UnsignedIntegerFourBytes insert(@UpnpInputArgument(name = "AfterId", stateVariable = "Id") UnsignedIntegerFourBytes aAfterId,
            @UpnpInputArgument(name = "Uri") String aUri,
            @UpnpInputArgument(name = "Metadata") String aMetadata) throws ActionException {
        NameValue transcodeItem = null;
        // The factory may return a replacement pair: its name becomes the stored URI and its value
        // the stored metadata. A null pair keeps the client's values.
        if (this._transcodeUrlFactory != null) {
            transcodeItem = this._transcodeUrlFactory.createPair(aUri, aMetadata);
        }
        if (transcodeItem != null) {
            aUri = transcodeItem.name;
            aMetadata = transcodeItem.value;
        }
        // A null id from the manager means the insert failed and becomes an INVALID_ARGS error;
        // otherwise the new id is returned to the client.
        Long newId = this._playlist.insertItem(aAfterId.getValue().longValue(), aUri, aMetadata);
        if (newId != null) {
            logi(String.format("inserted track afterId=%d, newId=%d, uri=%s, meta=%s", aAfterId.getValue(), newId, aUri, aMetadata));
            return new UnsignedIntegerFourBytes(newId.longValue());
        }
        logw(String.format("cannot insert track after id=%d", aAfterId.getValue()));
        throw new ActionException(ErrorCode.INVALID_ARGS, "Cannot insert track in playlist");
    }

    /**
     * Matches by reference rather than equals, scanning from the end; returns -1 when the item is
     * absent.
     */
    private int findItemIndex(List<PlaylistItem> items, PlaylistItem item) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private PlaylistItem getNextItem(PlaylistItem curItem) {
        return getRelativeItem(curItem, 1);
    }

    private PlaylistItem getPrevItem(PlaylistItem curItem) {
        return getRelativeItem(curItem, -1);
    }

    // Moves a random not yet shuffled item into the shuffled order, at the end or at the start
    private PlaylistItem addNewShuffledItem(boolean append) {
        // An empty pool yields null, which ends a shuffled pass unless repeat wraps.
        if (this._unshuffledItems.isEmpty()) {
            return null;
        }
        int randomIndex = this._random.nextInt(this._unshuffledItems.size());
        PlaylistItem item = this._unshuffledItems.get(randomIndex);
        if (append) {
            this._shuffledItems.add(item);
        } else {
            this._shuffledItems.add(0, item);
        }
        // Removing the drawn item from the pool means the same item is never drawn twice in one
        // pass.
        this._unshuffledItems.remove(randomIndex);
        return item;
    }

    /**
     * Returns the item relativePos steps away, or null at an end without repeat; in this class the
     * non-zero callers pass only +1 or -1.
     */
    private PlaylistItem getRelativeItem(PlaylistItem item, int relativePos) {
        if (item == null) {
            return null;
        }
        if (relativePos == 0) {
            return item;
        }
        PlaylistItem result = null;
        boolean isForward = relativePos > 0;
        if (this.shuffle) {
            int position = findItemIndex(this._shuffledItems, item);
            // An item outside the shuffled order, for example one reached by seeking, is moved
            // from the pool to the end of the order (a deleted current item is in neither and
            // stays out); the result is then a fresh random draw, whichever the direction.
            if (position == -1) {
                if (this._unshuffledItems.remove(item)) {
                    this._shuffledItems.add(item);
                }
                result = addNewShuffledItem(true);
            } else if (isForward) {
                if (position == this._shuffledItems.size() - 1) {
                    result = addNewShuffledItem(isForward);
                } else {
                    result = this._shuffledItems.get(position + 1);
                }
            } else if (position == 0) {
                result = addNewShuffledItem(isForward);
            } else {
                result = this._shuffledItems.get(position - 1);
            }
            if (isForward) {
                getRelativeItem(result, relativePos - 1);
            } else {
                getRelativeItem(result, relativePos + 1);
            }
            // With repeat, an exhausted pool wraps to the start of the drawn order when moving
            // forward, or to its end when moving back.
            if (result == null && this.repeat) {
                if (isForward) {
                    result = this._shuffledItems.get(0);
                } else {
                    result = this._shuffledItems.get(this._shuffledItems.size() - 1);
                }
            }
        } else {
            // Plain order steps by playlist index. With 5 items and the current item at index 4,
            // next asks for index 5 and finds no item; with repeat it wraps to index 0.
            result = this._playlist.getItem(item.getIndex() + relativePos);
            if (result == null && this.repeat) {
                if (isForward) {
                    result = this._playlist.getItem(0);
                } else {
                    result = this._playlist.getItem(this._playlist.getCount() - 1);
                }
            }
        }
        return result;
    }

    @UpnpAction
    public void next() throws ActionException {
        // Does nothing when there is no next item, such as at the end without repeat or with no
        // current item; otherwise it starts that item at once.
        PlaylistItem nextItem = getNextItem(this._curItem);
        if (nextItem != null) {
            setCurItemAndDoAction(nextItem, true);
        }
    }

    @UpnpAction
    public void pause() throws ActionException {
        try {
            this._player.pause();
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @UpnpAction
    public void play() throws ActionException {
        play(false);
    }

    /**
     * Fails with ACTION_FAILED when no item is current. It sets the current item's URI and
     * metadata on the player before asking it to play, and passes localOnly through. Player errors
     * go to handlePlayerException.
     */
    public void play(boolean localOnly) throws ActionException {
        if (this._curItem == null) {
            throw new ActionException(ErrorCode.ACTION_FAILED, "No item to play");
        }
        if (this._onActionListener != null) {
            this._onActionListener.onAction("Play");
        }
        this._player.setUriWithMetadata(this._curItem.getUri(), this._curItem.getMetadata());
        try {
            this._player.play(localOnly);
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @UpnpAction
    public void previous() throws ActionException {
        // Mirrors next(): with no previous item, nothing happens.
        PlaylistItem prevItem = getPrevItem(this._curItem);
        if (prevItem != null) {
            setCurItemAndDoAction(prevItem, true);
        }
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
    public void protocolInfo() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Uri", stateVariable = "Uri"),
            @UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata")})
    public void read(@UpnpInputArgument(name = "Id") UnsignedIntegerFourBytes aId) throws ActionException {
        // An unknown id is INVALID_ARGS; a known one fills the uri and metadata outputs.
        PlaylistItem item = this._playlist.getItemById(aId.getValue().longValue());
        if (item != null) {
            this.uri = item.getUri();
            this.metadata = item.getMetadata();
            return;
        }
        throw new ActionException(ErrorCode.INVALID_ARGS, String.format("Invalid track id: %d", aId.getValue()));
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "TrackList", stateVariable = "TrackList"))
    public String readList(@UpnpInputArgument(name = "IdList") String aIdList) throws ActionException {
        List<Long> ids = new ArrayList<>();
        // An empty IdList returns every item, in playlist order.
        if (aIdList.length() == 0) {
            for (PlaylistItem item : this._playlist.getItems()) {
                ids.add(item.getId());
            }
        } else {
            // StringUtils.split treats runs of spaces as one separator, so "3  7" yields ids 3 and
            // 7; any non-numeric token fails the whole call.
            for (String strId : StringUtils.split(aIdList, ' ')) {
                try {
                    ids.add(Long.parseLong(strId));
                } catch (NumberFormatException e) {
                    throw new ActionException(ErrorCode.ACTION_FAILED, String.format("not a valid track id: %s", strId));
                }
            }
        }
        try {
            XmlSerializer serializer = XmlPullParserUtils.createSerializer();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            serializer.setOutput(stream, "UTF-8");
            serializer.startTag(null, "TrackList");
            // Unknown ids are logged and left out, so the list may hold fewer tracks than were
            // requested.
            for (long id : ids) {
                PlaylistItem item = this._playlist.getItemById(id);
                if (item == null) {
                    logw(String.format("ReadList: discarding unknown track id: %d", id));
                } else {
                    item.writeXml(serializer);
                }
            }
            serializer.endTag(null, "TrackList");
            serializer.endDocument();
            return stream.toString("UTF-8");
        } catch (Exception e) {
            logw("failed to generate XML: " + e);
            throw new ActionException(ErrorCode.ACTION_FAILED, "failed to generate XML");
        }
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Repeat"))
    public void repeat() {
    }

    @UpnpAction
    public void seekId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes aId) throws ActionException {
        // Starts the chosen item at once, then resets shuffle. The reset comes after the next item
        // was picked, so with shuffle on the drawn order is emptied again. The next step then
        // moves the current item from the pool into the order before drawing.
        PlaylistItem item = this._playlist.getItemById(aId.getValue().longValue());
        if (item != null) {
            setCurItemAndDoAction(item, true);
            resetShuffle();
            return;
        }
        throw new ActionException(ErrorCode.INVALID_ARGS, String.format("Invalid track id: %d", aId.getValue()));
    }

    @UpnpAction
    public void seekIndex(@UpnpInputArgument(name = "Value", stateVariable = "Index") UnsignedIntegerFourBytes aIndex) throws ActionException {
        // Same as seekId, but by playlist position; a position with no item is INVALID_ARGS.
        PlaylistItem item = this._playlist.getItem(aIndex.getValue().intValue());
        if (item != null) {
            setCurItemAndDoAction(item, true);
            resetShuffle();
            return;
        }
        throw new ActionException(ErrorCode.INVALID_ARGS, String.format("Invalid track position: %d", aIndex.getValue()));
    }

    @UpnpAction
    public void seekSecondAbsolute(@UpnpInputArgument(name = "Value", stateVariable = "Absolute") UnsignedIntegerFourBytes aSecond) throws ActionException {
        try {
            // The argument is in seconds and the player takes milliseconds, so 90 becomes 90000.
            this._player.seek(aSecond.getValue().longValue() * 1000);
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @UpnpAction
    public void seekSecondRelative(@UpnpInputArgument(name = "Value", stateVariable = "Relative") int aSecond) {
        logUnimplementedAction("SeekSecondRelative");
    }

    @UpnpAction
    public void setRepeat(@UpnpInputArgument(name = "Value", stateVariable = "Repeat") boolean aRepeat) {
        // Repeat decides what follows the current item at the ends of the list, so the next item
        // is recomputed before the event. An unchanged value does nothing.
        if (this.repeat != aRepeat) {
            this.repeat = aRepeat;
            setNextItem(getNextItem(this._curItem));
            firePropertyChange("Repeat");
            if (this._configPersister != null) {
                this._configPersister.saveRepeat(this.repeat);
            }
        }
    }

    @UpnpAction
    public void setShuffle(@UpnpInputArgument(name = "Value", stateVariable = "Shuffle") boolean aShuffle) {
        // Turning shuffle on refills the pool and, if a next item was set, replaces it with a
        // random draw; turning it off leaves the queued next item unchanged. An unchanged value
        // does nothing.
        if (this.shuffle != aShuffle) {
            this.shuffle = aShuffle;
            resetShuffle();
            if (this.shuffle && this._nextItem != null) {
                setNextItem(getNextItem(this._curItem));
            }
            firePropertyChange("Shuffle");
            if (this._configPersister != null) {
                this._configPersister.saveShuffle(this.shuffle);
            }
        }
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Shuffle"))
    public void shuffle() {
    }

    @UpnpAction
    public void stop() throws ActionException {
        try {
            this._player.stop();
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TracksMax"))
    public void tracksMax() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
    public void transportState() {
    }

    /**
     * Does not touch the player; callers follow it with setNextItem and, where needed, play or
     * stop. Id is evented and persisted on every call, even when it is unchanged.
     */
    void setCurItem(PlaylistItem curItem) {
        if (curItem == null) {
            logf("setCurItem: none");
        } else {
            logf(String.format("setCurItem: pos: %d", curItem.getIndex()));
        }
        this._curItem = curItem;
        if (this._curItem == null) {
            this.id = new UnsignedIntegerFourBytes(0);
        } else {
            this.id = new UnsignedIntegerFourBytes(this._curItem.getId());
        }
        firePropertyChange("Id");
        if (this._configPersister != null) {
            this._configPersister.saveTrackId(this.id.getValue().longValue());
        }
    }

    /**
     * Keeps the player's queued next URI in step with _nextItem; null clears the player's queued
     * next URI.
     */
    private void setNextItem(PlaylistItem nextItem) {
        this._nextItem = nextItem;
        if (this._nextItem == null) {
            this._player.setNextUri(null, null);
            logi("next playback item: none");
            return;
        }
        this._player.setNextUri(this._nextItem.getUri(), this._nextItem.getMetadata());
        logi(String.format("next playback item position: %d", this._nextItem.getIndex()));
    }

    /**
     * setCurItem must come first because play reads _curItem. Playback starts when forced or
     * already Playing, so a change while paused or stopped only moves the selection; a null item
     * stops instead. forceAction is also passed to play as localOnly.
     */
    public void setCurItemAndDoAction(PlaylistItem curItem, boolean forceAction) throws ActionException {
        setCurItem(curItem);
        if (forceAction || this.transportState == TransportState.Playing) {
            if (curItem == null) {
                stop();
            } else {
                play(forceAction);
            }
        }
        // The next item is derived last, from the new current item.
        setNextItem(getNextItem(curItem));
    }

    @Override
    public void onPlaylistCleared() {
        try {
            // Not forced, so playback stops only if it was Playing; a failure to stop is logged
            // rather than propagated.
            setCurItemAndDoAction(null, false);
        } catch (ActionException e) {
            logw("onPlaylistCleared: could not stop playback: " + e);
        }
        resetShuffle();
    }

    @Override
    public void onPlaylistChanged(boolean notify) {
        this.idArray = this._playlist.getIdArray();
        this.idArrayToken.increment(true);
        if (notify) {
            firePropertyChange("IdArray");
        }
        // The path is read at change time, not when the delayed task runs.
        final String playlistPath = this._configPersister == null ? null : this._configPersister.getPlaylistPath();
        if (this._persistExecutorService == null) {
            this._persistExecutorService = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern(String.format("PlaylistService-Persist: %s", getFriendlyName())).build());
            try {
                // Cancelled tasks are dropped from the queue instead of waiting out their delay;
                // an IllegalAccessError from this call is ignored and the default policy kept.
                this._persistExecutorService.setRemoveOnCancelPolicy(true);
            } catch (IllegalAccessError e) {
            }
        }
        // Only the last change within the delay gets notified and saved
        if (this._persistTask != null && !this._persistTask.isDone()) {
            // cancel(false) does not interrupt a task that has already started. If three changes
            // arrive 0.5 s apart, only the last task runs, 2 s after the third change.
            this._persistTask.cancel(false);
        }
        this._persistTask = this._persistExecutorService.schedule(new Runnable() {
            public void run() {
                if (!notify) {
                    firePropertyChange("IdArray");
                }
                if (playlistPath != null) {
                    _playlist.saveToFile(playlistPath);
                }
            }
        }, 2, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Stops the executor from accepting new tasks; under the executor's default policy, a save
        // that is already scheduled still runs.
        if (this._persistExecutorService != null) {
            this._persistExecutorService.shutdown();
        }
    }

    @Override
    public void onPlaylistItemDeleted(PlaylistItem item) {
        int itemIndex;
        // While stopped, the current and next items are left as they are.
        if (this.transportState != TransportState.Stopped) {
            if (this._curItem == item) {
                try {
                    stop();
                } catch (ActionException e) {
                    logw("onPlaylistItemDeleted: stop failed: " + e);
                }
            } else if (this._nextItem == item) {
                setNextItem(getNextItem(this._nextItem));
            }
        }
        // The item is removed from whichever shuffle list holds it, checking the pool first.
        if (this.shuffle) {
            itemIndex = findItemIndex(this._unshuffledItems, item);
            if (itemIndex != -1) {
                this._unshuffledItems.remove(itemIndex);
                return;
            }
            itemIndex = findItemIndex(this._shuffledItems, item);
            if (itemIndex != -1) {
                this._shuffledItems.remove(itemIndex);
            }
        }
    }

    @Override
    public void onPlaylistItemInserted(PlaylistItem item) {
        // A new item joins the shuffle pool, so it can be drawn later in the pass.
        if (this.shuffle) {
            this._unshuffledItems.add(item);
        }
        // With no current item, the inserted one is selected but not played.
        if (this._curItem == null) {
            setCurItem(item);
        } else if (this._nextItem == null) {
            if (this.shuffle) {
                setNextItem(getNextItem(this._curItem));
            } else if (item.getIndex() == this._playlist.getCount() - 1) {
                setNextItem(item);
            }
        } else if (!this.shuffle && getNextItem(this._curItem) == item) {
            setNextItem(item);
        }
    }

    public void onPausedChanged(final boolean paused) {
        // Handled on the base class's execute; any state that is not paused is reported as
        // Playing.
        execute(new Runnable() {
            public void run() {
                if (paused) {
                    transportState = TransportState.Paused;
                } else {
                    transportState = TransportState.Playing;
                }
                firePropertyChange("TransportState");
            }
        });
    }

    public void onStoppedChanged(final boolean stopped) {
        // Any state that is not stopped is reported as Playing.
        execute(new Runnable() {
            public void run() {
                if (stopped) {
                    transportState = TransportState.Stopped;
                } else {
                    transportState = TransportState.Playing;
                }
                firePropertyChange("TransportState");
            }
        });
    }

    public void onTrackAdvance() {
        // The player has moved on to the queued item, so it becomes current and the item after it
        // is queued. With nothing queued, both become null.
        execute(new Runnable() {
            public void run() {
                setCurItem(_nextItem);
                setNextItem(getNextItem(_nextItem));
            }
        });
    }

    public void setOnActionListener(OnActionListener aOnActionListener) {
        this._onActionListener = aOnActionListener;
    }

    public boolean load(String filePath, Registry registry) {
        return this._playlist.loadFromFile(filePath, registry);
    }

    public void setTrackId(long trackId) {
        // Restores a saved selection without starting playback; an unknown id only logs a warning.
        PlaylistItem item = this._playlist.getItemById(trackId);
        if (item == null) {
            log.warning(String.format("Invalid track id: %d", trackId));
            return;
        }
        setCurItem(item);
        setNextItem(getNextItem(item));
    }

    public long getTrackId() {
        // Returns 0 when no item is current.
        return this.id.getValue().longValue();
    }

    public boolean getRepeat() {
        return this.repeat;
    }

    public boolean getShuffle() {
        return this.shuffle;
    }
}
