/*
 * Reads an HTTP entity's content stream fully into memory as bytes or as text, or just releases
 * it. Each reading method closes the stream itself, so callers must not read the entity again
 * afterwards. The text path picks a charset from the entity's Content-Type, then from the default
 * for its MIME type, then from the HTTP default.
 */
package com.evvera.lib.apache.http.util;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.Args;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public final class EntityUtils
{
    /**
     * A null entity is a no-op, and only streaming entities have their content stream closed;
     * repeatable entities are left untouched.
     */
    public static void consume(final HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        if (entity.isStreaming()) {
            final InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }
    
    /**
     * Returns null rather than an empty array when the entity has no content stream.
     */
    public static byte[] toByteArray(final HttpEntity entity) throws IOException {
        Args.notNull(entity, "Entity");
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            // A length above Integer.MAX_VALUE makes Args.check throw IllegalArgumentException
            // before the cast below could overflow to a wrong capacity.
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            int capacity = (int)entity.getContentLength();
            // A negative length means it is unknown (for example -1 with chunked transfer), so
            // reading starts from a 4096-byte buffer that grows as needed.
            if (capacity < 0) {
                capacity = 4096;
            }
            final ByteArrayBuffer buffer = new ByteArrayBuffer(capacity);
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = instream.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toByteArray();
        }
        finally {
            instream.close();
        }
    }
    
    /**
     * The content length counts bytes but is used as the initial char capacity; this only sizes
     * the buffer and does not limit how much is read.
     */
    private static String readString(final HttpEntity entity, final ContentType contentType) throws IOException {
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            int capacity = (int)entity.getContentLength();
            if (capacity < 0) {
                capacity = 4096;
            }
            // Example: "text/plain; charset=UTF-8" uses UTF-8 directly, while a bare MIME type
            // with no charset parameter uses whatever charset the registry holds for that type, if
            // any.
            Charset charset = null;
            if (contentType != null) {
                charset = contentType.getCharset();
                if (charset == null) {
                    final ContentType parsed = ContentType.getByMimeType(contentType.getMimeType());
                    if (parsed != null) {
                        charset = parsed.getCharset();
                    }
                }
            }
            // Reached when there is no Content-Type at all or no charset could be resolved from
            // it.
            if (charset == null) {
                charset = HTTP.DEF_CONTENT_CHARSET;
            }
            final Reader reader = new InputStreamReader(instream, charset);
            final CharArrayBuffer buffer = new CharArrayBuffer(capacity);
            final char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toString();
        }
        finally {
            // Closing the raw stream in finally releases it even when decoding or the size check
            // throws.
            instream.close();
        }
    }
    
    /**
     * ContentType.get yields null when the entity has no Content-Type header, which leads
     * readString to the default charset.
     */
    public static String toString(final HttpEntity entity) throws IOException {
        Args.notNull(entity, "Entity");
        final ContentType contentType = ContentType.get(entity);
        return readString(entity, contentType);
    }
}
