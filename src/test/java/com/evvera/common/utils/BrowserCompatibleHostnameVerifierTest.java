/*
 * Checks that the verifier accepts a host equal to a listed name, a wildcard covering several
 * labels, or a match found only in the second array. It also checks that the verifier rejects a
 * different host or the bare domain under a wildcard, and that toString names the mode.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class BrowserCompatibleHostnameVerifierTest {

    @Test
    void verify() throws Exception {
        BrowserCompatibleHostnameVerifier verifier = new BrowserCompatibleHostnameVerifier();
        verifier.verify("media.example.com", new String[]{"media.example.com"}, null);
        verifier.verify("a.b.example.com", new String[]{"*.example.com"}, null);
        verifier.verify("media.example.com", new String[]{"other.example.org"}, new String[]{"media.example.com"});
        assertThrows(SSLException.class, () -> verifier.verify("media.example.com", new String[]{"other.example.com"}, null));
        assertThrows(SSLException.class, () -> verifier.verify("example.com", new String[]{"*.example.com"}, null));
        assertEquals("BROWSER_COMPATIBLE", verifier.toString());
    }
}
