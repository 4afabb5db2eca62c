/*
 * Measures the time since construction or the last reset, read from TimeSource.DEFAULT, and logs
 * it at info level.
 */
package com.evvera.common.utils;

import java.util.Locale;
import java.util.logging.Logger;

public class ElapsedTimer {
    protected static final Logger logger = Logger.getLogger(ElapsedTimer.class.getName());

    long startTimeMillis;

    public ElapsedTimer() {
        reset();
    }

    public void reset() {
        startTimeMillis = TimeSource.DEFAULT.currentTimeMillis();
    }

    public long elapsedMillis() {
        // Nothing is cached: each call reads the clock again and returns milliseconds since
        // startTimeMillis.
        return TimeSource.DEFAULT.currentTimeMillis() - startTimeMillis;
    }

    public void logElapsed(String prefix) {
        logTime(prefix, elapsedMillis());
    }

    public static void logTime(String prefix, long elapsedTime) {
        logger.info(String.format(Locale.ROOT, "%s took: %d ms", prefix, elapsedTime));
    }
}
