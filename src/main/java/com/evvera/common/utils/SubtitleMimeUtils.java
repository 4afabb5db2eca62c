package com.evvera.common.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Subtitle mime-type utilities: SRT (text/srt, application/x-srt) and SMI (smi/caption).
 */
public class SubtitleMimeUtils {

    /**
     * mimeTypeAliases returns these lists themselves, not copies.
     */
    static final List<String> srtMimeTypes = Arrays.asList("text/srt", "application/x-srt");
    static final List<String> smiMimeTypes = Arrays.asList("smi/caption");

    public static boolean isSubtitleMimeType(String mimeType) {
        // A null type is never in either list, so it gives false.
        return srtMimeTypes.contains(mimeType) || smiMimeTypes.contains(mimeType);
    }

    /**
     * @return "SRT", "SMI" or "Unknown"
     */
    public static String formatForMimeType(String mimeType) {
        if (srtMimeTypes.contains(mimeType))
            return "SRT";
        if (smiMimeTypes.contains(mimeType))
            return "SMI";
        return "Unknown";
    }

    /**
     * Subtitles count as lossy, like images.
     */
    public static boolean isLosslessMimeType(String mimeType) {
        // Always false, whatever the type.
        return false;
    }

    public static String mimeTypeForExtension(String extension) {
        // Matching is exact and case-sensitive, so "SRT" returns null.
        if ("srt".equals(extension))
            return "text/srt";
        if ("smi".equals(extension))
            return "smi/caption";
        return null;
    }

    /**
     * Returns null for a type that is not a subtitle type.
     */
    public static List<String> mimeTypeAliases(String mimeType) {
        if (srtMimeTypes.contains(mimeType))
            return srtMimeTypes;
        if (smiMimeTypes.contains(mimeType))
            return smiMimeTypes;
        return null;
    }
}
