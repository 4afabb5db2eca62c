/*
 * Keeps an ordered playlist of PlaylistItem objects, reachable by position, by id and by URI, and
 * tells registered listeners about inserts, deletes and clears. insertItem and deleteItem keep
 * each item's stored index equal to its position in items by shifting later entries. loadFromFile
 * rebuilds the list from a saved file through repeated inserts, and saveToFile writes the metadata
 * back out. Ids come from a counter that only grows, and getIdArray packs them in playlist order.
 */
package com.evvera.upnp.openhome.playlist;

import com.evvera.common.utils.ElapsedTimer;
import com.evvera.common.utils.HostUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.FilePlaylistContainer;
import com.evvera.upnp.utils.didl.LinnPlaylist;
import com.evvera.upnp.utils.didl.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.registry.Registry;

public class PlaylistManager {
	private static Logger logger = Logger.getLogger(PlaylistManager.class.getName());

	// to access playlist items either by id, index or uri
	Map<Long, PlaylistItem> itemsById = new HashMap<Long, PlaylistItem>();
	/**
	 * All three collections must change together: items holds the order, and each item's index
	 * field mirrors its position here.
	 */
	ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
	Map<String, PlaylistItem> itemsByUri = new HashMap<String, PlaylistItem>();

	public void addListener(PlaylistListener listener) {
		listeners.add(listener);
	}

	/**
	 * Last id handed out; clear does not reset it, so ids are not reused within one manager.
	 */
	long lastId = 0;

	List<PlaylistListener> listeners = new ArrayList<PlaylistListener>();

	public interface PlaylistListener {
		public void onPlaylistCleared();
		public void onPlaylistChanged(boolean changed);
		public void onPlaylistItemDeleted(PlaylistItem item);
		public void onPlaylistItemInserted(PlaylistItem item);
	}

	/**
	 * Measures the time between inserts to decide whether onPlaylistChanged gets true.
	 */
	ElapsedTimer timer = new ElapsedTimer();
	
	public PlaylistManager() {
	}

	public ArrayList<PlaylistItem> getItems() {
		return items;
	}

	public PlaylistItem getFirstItem() {
		if(items.isEmpty())
			return null;
		return items.get(0);
	}
	
	private long nextId() {
		return ++lastId;
	}

	public boolean loadFromFile(String filePath, Registry registry) {
		LinnPlaylist playlist = null;
		try {
			// A read or parse failure returns false before clear runs, so the current playlist
			// stays; a missing file is not logged.
			String xml = HostUtils.readAll(new FileInputStream(filePath));
			playlist = new LinnPlaylist(xml);
		} catch(Exception e) {
			if(!(e instanceof FileNotFoundException))
				logger.warning("could not load playlist: " + e);
			return false;
		}

		List<DIDLItem> items = playlist.getItems();
		if(registry != null) {
			for (DIDLItem item : items) {
				// With a registry, each item is passed to replaceIpAddress before it is stored.
				item.replaceIpAddress(registry);
			}
		}

		clear();
		// Starting after id 0 puts the first item at the front; each returned id becomes the next
		// afterId, so file order is kept.
		long afterId = 0;
		for (DIDLItem item : items) {
			List<Resource> resources = item.getResources();
			// Items with no resource are skipped, and only the first resource's URI is used.
			if(resources.isEmpty())
				continue;
			Resource resource = resources.get(0);
			
			DIDLLite singleItemDIDL = new DIDLLite();
			// Each item is stored with its own one-item DIDL-Lite document as its metadata.
			singleItemDIDL.addObject(item);
			
			try {
				afterId = insertItem(afterId, resource.getURI(), singleItemDIDL.serialize(null));
			} catch(Exception e) {
				logger.warning("could not serialize item: " + item.getTitle());				
			}
		}

		return true;
	}

	// save playlist to file path
	public boolean saveToFile(String filePath) {
		FilePlaylistContainer playlist = new FilePlaylistContainer(new File(filePath), null);
		
		for (PlaylistItem item : items) {
			try {
				// Items whose metadata cannot be parsed are logged and left out of the saved file.
				DIDLLite didl = DIDLLite.create(item.getMetadata());
				playlist.addChildren(didl, false);				
			} catch(Exception e) {
				logger.warning("cannot create DIDL from: " + item.getMetadata());
			}
		}

		try {
			playlist.save();
		} catch(Exception e) {
			logger.warning("could not save " + filePath + ": " + e);
			return false;
		}
		return true;
	}

