package com.evvera.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Host utilities: hashing, stream and file text, string and URI helpers.
 */
public class HostUtils {
    private static final Logger logger = Logger.getLogger(HostUtils.class.getName());

    /**
     * MD5 of the UTF-8 text, as lower-case hex.
     */
    public static String computeHash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // HexFormat.of() writes lower-case digits, so the result is always 32 characters.
            return HexFormat.of().formatHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readAll(InputStream stream) throws IOException {
        // The stream is closed even when reading fails.
        try {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    public static String join(Collection<?> values, String separator) {
        return StringUtils.join(values, separator);
    }

    /**
     * Returns null when the text is not an integer; logFailure logs it.
     */
    public static Integer parseInteger(String text, boolean logFailure) {
        try {
            // A null text also throws NumberFormatException here and so yields null. "+12" is
            // accepted, and " 12" is not.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            if (logFailure)
                logger.warning("not an integer: " + text);
            return null;
        }
    }

    /**
     * "song.xml" gives "song"; a name without a dot is returned as is.
     */
    public static String stripExtension(String name) {
        // Uses the last dot, so "a.b.xml" gives "a.b" and ".profile" gives "".
        int k = name.lastIndexOf('.');
        return k == -1 ? name : name.substring(0, k);
    }

    public static void writeFile(String path, String text) throws IOException {
        // Creates the file or truncates an existing one.
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Extension of the URI's last path segment, without query or fragment, e.g. "flac" for
     * "http://host/a/b.flac?x=1"; null if there is none.
     */
    public static String getExtension(String uri) {
        // The query is cut first and then the fragment, so "a.flac#t" also gives "flac".
        String path = StringUtils.substringBefore(StringUtils.substringBefore(uri, "?"), "#");
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int k = segment.lastIndexOf('.');
        // A trailing dot, as in "b.", gives null rather than "".
        if (k == -1 || k == segment.length() - 1)
            return null;
        return segment.substring(k + 1);
    }

    /**
     * True for loopback, site-local and link-local IP literals; host names are not resolved.
     */
    public static boolean isLocalAddress(String host) {
        if (host == null)
            return false;
        // Strips the brackets of the URI form of an IPv6 address, e.g. "[::1]".
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        if (!host.contains(":") && !host.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
