/*
 * Checks that Status equality and hashing compare the password bytes by content along with the
 * user name, and that null is unequal. toString must list each field, with the password shown as
 * hex digits.
 */
package com.evvera.upnp.linn.davaar;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StatusTest {

    static DavaarCredentialsService.Status status(String user, byte[] password) {
        DavaarCredentialsService.Status status = new DavaarCredentialsService.Status();
        status.username = user;
        status.password = password;
        status.enabled = true;
        status.status = "ok";
        status.data = "";
        return status;
    }

    @Test
    void equalsHashCodeToString() {
        // Two separate arrays with equal content must give equal objects.
        DavaarCredentialsService.Status a = status("ann", new byte[]{1, 2});
        DavaarCredentialsService.Status b = status("ann", new byte[]{1, 2});
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, status("ann", new byte[]{1, 3}));
        assertNotEquals(a, status("bob", new byte[]{1, 2}));
        assertNotEquals(a, null);
        assertEquals("username: ann, password: 0102, enabled: true, status: ok, data: ", a.toString());
    }
}
