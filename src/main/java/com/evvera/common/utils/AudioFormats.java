/*
 * Keeps static lookup tables that relate audio format names (such as "FLAC" or "Monkey's Audio"),
 * file extensions and mime-types, and answers queries against them. The static initializer fills
 * four hand-written maps. It then derives extensionToFormat by inverting formatToExtension, and
 * formatToMimeTypes by grouping mimeToFormat's keys by format. Queries by mime-type cut off any
 * ";"-separated parameters, look up the bare type, and fall back to "Unknown". Queries by
 * extension go through extensionToFormat and then formatToMimeType. Every lookup is an exact,
 * case-sensitive string match, and the methods here only read the maps.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Audio format information.
 * <p>currently supported: MP1, MP2, MP3, AAC, AC3, AIFF, FLAC, L16, L24, M4A, MKA, Monkey's Audio, Musepack, OGG, OPUS, WAV, WavPack, TAK, AMR, WMA, RA, DFF, DSF, DSD
 */

public class AudioFormats
{
    /**
     * Maps a bare mime-type, with no parameters, to a format name, and many aliases share one
     * format: both "audio/mpeg" and "audio/mp3" give "MP3". It is the source for isAudioMimeType
     * and for the derived formatToMimeTypes.
     */
    static Map<String, String> mimeToFormat = new HashMap<String, String>();
    /**
     * Format name to lossless flag. A format missing here, such as "WMA" or "Unknown", reads as
     * lossy through isLosslessFormat.
     */
    static Map<String, Boolean> losslessFormats = new HashMap<String, Boolean>();
    /**
     * Format name to a single lower-case file extension. Each extension appears once, which keeps
     * the inversion into extensionToFormat one-to-one.
     */
    static Map<String, String> formatToExtension = new HashMap<String, String>();
    /**
     * Derived in the static block from formatToExtension. "oga" is not in it and is handled in
     * formatForExtension instead.
     */
    static Map<String, String> extensionToFormat = new HashMap<String, String>();
    /**
     * Format name to the one mime-type that normalizeExtension and mimeTypeForFormat return. Every
     * value here is also a key of mimeToFormat, so a normalized type is always recognised by
     * isAudioMimeType.
     */
    static Map<String, String> formatToMimeType = new HashMap<String, String>();
    /**
     * Derived in the static block: format name to every mime-type in mimeToFormat that names it.
     * The list order follows HashMap iteration, not the order in which the entries are written.
     */
    static Map<String, List<String>> formatToMimeTypes = new HashMap<String, List<String>>();

