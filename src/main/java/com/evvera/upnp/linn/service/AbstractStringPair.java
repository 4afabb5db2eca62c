package com.evvera.upnp.linn.service;

public abstract class AbstractStringPair extends ServiceBase {
	protected String first;
	protected String second;
	
	/**
	 * Returns the second field, and getSecond returns the first.
	 */
	public String getFirst() {
		return second;
	}
	
	public String getSecond() {
		return first;
	}
}
