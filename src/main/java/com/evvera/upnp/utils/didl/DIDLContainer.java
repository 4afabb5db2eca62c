package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A DIDL-Lite container node. It holds its children with loaded and sorted state, plus a cached
 * duration and the reported childCount.
 */
public class DIDLContainer extends DIDLObject {
    private static final Logger log = Logger.getLogger(DIDLContainer.class.getName());

    protected static final String ID_PREFIX_SEPARATOR = "separator/";

    protected DIDLLite _children;
    protected boolean _isLoaded;
    protected boolean _isSorted;
    protected long _duration;
    public int _childCount;
    protected boolean _isDynamic;
    protected boolean _isEditable;
    private boolean _requiresReadExternaStoragePermission;

    public final boolean isDynamic() {
        return _isDynamic;
    }

    public void setDynamic(boolean isDynamic) {
        _isDynamic = isDynamic;
    }

    public boolean isLoaded() {
        return _isLoaded;
    }

    public boolean isPartiallyLoaded() {
        // True once any child is present, even before the container is marked loaded.
        return isLoaded() || _children.getCount() > 0;
    }

    public void setLoaded(boolean isLoaded) {
        _isLoaded = isLoaded;
        if (!_isLoaded)
            clear();
    }

    /**
     * Descendants are unloaded first. Calling setLoaded(false) first would clear the children list
     * and leave them unvisited.
     */
    public void setUnloadedRec() {
        for (DIDLContainer container : _children.getContainers())
            container.setUnloadedRec();
        setLoaded(false);
    }

    public DIDLContainer(String id) {
        _children = new DIDLLite();
        _isLoaded = false;
        _isSorted = false;
        _duration = -1;
        _childCount = -1;
        _isDynamic = false;
        _id = id;
        _isEditable = false;
        _upnpClassId = CONTAINER;
    }

    public DIDLContainer() {
        _children = new DIDLLite();
        _isLoaded = false;
        _isSorted = false;
        _duration = -1;
        _childCount = -1;
        _isDynamic = false;
        _isEditable = false;
    }

    public boolean isSeparator() {
        return _id.startsWith(ID_PREFIX_SEPARATOR);
    }

    public void setSorted(boolean isSorted) {
        _isSorted = isSorted;
        sort();
    }

    protected void sort() {
        if (_isSorted)
            _children.sort();
    }

    /**
     * Gets the number of children, as reported by the childCount attribute.
     *
     * @return the number of children, or -1 if unknown
     */
    public int getChildCount() {
        return _childCount;
    }

    public DIDLLite getChildren() {
        return _children;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    public boolean isVirtual() {
        return false;
    }

    public final boolean isEditable() {
        return _isEditable;
    }

    public void setEditable(boolean isEditable) {
        _isEditable = isEditable;
    }

    @Override
    public void commit(ParseState ps) {
        // Only an unclassed container is inferred. One album artist in ps.artists sets music album.
        // A second album artist resets it to CONTAINER and stops, e.g. [A album artist,
        // B performer] gives a music album, and [A, C both album artists] gives CONTAINER.
        if (_upnpClassId == CONTAINER) {
            for (ArtistInfo artistInfo : ps.artists) {
                if (!artistInfo.isAlbumArtist())
                    continue;
                if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
                    _upnpClassId = CONTAINER; // multiple album artists => no inference possible
                    break;
                }
                _upnpClassId = CONTAINER_ALBUM_MUSICALBUM;
                // don't break because of the multiple album artists case which checks all album artists
            }
        }

        super.commit(ps);

        sort();
    }

    public void clear() {
        _children.clear();
        _isLoaded = false;
        _duration = -1;
    }

    public void addObject(DIDLObject object, boolean setParent) {

        _children.addObject(object);
        // With sorting on, every single add re-sorts. addChildren adds a batch and sorts once.
        sort();

        if (setParent)
            object.setParent(this);
    }

    public void removeObject(DIDLObject object) {
        _children.removeObject(object);
    }

    public void removeObjectAtPosition(int position) {
        _children.removeObjectAtPosition(position);
    }

    public void moveObject(int oldPosition, int newPosition) {
        _children.moveObject(oldPosition, newPosition);
    }

    public void addChildren(DIDLLite children) {
        addChildren(children, true);
    }

    public void addChildren(DIDLLite children, boolean setParent) {
        _children.addAll(children);

        sort();

        // Only the objects passed in are reparented, not the children already held.
        if (setParent) {
            for (DIDLObject object : children.getObjects())
                object.setParent(this);
        }
    }

