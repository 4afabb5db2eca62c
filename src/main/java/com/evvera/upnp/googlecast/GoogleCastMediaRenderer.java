/*
 * Declares a renderer class whose only member is its class logger.
 */
package com.evvera.upnp.googlecast;

import java.util.logging.Logger;

public class GoogleCastMediaRenderer {

    static private final Logger logger = Logger.getLogger(GoogleCastMediaRenderer.class.getName());

    
}
