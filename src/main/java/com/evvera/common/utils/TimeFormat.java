package com.evvera.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Time format utilities.
 */
public class TimeFormat {

    /**
     * Format duration (hh:)mm:ss.
     *
     * @param time duration in seconds
     * @return formatted duration
     */
    public static String formatDuration(long time) {
        return formatTime(time, false, false);
    }

    /**
     * Format duration h:mm:ss.milliseconds.
     *
     * @param ms duration in milliseconds
     * @return formatted duration with milliseconds
     */
    public static String formatDurationWithMillis(long ms) {
        // The milliseconds are zero-padded to three digits, so 61005 ms gives "0:01:01.005".
        return String.format(Locale.ROOT, "%s.%03d", formatTime(ms / 1000, true, true), ms % 1000);
    }

    /**
     * Format time ([h:]mm:ss).
     *
     * @param time      time in seconds
     * @param printHour always print hours
     * @param padMinutes pads minutes to two digits
     * @return formatted time
     */
    public static String formatTime(long time, boolean printHour, boolean padMinutes) {
        StringBuilder sb = new StringBuilder();
        if (time < 0) {
            sb.append("-");
            time = -time;
        }
        // This holds only when negation overflows Long.MIN_VALUE, which returns just "-".
        if (time == -1)
            return sb.toString();

        long hours = time / 3600;
        if (hours != 0 || printHour) {
            sb.append(hours).append(":");
            time %= 3600;
            // Once hours are printed, minutes are always shown with two digits.
            padMinutes = true;
        }

        long minutes = time / 60;
        if (minutes < 10 && padMinutes)
            sb.append("0");
        sb.append(minutes).append(":");

        long seconds = time % 60;
        if (seconds < 10)
            sb.append("0");
        sb.append(seconds);

        return sb.toString();
    }

    /**
     * URL Encode a string with "UTF-8" charset.
     *
     * @param s input string
     * @return URL encoded string
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An encoding failure gives an empty string, not null.
            return "";
        }
    }
}
