/*
 * Stand-in: the real decoder of the private key that CredentialsService keeps hidden in its source
 * is not part of this tree. No key is decoded here: decode returns the bytes as text, unchanged.
 */
package com.evvera.common.utils.codec;

import java.nio.charset.StandardCharsets;

public class ByteDecoder {
    /**
     * Returns the bytes read as UTF-8 text, unchanged.
     */
    public static String decode(byte[] encoded) {
        return new String(encoded, StandardCharsets.UTF_8);
    }
}