    public void reparentChildren() {
        for (DIDLObject object : _children.getObjects())
            object.setParent(this);
    }

    /**
     * Returns the path in the hierarchy from root container to this container.
     * The last element of the returned list is the id of this container.
     *
     * @return the path, containing ids of all containers in the path except root
     */
    public ArrayList<String> getPath() {
        // The root's id is never included, and the root itself yields an empty list. For root R,
        // then B, then C, C gives [B, C], each id being inserted at the front.
        ArrayList<String> result = new ArrayList<String>();

        DIDLContainer container = this;

        // go up in the hierarchy until root
        while (!container.isRoot()) {
            result.add(0, container.getId());
            container = container.getParent();
        }

        return result;
    }

    /**
     * Returns a list of containers in the path in the hierarchy from root container to this container.
     * The last element of the returned list is this container.
     *
     * @return the containers in the path
     */
    public ArrayList<DIDLContainer> getPathContainers() {
        // Unlike getPath, the root is included here as the first element.
        ArrayList<DIDLContainer> result = new ArrayList<DIDLContainer>();

        DIDLContainer container = this;

        // go up in the hierarchy until root included
        while (container != null) {
            result.add(0, container);
            container = container.getParent();
        }

        return result;
    }

    /**
     * Ids are resolved one level at a time from this container's direct children. Every id but the
     * last must name a container. root.getObjectByPath(c.getPath()) returns c because getPath
     * omits the root. Any unknown id or an empty path gives null.
     */
    public DIDLObject getObjectByPath(List<String> path) {
        if (path == null || path.isEmpty())
            return null;

        String id = path.get(0);
        path = path.subList(1, path.size());

        DIDLObject object = _children.getObjectById(id);
        if (object == null || path.isEmpty())
            return object;

        return ((DIDLContainer) object).getObjectByPath(path);
    }

    public boolean isRoot() {
        return _parent == null;
    }

    /**
     * Only music items (ITEM_MUSIC) are checked. If the first one has no album key, they are not
     * compared and the result is true. Otherwise all must share that key.
     */
    public boolean inferIsMusicAlbum() {
        if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
            log.info("inferIsMusicAlbum: already a music album");
            return true;
        }

        if (_upnpClassId != CONTAINER) {
            log.info("inferIsMusicAlbum: has a specific container type");
            return false;
        }

        if (!containsItemsOnly()) {
            log.info("inferIsMusicAlbum: not containing items only");
            return false;
        }

        List<DIDLItem> items = DIDLUtils.filterItemsByClass(_children.getItems(), ITEM_MUSIC);
        if (items.isEmpty()) {
            log.info("inferIsMusicAlbum: no music items");
            return false;
        }

        String albumKey = items.get(0).getAlbumKey();
        if (albumKey != null) {
            for (DIDLItem item : items) {
                if (!albumKey.equals(item.getAlbumKey()))
                    return false;
            }
        }

