/*
 * Maps a small fixed set of image mime-types (gif, png, bmp, jpeg, mpo) to file extensions and
 * back, and lists their aliases. "image/jpg" and "image/jpeg" are treated as one format. Both map
 * to the extension "jpg", and an extension lookup always returns "image/jpeg".
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Image mime-types utilities.
 */
public class ImageMimeTypes {

    /**
     * Keys are exact mime-types and act as the set of supported types for isSupportedImageMimeType
     * and imageMimeTypeAliases.
     */
    static Map<String, String> mimeToExtension = new HashMap<String, String>();
    static {
        mimeToExtension.put("image/gif", "gif");
        mimeToExtension.put("image/png", "png");
        mimeToExtension.put("image/bmp", "bmp");
        mimeToExtension.put("image/jpg", "jpg");
        mimeToExtension.put("image/jpeg", "jpg");
        mimeToExtension.put("image/mpo", "mpo");
    }

    /**
     * Gets extension for mimetype.
     * @param mimetype mime type
     * @return extension (e.g "mpo" for "image/mpo")
     */
    public static String extensionForMimeType(String mimetype)  {
        return mimeToExtension.get(mimetype);
    }

    public static boolean isSupportedImageMimeType(String mimetype) {
        return mimeToExtension.containsKey(mimetype);
    }

    public static String formatNameForMimeType(String mimetype) {
        String ext = extensionForMimeType(mimetype);
        // Types not in mimeToExtension get the display name "Unknown".
        if (ext == null) return "Unknown";
        // Upper case in the root locale, for example "JPG".
        return ext.toUpperCase(Locale.ROOT);
    }

    public static String mimeTypeForExtension(String extension) {
        // Matching is exact and case-sensitive. "jpg" and "jpeg" both give "image/jpeg", never
        // "image/jpg".
        if (extension.equals("png")) {
            return "image/png";
        }
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return "image/jpeg";
        }
        if (extension.equals("bmp")) {
            return "image/bmp";
        }
        if (extension.equals("gif")) {
            return "image/gif";
        }
        if (extension.equals("mpo")) {
            return "image/mpo";
        }

        return null;
    }

    public static List<String> imageMimeTypeAliases(String mimeType) {
        // Unsupported types give null so a caller can try other tables. Otherwise the given type
        // comes first, plus its jpeg partner: "image/jpg" gives ["image/jpg", "image/jpeg"], and
        // "image/png" gives ["image/png"].
        if (!isSupportedImageMimeType(mimeType)) {
            return null;
        }

        List<String> aliases = new ArrayList<String>();
        aliases.add(mimeType);

        if (mimeType.equals("image/jpg")) {
            aliases.add("image/jpeg");
        }

        if (mimeType.equals("image/jpeg")) {
            aliases.add("image/jpg");
        }

        return aliases;
    }

}
