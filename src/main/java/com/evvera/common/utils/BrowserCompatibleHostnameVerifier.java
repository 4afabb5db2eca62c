/*
 * Checks a host name against a certificate's common names and subject alternative names through
 * Apache HttpClient's AbstractVerifier, using its non-strict mode.
 */
package com.evvera.common.utils;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Browser compatible hostname verifier.
 */
public class BrowserCompatibleHostnameVerifier extends AbstractVerifier {
    @Override
    public final void verify(final String host,
                                            final String[] cns,
                                            final String[] subjectAlts)
            throws SSLException {
        // Passing false turns off strict subdomain matching, so a wildcard name can also match
        // hosts more than one label deep.
        verify(host, cns, subjectAlts, false);
    }

    @Override
    public final String toString() {
        return "BROWSER_COMPATIBLE";
    }
}
