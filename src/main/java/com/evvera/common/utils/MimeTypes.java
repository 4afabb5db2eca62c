package com.evvera.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * mime-types utilities.
 */
public class MimeTypes {
    /**
     * Gets display name for mime type.
     * @param mimeType the mime type
     * @return display name (e.g Monkey's Audio)
     */
    public static String displayNameForMimeType(String mimeType) {
        // Audio is checked first, then subtitles, then images; the first match wins.
        if (AudioFormats.isAudioMimeType(mimeType))
            return AudioFormats.formatForMimeType(mimeType);
        if (SubtitleMimeUtils.isSubtitleMimeType(mimeType))
            return SubtitleMimeUtils.formatForMimeType(mimeType);
        if (ImageMimeTypes.isSupportedImageMimeType(mimeType))
            return ImageMimeTypes.formatNameForMimeType(mimeType);
        return "Unknown";
    }
    /**
     * Check if mime type is lossless.
     * @param mimeType the mime type
     * @return whether mime type is lossless
     */
    public static boolean isLossless(String mimeType) {
        // Image types always count as lossy here.
        if (AudioFormats.isAudioMimeType(mimeType))
            return AudioFormats.isLosslessMimeType(mimeType);

        if (SubtitleMimeUtils.isSubtitleMimeType(mimeType))
            return SubtitleMimeUtils.isLosslessMimeType(mimeType);

        return false;
    }

    /**
     * Gets mime type for extension.
     * @param extension extension (e.g "mpo")
     * @return mime type (e.g "image/mpo")
     */
    public static String mimeTypeForExtension(String extension) {
        if (extension == null) {
            return null;
        }

        extension = extension.toLowerCase(Locale.ROOT);
        String mimeType = AudioFormats.normalizeExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }

        String subtitleMimeType = SubtitleMimeUtils.mimeTypeForExtension(extension);
        if (subtitleMimeType != null) {
            return subtitleMimeType;
        }

        String imageMimeType = ImageMimeTypes.mimeTypeForExtension(extension);
        if (imageMimeType != null) {
            return imageMimeType;
        }

        // This is reached only if SubtitleMimeUtils gives nothing for "srt".
        if ("srt".equals(extension)) {
            return "text/srt";
        }

        return null;
    }

    /**
     * Get aliases for a mime-type.
     *
     * @param mimeType mime-type
     * @return aliases
     */
    public static List<String> mimeTypeAliases(String mimeType) {
        // Each source returns null when it does not know the type, so the order sets which match
        // is used; an unknown type gives a list holding only itself.
        List<String> rc = AudioFormats.mimeTypeAliases(mimeType);
        if (rc != null) return rc;
        rc = SubtitleMimeUtils.mimeTypeAliases(mimeType);
        if (rc != null) return rc;
        rc = ImageMimeTypes.imageMimeTypeAliases(mimeType);
        if (rc != null) return rc;
        return Collections.singletonList(mimeType);
    }
}
