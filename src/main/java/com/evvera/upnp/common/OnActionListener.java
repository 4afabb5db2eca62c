package com.evvera.upnp.common;

/**
 * Told of an action a service is about to carry out, by its name (e.g. "Play").
 */
public interface OnActionListener {
	/**
	 * Implementations receive only the name, never the action's arguments.
	 */
	public void onAction(String action);
}
