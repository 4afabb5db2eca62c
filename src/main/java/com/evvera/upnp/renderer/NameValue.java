/*
 * Pairs a fixed name with a value that may be reassigned later.
 */
package com.evvera.upnp.renderer;

public class NameValue {
    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String name;
    public String value;
}
