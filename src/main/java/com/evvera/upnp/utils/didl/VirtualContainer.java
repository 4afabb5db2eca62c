package com.evvera.upnp.utils.didl;

// container not backed by a real server object, not smart-reorderable
public class VirtualContainer extends DIDLContainer {
	public VirtualContainer(String id) {
		super(id);
	}
	
	// a VirtualContainer is not playable by default
	public boolean playable = false; 

	
	@Override
	public boolean isVirtual() {
		return true;
	}
	
	@Override
	protected boolean isSmartReorderable() {
		return false;
	}	
	
	@Override
	public boolean isPlayable() {
		return playable;
	}
}