        log.info("inferIsMusicAlbum: inferred music album");
        return true;
    }

    public boolean isEmpty() {
        return _children.getCount() == 0;
    }

    /**
     * Search.
     *
     * @param query the query
     * @return the result container, holding the matching children
     */
    public DIDLContainer search(String query) {
        // The result keeps this container's class id. Objects returned by the search get the
        // result as their parent.
        DIDLContainer result = new VirtualContainer(query);
        result.setUpnpClassId(_upnpClassId);
        result.addChildren(_children.search(query));
        result.setLoaded(true);

        return result;
    }

    /**
     * Returns -1 while not loaded. Otherwise the item durations are summed as returned and cached
     * until _duration is set back to -1, as clearing the children does.
     */
    public long getDuration() {
        if (!isLoaded())
            return -1;

        if (_duration != -1)
            return _duration;

        _duration = 0;

        for (DIDLItem item : _children.getItems()) {
            _duration += item.getDuration();
        }

        return _duration;
    }

    /**
     * An empty container gives false here, as it does for the other contains checks.
     */
    public boolean containsItemsOnly() {
        return _children.getContainers().isEmpty() && containsItems();
    }

    public boolean containsItems() {
        return !_children.getItems().isEmpty();
    }

    public boolean containsContainerOnly() {
        return !_children.getContainers().isEmpty() && _children.getItems().isEmpty();
    }

    public boolean containsItemsOnly(int upnpClassId) {
        return containsItemsOnly() && containsItemsOfOnlyClass(upnpClassId);
    }

    public boolean containsItemsOfOnlyClass(int upnpClassId) {

        if (!containsItems())
            return false;

        for (DIDLItem item : _children.getItems()) {
            if (item.getUpnpClassId() != upnpClassId)
                return false;
        }

        return true;
    }

    protected boolean isSmartReorderable() {
        return true;
    }

    /**
     * Playlists (CONTAINER_PLAYLIST), mixed content and root folders holding only containers keep
     * their order. Albums are sorted by track number only when sortByTrackNumber succeeds.
     * Music-only (ITEM_MUSIC) and video-only (ITEM_VIDEO) items are sorted alphabetically.
     */
    public void smartReorder() {
        if (!isSmartReorderable()) {
            log.info("smartReorder: not smart reorderable: no sorting");
            return;
        }

        if (_upnpClassId == CONTAINER_PLAYLIST) {
            log.info("smartReorder: playlist: no sorting");
            return;
        }

        if (containsContainerOnly()) {
            if (!isRoot()) {
                _children.sort();
                log.info("smartReorder: containers only, alpha sort");
            } else {
                log.info("smartReorder: containers only, not sorting root folder");
            }
        } else if (containsItemsOnly()) {
            if (inferIsMusicAlbum()) {
                if (_children.sortByTrackNumber())
                    log.info("smartReorder: inferred music album: tracknumber sort");
                else
                    log.info("smartReorder: inferred music album, no track numbers or duplicate track numbers: no sorting");
            } else if (DIDLUtils.allItemsOfClass((List) _children.getItems(), ITEM_MUSIC)) {
                log.info("smartReorder: non-playlist, music items only: alpha sort");
                _children.sort();
            } else if (DIDLUtils.allItemsOfClass((List) _children.getItems(), ITEM_VIDEO)) {
                log.info("smartReorder: non-playlist, video items only: alpha sort");
                _children.sort();
            } else {
                log.info("smartReorder: items only: no sorting");
            }
        } else {
            log.info("smartReorder: mixed items and containers: no sorting");
        }
    }

    /**
     * Also true when container is this object itself.
     */
    public boolean hasParent(DIDLContainer container) {
        DIDLContainer obj = this;
        while (obj != null) {
            if (obj == container)
                return true;
            obj = obj.getParent();
        }
        return false;
    }

    /**
     * Returns this container when it has no parent.
     */
    public DIDLContainer getRootParent() {
        DIDLContainer obj = this;
        while (obj.getParent() != null)
            obj = obj.getParent();
        return obj;
    }

    @Override
    protected void handleAttributes(XmlPullParser xpp) {
        super.handleAttributes(xpp);

        // A missing or non-integer childCount leaves the value at -1, meaning unknown.
        String childCountStr = xpp.getAttributeValue(null, "childCount");
        if (childCountStr != null) {
            try {
                _childCount = Integer.parseInt(childCountStr);
            } catch (NumberFormatException ignored) {
            }
        }

    }

    @Override
    protected boolean handleDescTag(XmlPullParser xpp, String id) throws IOException, XmlPullParserException {
        if (super.handleDescTag(xpp, id))
            return true;

        if ("requiresReadExternaStoragePermission".equals(id)) {
            _requiresReadExternaStoragePermission = true;
            return true;
        }

        return false;
    }

    public boolean requiresReadExternaStoragePermission() {
        return _requiresReadExternaStoragePermission;
    }

    public DIDLContainer(XmlPullParser xpp, ParseState ps) throws IOException, XmlPullParserException {
        super();
        _children = new DIDLLite();
        _isLoaded = false;
        _isSorted = false;
        _duration = -1;
        _childCount = -1;
        _isDynamic = false;
        _isEditable = false;
        // Parsing must come last. It fills fields such as _childCount and the children, and the
        // defaults above would otherwise overwrite them.
        parse(xpp, ps, "container");
    }

    @Override
    public void serialize(XmlSerializer xs, DIDLLite.SerializeOptions opts) throws IOException {
        xs.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");

        super.serialize(xs, opts);

        xs.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
    }

    /**
     * The search starts at this container itself and stops at the root.
     */
    public DIDLContainer getParentById(String id) {
        DIDLContainer obj = this;
        while (obj != null) {
            if (obj.getId().equals(id))
                return obj;
            obj = obj.getParent();
        }
        return null;
    }

    public void setAlbumArtist(String albumArtist) {
        _albumArtist = albumArtist;
    }
}
