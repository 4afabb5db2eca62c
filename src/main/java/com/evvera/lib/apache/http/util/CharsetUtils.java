/*
 * Converts a string to bytes, either in a named charset with a fallback to the platform default,
 * or in ASCII.
 */
package com.evvera.lib.apache.http.util;

import org.apache.http.Consts;
import org.apache.http.util.Args;

import java.io.UnsupportedEncodingException;

public final class CharsetUtils
{
    public static byte[] toBytes(final String str, final String charset) {
        Args.notNull(str, "Input");
        Args.notEmpty(charset, "Charset");
        try {
            return str.getBytes(charset);
        }
        catch (UnsupportedEncodingException ex) {
            // unsupported charset: fall back to the platform default
            return str.getBytes();
        }
    }
    
    /**
     * Encodes with US-ASCII, so any character outside ASCII becomes the charset's replacement byte
     * '?' rather than raising an error.
     */
    public static byte[] toBytes(final String str) {
        Args.notNull(str, "Input");
        return str.getBytes(Consts.ASCII);
    }
}
