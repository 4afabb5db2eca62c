/*
 * Holds a credentials status record whose equality, hashing and text form all cover the same five
 * fields, with the password kept as raw bytes. Commons Lang builders compute equals and hashCode.
 * As a result, two records with equal password contents are equal and hash alike even when the
 * arrays are distinct objects.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.service.ServiceBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jupnp.util.io.HexBin;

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
        public byte[] password;
        public boolean enabled;

        public String status;

        public String data;

        @Override
        public String toString() {
            // The password is rendered as hexadecimal text through HexBin rather than as an array
            // reference.
            return String.format(
                "username: %s, password: %s, enabled: %s, status: %s, data: %s",
                  this.username,
                  HexBin.bytesToString(this.password),
                  this.enabled,
                  this.status,
                  this.data);
        }

        @Override
        public int hashCode() {
            // The builder takes 17 as its initial value and 31 as its multiplier; appending the
            // byte array hashes its elements rather than its identity.
            return new HashCodeBuilder(17, 31)
                  .append(this.username)
                  .append(this.password)
                  .append(this.enabled)
                  .append(this.status)
                  .append(this.data)
                  .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // The type test comes before the identity test, so null is rejected here; instanceof
            // also admits subclasses of Status.
            if (!(obj instanceof Status)) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            Status rhs = (Status) obj;
            return new EqualsBuilder()
                  .append(this.username, rhs.username)
                  .append(this.password, rhs.password)
                  .append(this.enabled, rhs.enabled)
                  .append(this.status, rhs.status)
                  .append(this.data, rhs.data)
                  .isEquals();
        }
    }

}
