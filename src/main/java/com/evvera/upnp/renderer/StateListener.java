package com.evvera.upnp.renderer;

/**
 * <p>Abstract StateListener interface.</p>
 */
public interface StateListener {

    /**
     * <p>onStateChange.</p>
     */
    void onStateChange(String key, boolean ready);
}
