/*
 * Holds mutable playlist and playback state in package- and subclass-visible fields, with no
 * methods of its own.
 */
package com.evvera.upnp.playlist;

import com.evvera.upnp.linn.LinnCommon;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class PlaylistState {

    static private final Logger logger = Logger.getLogger(PlaylistState.class.getName());

    /**
     * Starts at Integer.MAX_VALUE.
     */
    private int maxSize = Integer.MAX_VALUE;

    protected List<Object> objects = new ArrayList<Object>();

    LinnCommon.TransportState transportState = LinnCommon.TransportState.Stopped;
    protected List<DIDLItem> items = new ArrayList<DIDLItem>();

    /**
     * LinkedHashMap keeps ids in insertion order when iterated, unlike a plain HashMap.
     */
    protected LinkedHashMap<Long,DIDLItem> itemsById = new LinkedHashMap<Long,DIDLItem>();

    /**
     * Starts at the NullItem placeholder rather than null.
     */
    protected DIDLItem currentItem = DIDLItem.NullItem;

    /**
     * Only ready starts true; the other status flags start false.
     */
    protected boolean ready = true;
    protected boolean loading = false;
    protected boolean error = false;
    protected boolean seeking = false;
    protected boolean finished = false;

    protected List<DIDLItem> queue = new ArrayList<DIDLItem>();
    /**
     * Starts at -1, which lies outside any valid list index.
     */
    int currentIndex = -1;


    protected List<Object> history = new ArrayList<Object>();

    protected HashMap<String, Object> properties = new HashMap<String, Object>();

    protected List<Object> pending = new ArrayList<Object>();

}
