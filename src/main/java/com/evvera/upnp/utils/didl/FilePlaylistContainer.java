/*
 * Models a user-editable playlist stored as a file, with the file's absolute path as its container
 * id. The constructor marks it as an unsorted, editable, dynamic playlist container titled after
 * the file name without its extension. save writes the current children back to that path through
 * the playlist serializer.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.HostUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.jupnp.registry.Registry;
import org.xmlpull.v1.XmlPullParserException;

public class FilePlaylistContainer extends VirtualContainer {
	
	private final static Logger log = Logger.getLogger(FilePlaylistContainer.class.getName());

	
	protected String filePath;
	protected Registry handler;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	
	/**
	 * The absolute path is both the id passed to the superclass and the save target, so two
	 * instances built from the same file share an id.
	 */
	public FilePlaylistContainer(File file, Registry handler) {
		super(file.getAbsolutePath());
		
		setFilePath(file.getAbsolutePath());
		setTitle(HostUtils.stripExtension(file.getName()));
		setUpnpClassId(CONTAINER_PLAYLIST);
		setSorted(false);
		setEditable(true);
		setDynamic(true);
		this.handler = handler;
	}
	
	/**
	 * Overrides the playable flag inherited from VirtualContainer, which defaults to false.
	 */
	@Override
	public boolean isPlayable() {
		return true;
	}
	
	/**
	 * Serializes whatever items are in _children at call time; an I/O or serialization failure
	 * propagates to the caller and the success line is not logged.
	 */
	public void save() throws IOException, XmlPullParserException {
		LinnPlaylist lp = new LinnPlaylist(_children.getItems());
		HostUtils.writeFile(filePath, lp.serialize());
		log.info("saved file " + filePath + " ok: " + _children.getCount() + " items");
	}

	
}