    static {
        // Only the keys set to true here make isLosslessMimeType return true. A format that
        // formatToExtension lists but this map does not, such as WMA, counts as lossy.
        losslessFormats.put("MKA", false);
        losslessFormats.put("AC3", false);
        losslessFormats.put("AIFF", true);
        losslessFormats.put("FLAC", true);
        losslessFormats.put("M4A", false);
        losslessFormats.put("Monkey's Audio", true);
        losslessFormats.put("AAC", false);
        losslessFormats.put("MP1", false);
        losslessFormats.put("MP2", false);
        losslessFormats.put("MP3", false);
        losslessFormats.put("Musepack", false);
        losslessFormats.put("OGG", false);
        losslessFormats.put("WAV", true);
        losslessFormats.put("L16", true);
        losslessFormats.put("L24", true);
        losslessFormats.put("WavPack", true);
        losslessFormats.put("TAK", true);
        losslessFormats.put("AMR", false);
        losslessFormats.put("RA", false);
        losslessFormats.put("OPUS", false);
        losslessFormats.put("DFF", true);
        losslessFormats.put("DSF", true);
        losslessFormats.put("DSD", true);

        formatToExtension.put("MKA", "mka");
        formatToExtension.put("AC3", "ac3");
        formatToExtension.put("AIFF", "aiff");
        formatToExtension.put("FLAC", "flac");
        formatToExtension.put("M4A", "m4a");
        formatToExtension.put("Monkey's Audio", "ape");
        formatToExtension.put("AAC", "aac");
        formatToExtension.put("MP1", "mp1");
        formatToExtension.put("MP2", "mp2");
        formatToExtension.put("MP3", "mp3");
        formatToExtension.put("Musepack", "mpc");
        formatToExtension.put("OGG", "ogg");
        formatToExtension.put("WAV", "wav");
        formatToExtension.put("L16", "l16");
        formatToExtension.put("L24", "l24");
        formatToExtension.put("WavPack", "wv");
        formatToExtension.put("TAK", "tak");
        formatToExtension.put("AMR", "amr");
        formatToExtension.put("WMA", "wma");
        formatToExtension.put("RA", "ra");
        formatToExtension.put("OPUS", "opus");
        formatToExtension.put("DFF", "dff");
        formatToExtension.put("DSF", "dsf");
        formatToExtension.put("DSD", "dsd");

        // Several formats may share one mime-type here: MP2 and MP3 both give "audio/mpeg".
        formatToMimeType.put("MKA", "audio/x-matroska");
        formatToMimeType.put("AC3", "audio/ac3");
        formatToMimeType.put("AIFF", "audio/x-aiff");
        formatToMimeType.put("FLAC", "audio/x-flac");
        formatToMimeType.put("M4A", "audio/m4a");
        formatToMimeType.put("Monkey's Audio", "audio/x-ape");
        formatToMimeType.put("AAC", "audio/aac");
        formatToMimeType.put("MP1", "audio/mp1");
        formatToMimeType.put("MP2", "audio/mpeg");
        formatToMimeType.put("MP3", "audio/mpeg");
        formatToMimeType.put("Musepack", "audio/x-musepack");
        formatToMimeType.put("OGG", "audio/x-ogg");
        formatToMimeType.put("WAV", "audio/x-wav");
        formatToMimeType.put("L16", "audio/L16");
        formatToMimeType.put("L24", "audio/L24");
        formatToMimeType.put("WavPack", "audio/x-wavpack");
        formatToMimeType.put("TAK", "audio/x-tak");
        formatToMimeType.put("AMR", "audio/amr");
        formatToMimeType.put("WMA", "audio/x-ms-wma");
        formatToMimeType.put("RA", "audio/vnd.rn-realaudio");
        formatToMimeType.put("OPUS", "audio/opus");
        formatToMimeType.put("DFF", "audio/x-dff");
        formatToMimeType.put("DSF", "audio/x-dsf");
        formatToMimeType.put("DSD", "audio/x-dsd");

        mimeToFormat.put("audio/x-matroska", "MKA");
        mimeToFormat.put("audio/ac3", "AC3");
        mimeToFormat.put("audio/aiff", "AIFF");
        mimeToFormat.put("audio/aifc", "AIFF");
        mimeToFormat.put("audio/x-aifc", "AIFF");
        mimeToFormat.put("application/aiff", "AIFF");
        mimeToFormat.put("audio/x-aiff", "AIFF");
        mimeToFormat.put("application/x-aiff", "AIFF");
        mimeToFormat.put("audio/aif", "AIFF");
        mimeToFormat.put("application/aif", "AIFF");
        mimeToFormat.put("audio/x-aif", "AIFF");
        mimeToFormat.put("application/x-aif", "AIFF");
        mimeToFormat.put("audio/flac", "FLAC");
        mimeToFormat.put("application/flac", "FLAC");
        mimeToFormat.put("audio/x-flac", "FLAC");
        mimeToFormat.put("application/x-flac", "FLAC");
        mimeToFormat.put("audio/ape", "Monkey's Audio");
        mimeToFormat.put("application/ape", "Monkey's Audio");
        mimeToFormat.put("audio/x-ape", "Monkey's Audio");
        mimeToFormat.put("application/x-ape", "Monkey's Audio");
        mimeToFormat.put("audio/monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("application/monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("audio/x-monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("application/x-monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("audio/monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("application/monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("audio/x-monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("application/x-monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("audio/3gpp", "AAC");
        mimeToFormat.put("audio/3gpp2", "AAC");
        mimeToFormat.put("audio/aac", "AAC");
        mimeToFormat.put("audio/aacp", "AAC");
        mimeToFormat.put("audio/x-aac", "AAC");
        mimeToFormat.put("audio/mp4", "M4A");
        mimeToFormat.put("audio/m4a", "M4A");
        mimeToFormat.put("audio/x-mp4", "M4A");
        mimeToFormat.put("application/x-mp4", "M4A");
        mimeToFormat.put("audio/x-m4a", "M4A");
        mimeToFormat.put("application/x-m4a", "M4A");
        mimeToFormat.put("audio/x-m4b", "M4A");
        mimeToFormat.put("application/x-m4b", "M4A");
        mimeToFormat.put("audio/x-m4p", "M4A");
        mimeToFormat.put("application/x-m4p", "M4A");
        mimeToFormat.put("audio/mpeg4", "M4A");
        mimeToFormat.put("application/mpeg4", "M4A");
        mimeToFormat.put("audio/mp1", "MP1");
        mimeToFormat.put("application/mp1", "MP1");
        mimeToFormat.put("audio/mp2", "MP2");
        mimeToFormat.put("application/mp2", "MP2");
        mimeToFormat.put("audio/x-mpegaudio", "MP3");
        mimeToFormat.put("audio/mp3", "MP3");
        mimeToFormat.put("application/mp3", "MP3");
        mimeToFormat.put("audio/x-mp3", "MP3");
        mimeToFormat.put("application/x-mp3", "MP3");
        mimeToFormat.put("audio/x-mpeg", "MP3");
        mimeToFormat.put("audio/mpeg", "MP3");
        mimeToFormat.put("application/mpeg", "MP3");
        mimeToFormat.put("audio/mpeg3", "MP3");
        mimeToFormat.put("audio/x-mpeg3", "MP3");
        mimeToFormat.put("application/mpeg3", "MP3");
        mimeToFormat.put("audio/mpg", "MP3");
        mimeToFormat.put("audio/x-mpg", "MP3");
        mimeToFormat.put("audio/musepack", "Musepack");
        mimeToFormat.put("application/musepack", "Musepack");
        mimeToFormat.put("audio/x-musepack", "Musepack");
        mimeToFormat.put("application/x-musepack", "Musepack");
        mimeToFormat.put("audio/mpc", "Musepack");
        mimeToFormat.put("application/mpc", "Musepack");
        mimeToFormat.put("audio/x-mpc", "Musepack");
        mimeToFormat.put("application/x-mpc", "Musepack");
        mimeToFormat.put("audio/vorbis", "OGG");
        mimeToFormat.put("audio/ogg", "OGG");
        mimeToFormat.put("application/ogg", "OGG");
        mimeToFormat.put("audio/x-ogg", "OGG");
        mimeToFormat.put("application/x-ogg", "OGG");
        mimeToFormat.put("audio/wav", "WAV");
        mimeToFormat.put("application/wav", "WAV");
        mimeToFormat.put("audio/x-wav", "WAV");
        mimeToFormat.put("application/x-wav", "WAV");
        mimeToFormat.put("audio/wave", "WAV");
        mimeToFormat.put("application/wave", "WAV");
        mimeToFormat.put("audio/x-wave", "WAV");
        mimeToFormat.put("application/x-wave", "WAV");
        mimeToFormat.put("audio/wavpack", "WavPack");
        mimeToFormat.put("application/wavpack", "WavPack");
        mimeToFormat.put("audio/x-wavpack", "WavPack");
        mimeToFormat.put("application/x-wavpack", "WavPack");
        mimeToFormat.put("audio/wv", "WavPack");
        mimeToFormat.put("application/wv", "WavPack");
        mimeToFormat.put("audio/x-wv", "WavPack");
        mimeToFormat.put("application/x-wv", "WavPack");
        mimeToFormat.put("audio/x-ms-wma", "WMA");
        mimeToFormat.put("application/x-ms-wma", "WMA");
        mimeToFormat.put("audio/wma", "WMA");
        mimeToFormat.put("application/wma", "WMA");
        mimeToFormat.put("audio/lpcm", "L16");
        // Keys must be written exactly as they will arrive, since matching is case-sensitive,
        // which is why both "audio/L16" and "audio/l16" are entered.
        mimeToFormat.put("audio/L16", "L16");
        mimeToFormat.put("audio/l16", "L16");
        mimeToFormat.put("audio/L24", "L24");
        mimeToFormat.put("audio/l24", "L24");
        mimeToFormat.put("audio/tak", "TAK");
        mimeToFormat.put("audio/x-tak", "TAK");
        mimeToFormat.put("audio/amr", "AMR");
        mimeToFormat.put("audio/vnd.rn-realaudio", "RA");
        mimeToFormat.put("audio/x-pn-realaudio", "RA");
        mimeToFormat.put("audio/opus", "OPUS");

        mimeToFormat.put("audio/x-dff", "DFF");
        mimeToFormat.put("audio/dff", "DFF");
        mimeToFormat.put("audio/x-dsf", "DSF");
        mimeToFormat.put("audio/dsf", "DSF");
        mimeToFormat.put("audio/x-dsd", "DSD");
        mimeToFormat.put("audio/dsd", "DSD");

        // Inverts extension to format. Extensions are unique in formatToExtension, so no key
        // collides: "ape" maps back to "Monkey's Audio".
        for (Map.Entry<String, String> entry : formatToExtension.entrySet()) {
            extensionToFormat.put(entry.getValue(), entry.getKey());
        }

        // Groups every mime alias under its format and creates the list the first time a format is
        // seen. For example, "audio/flac", "audio/x-flac", "application/flac" and
        // "application/x-flac" all land in the FLAC list.
        for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
            String mimetype = entry.getKey();
            String format = entry.getValue();

            List<String> aliases = formatToMimeTypes.get(format);
            if (aliases == null) {
                aliases = new ArrayList<String>();
                formatToMimeTypes.put(format, aliases);
            }

            aliases.add(mimetype);
        }

    }

    /**
     * Get audio format for a mime-type.
     *
     * @param mimeType mime-type, e.g <code>audio/mpeg;rate=44100;bitrate=128000</code>
     * @return audio format, e.g <code>MP3</code> or <code>Unknown</code>
     */
    public static String formatForMimeType(String mimeType) {
        // StringUtils.split splits on ';' and does not trim. "audio/mpeg;rate=44100" gives
        // "audio/mpeg" first, but "audio/mpeg ;rate=44100" keeps a trailing space that matches no
        // key.
        String[] tokens = StringUtils.split(mimeType, ';');
        // An empty string, or one made only of ';', splits to no tokens.
        if (tokens.length == 0) {
            return "Unknown";
        }

        // Tokens after the first are ignored, so "audio/L16;rate=48000;channels=2" gives "L16".
        String format = mimeToFormat.get(tokens[0]);
        return format == null ? "Unknown" : format;
    }

    /**
     * Get aliases for a mime-type.
     *
     * @param mimeType mime-type
     * @return all known mime-types of the same audio format
     */
    public static List<String> mimeTypeAliases(String mimeType) {
        // Returns the list stored in formatToMimeTypes itself, or null for an unknown type,
        // because "Unknown" has no entry. For example, "audio/x-wav;rate=44100" gives all eight
        // WAV aliases.
        return formatToMimeTypes.get(formatForMimeType(mimeType));
    }

    /**
     * Get mime type for a known audio format.
     *
     * @param format audio format, e.g <code>FLAC</code>, <code>MP3</code> or <code>Monkey's Audio</code>
     * @return mime type for known format, e.g <code>audio/x-flac</code> or <code>null</code>
     */
    public static String mimeTypeForFormat(String format) {
        // Format names are matched exactly, so "flac" or "Unknown" gives null.
        return formatToMimeType.get(format);
    }

    /**
     * Turns a missing entry into false, so any format not in losslessFormats, including "Unknown",
     * is treated as lossy.
     */
    private static boolean isLosslessFormat(String format) {
        Boolean isLossless = losslessFormats.get(format);
        if (isLossless == null) {
            isLossless = false;
        }
        return isLossless;
    }

    /**
     * Check if a mimetype maps to lossless file format.
     *
     * @param mimeType mime type
     * @return whether the mimetype maps to lossless format
     */
    public static boolean isLosslessMimeType(String mimeType) {
        // For example, "audio/flac;rate=44100" resolves to "FLAC" and so gives true, while an
        // unrecognised type resolves to "Unknown" and gives false.
        return isLosslessFormat(formatForMimeType(mimeType));
    }

    /**
     * Gets audio format for extension.
     *
     * @param extension extension (e.g "mp3")
     * @return format (e.g "MP3")
     */
    public static String formatForExtension(String extension) {
        // "oga" is checked before the table and maps to "OGG", even though formatToExtension gives
        // "ogg" as OGG's extension.
        if ("oga".equals(extension)) return "OGG";
        // The lookup is case-sensitive, so "MP3" gives null.
        return extensionToFormat.get(extension);
    }

    /**
     * Check if mime type is audio.
     *
     * @param mimeType the mime type
     * @return whether mime type is audio
     */
    public static boolean isAudioMimeType(String mimeType) {
        // Null returns false before StringUtils.split is reached.
        if (mimeType == null) return false;
        String[] tokens = StringUtils.split(mimeType, ';');
        if (tokens.length == 0) return false;
        // Only the bare type before the first ';' is tested, the same rule formatForMimeType uses.
        return mimeToFormat.containsKey(tokens[0]);
    }

    /**
     * Get normalized mime-type for extension.
     *
     * @param ext extension (e.g "mp3")
     * @return normalized mime-type (e.g "audio/mpeg" for "audio/mp3") or <code>null</code> if extension is for unknown format
     */
    public static String normalizeExtension(String ext) {
        // Chains extension to format to canonical mime-type: "mp3" gives "MP3" and then
        // "audio/mpeg", "oga" gives "audio/x-ogg", and upper-case "MP3" gives null.
        String format = formatForExtension(ext);
        if (format == null) return null;
        return mimeTypeForFormat(format);
    }

}
