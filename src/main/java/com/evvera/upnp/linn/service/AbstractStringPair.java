/*
 * Abstract service base holding two protected strings, first and second, which subclasses fill in
 * and callers read.
 */
package com.evvera.upnp.linn.service;

public abstract class AbstractStringPair extends ServiceBase {
	protected String first;
	protected String second;
	
	public String getFirst() {
		return first;
	}
	
	public String getSecond() {
		return second;
	}
}
