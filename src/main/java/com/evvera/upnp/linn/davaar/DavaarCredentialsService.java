package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.service.ServiceBase;

import org.a.a.c.a.b_2;
import org.a.a.c.a.d;

@SuppressWarnings("unused")
public class DavaarCredentialsService extends ServiceBase {

    public static class Status {
        static final public String fieldNames[] = {
                "username",
                "password",
                "enabled",
                "status",
                "data"
        };

        public String username;
        /**
         * The password is kept as bytes, and toString passes it through a helper rather than
         * printing the array directly.
         */
        public byte[] password;
        public boolean enabled;

        public String status;

        public String data;

        @Override
        public String toString() {
            return String.format(
                "username: %s, password: %s, enabled: %s, status: %s, data: %s",
                  this.username,
                  org.d.b.a.b_2.a(this.password),
                  this.enabled,
                  this.status,
                  this.data);
        }

        @Override
        public int hashCode() {
            // The fields fed into the hash are the same five that equals compares, keeping
            // hashCode consistent with equals.
            return new d(17, 31)
                  .a(this.username)
                  .a(this.password)
                  .a(this.enabled)
                  .a(this.status)
                  .a(this.data)
                  .a();
        }

        @Override
        public boolean equals(Object obj) {
            // An instanceof test also rejects null before any cast is made.
            if (!(obj instanceof Status)) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            Status rhs = (Status) obj;
            return new b_2()
                  .d(this.username, rhs.username)
                  .a(this.password, rhs.password)
                  .a(this.enabled, rhs.enabled)
                  .d(this.status, rhs.status)
                  .d(this.data, rhs.data)
                  .b();
        }
    }

}
