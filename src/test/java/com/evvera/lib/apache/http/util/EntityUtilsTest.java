/*
 * Checks that EntityUtils reads and consumes Apache HTTP entities and that CharsetUtils encodes
 * strings, covering charset choice, stream closing, and null or bad arguments.
 */
package com.evvera.lib.apache.http.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.Test;

class EntityUtilsTest {

    @Test
    void readAndConsumeEntities() throws Exception {
        byte[] latin = "caf\u00e9".getBytes("ISO-8859-1");
        assertEquals("caf\u00e9", EntityUtils.toString(new ByteArrayEntity(latin, ContentType.create("text/plain", "ISO-8859-1"))));
        // This entity has no content type, so the default charset must map the ISO-8859-1 byte for
        // é back to é.
        assertEquals("caf\u00e9", EntityUtils.toString(new ByteArrayEntity(latin)));
        byte[] utf8 = "caf\u00e9".getBytes("UTF-8");
        // Apache's APPLICATION_JSON type declares UTF-8, which decodes the two-byte é.
        assertEquals("caf\u00e9", EntityUtils.toString(new ByteArrayEntity(utf8, ContentType.APPLICATION_JSON)));
        assertArrayEquals(utf8, EntityUtils.toByteArray(new ByteArrayEntity(utf8)));

        boolean[] closed = {false};
        BasicHttpEntity streaming = new BasicHttpEntity();
        streaming.setContent(new ByteArrayInputStream(utf8) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        });
        // Consuming must close the content stream, which the overridden close records in the flag.
        EntityUtils.consume(streaming);
        assertTrue(closed[0]);
        EntityUtils.consume(null);
        assertThrows(IllegalArgumentException.class, () -> EntityUtils.toString(null));

        assertArrayEquals("abc".getBytes("US-ASCII"), CharsetUtils.toBytes("abc"));
        assertArrayEquals(utf8, CharsetUtils.toBytes("caf\u00e9", "UTF-8"));
        // An unknown charset name falls back to the platform default encoding, while an empty name
        // is rejected.
        assertArrayEquals("caf\u00e9".getBytes(), CharsetUtils.toBytes("caf\u00e9", "no-such-charset"));
        assertThrows(IllegalArgumentException.class, () -> CharsetUtils.toBytes("abc", ""));
    }
}
