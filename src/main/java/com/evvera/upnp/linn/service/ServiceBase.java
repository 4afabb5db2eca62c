/*
 * Common parent giving every subclass one shared logger named after ServiceBase.
 */
package com.evvera.upnp.linn.service;

import java.util.logging.Logger;

public abstract class ServiceBase {
	static final protected Logger logger = Logger.getLogger(ServiceBase.class.getName());
}
