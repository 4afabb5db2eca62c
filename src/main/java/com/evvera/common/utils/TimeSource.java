package com.evvera.common.utils;

/**
 * Source of the current time; DEFAULT is the system clock.
 */
public interface TimeSource {
    /**
     * Reads the system clock in milliseconds since the Unix epoch.
     */
    TimeSource DEFAULT = new TimeSource() {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    };

    long currentTimeMillis();
}