	protected void notifyChanged(boolean updateID) {
		for (PlaylistListener listener : listeners)
			listener.onPlaylistChanged(updateID);
	}

	protected void notifyCleared() {
		for (PlaylistListener listener : listeners)
			listener.onPlaylistCleared();
	}

	protected void notifyItemDeleted(PlaylistItem item) {
		for (PlaylistListener listener : listeners)
			listener.onPlaylistItemDeleted(item);
	}

	protected void notifyItemInserted(PlaylistItem item) {
		for (PlaylistListener listener : listeners)
			listener.onPlaylistItemInserted(item);
	}

	public Long insertItem(long afterId, String uri, String metadata) {
		int index;
		// afterId 0 means insert at the front; an unknown afterId returns null and changes
		// nothing.
		if(afterId == 0)
			index = 0;
		else {
			PlaylistItem afterItem = itemsById.get(afterId);
			if(afterItem == null)
				return null;
			index = afterItem.getIndex() + 1;
		}
		
		long id = nextId(); 
		PlaylistItem item = new PlaylistItem(id, index, uri, metadata);
		
		itemsById.put(id, item);
		// A later item with the same URI replaces the earlier one in itemsByUri.
		itemsByUri.put(uri, item);
		items.add(index, item);
		
		// Example: ids 5, 6 and 7 sit at indexes 0, 1 and 2; inserting after 5 puts the new item
		// at 1 and moves 6 and 7 to 2 and 3.
		for(int i = index + 1; i < items.size(); ++i) {
			PlaylistItem laterItem = items.get(i);
			laterItem.setIndex(laterItem.getIndex() + 1);
		}
		
		notifyItemInserted(item);
		
		// True only when more than 2000 ms have passed since the last reset, so a quick run of
		// inserts reports false for all but possibly the first.
		boolean updateID = timer.elapsedMillis() > 2000;
		timer.reset();
		
		notifyChanged(updateID);
		
		return id;
	}

	public boolean deleteItem(long id) {
		PlaylistItem item = itemsById.get(id);
		if(item == null)
			return false;
		
		// Listeners are told before removal, while the item is still in every collection with its
		// index.
		notifyItemDeleted(item);
		
		// Later indexes are shifted down first; the item's own index is unchanged, so it still
		// names the slot to remove.
		for(int i = item.getIndex() + 1; i < items.size(); ++i) {
			PlaylistItem laterItem = items.get(i);
			laterItem.setIndex(laterItem.getIndex() - 1);
		}
		
		items.remove(item.getIndex());
		itemsByUri.remove(item.getUri());
		itemsById.remove(id);
		
		notifyChanged(false);
		
		return true;
	}

	public void clear() {
		// Clearing an empty playlist sends no notifications.
		if (itemsById.isEmpty())
			return;
		
		itemsById.clear();
		itemsByUri.clear();
		items.clear();
		
		notifyCleared();
		// A clear reports true, whereas a delete reports false.
		notifyChanged(true);
	}

	public byte[] getIdArray() {
		// Four bytes per item, big-endian, in playlist order: id 258 becomes 00 00 01 02, and only
		// the low 32 bits of each id are written.
		byte[] idArray = new byte[4 * items.size()];
		int writeIndex = 0;

		for (PlaylistItem item : items) {
			long id = item.getId();
			idArray[writeIndex++] = (byte) ((id & 0xFF000000) >> 24);
			idArray[writeIndex++] = (byte) ((id & 0x00FF0000) >> 16);
			idArray[writeIndex++] = (byte) ((id & 0x0000FF00) >> 8);
			idArray[writeIndex++] = (byte) ((id & 0x000000FF));
		}

		return idArray;
	}

	public PlaylistItem getItemById(long id) {
		return itemsById.get(id);
	}

	public PlaylistItem getItem(int index) {
		// Out-of-range indexes return null instead of throwing.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public int getCount() {
		return items.size();
	}
}
