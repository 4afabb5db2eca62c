/*
 * Checks JSON parsing through JsonMapReader and JsonArray: key order, escapes, number and literal
 * types, nesting, lax separators and rejection of malformed text.
 */
package com.evvera.common.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void parseNestedObjects() {
        LinkedHashMap map = JsonMapReader.parse("{\"z\": 1, \"name\": \"caf\\u00e9 \\\"x\\\"\", \"pi\": 3.5, \"ok\": true,"
                + " \"list\": [1, \"two\", {\"b\": 2, \"a\": [false]}], \"a\": {}}");
        // Keys must come back in document order, both at the top level and inside nested objects.
        assertEquals(List.of("z", "name", "pi", "ok", "list", "a"), List.copyOf(map.keySet()));
        assertEquals(1, map.get("z"));
        assertEquals("caf\u00e9 \"x\"", map.get("name"));
        assertEquals(3.5, map.get("pi"));
        assertEquals(true, map.get("ok"));
        Vector list = (Vector) map.get("list");
        assertEquals("two", list.get(1));
        Map inner = (Map) list.get(2);
        assertEquals(List.of("b", "a"), List.copyOf(inner.keySet()));
        assertEquals(new Vector<Object>(List.of(false)), inner.get("a"));
        assertTrue(((Map) map.get("a")).isEmpty());
        // A null literal inside an array is kept as a null element.
        assertEquals(Arrays.asList(1, null, 3), JsonMapReader.parse("{\"list\": [1, null, 3]}").get("list"));

        // Each malformed text (a missing value, a missing '}', a top-level array or an unknown
        // word) must give null rather than an exception.
        assertNull(JsonMapReader.parse("{\"a\": }"));
        assertNull(JsonMapReader.parse("{\"a\": 1"));
        assertNull(JsonMapReader.parse("[1, 2]"));
        assertNull(JsonMapReader.parse("{\"a\": nope}"));
    }

    @Test
    void arrays() throws Exception {
        assertEquals(0, new JsonArray(new JsonTokener(" [ ] ")).length());
        // The trailing comma adds no element, so two remain.
        JsonArray trailing = new JsonArray(new JsonTokener("[1, 2,]"));
        assertEquals(2, trailing.length());
        JsonArray semicolons = new JsonArray(new JsonTokener("[\"a\"; 2.5; null; {\"k\": \"v\"}]"));
        assertEquals(4, semicolons.length());
        assertNull(semicolons.opt(2));
        assertThrows(JsonException.class, () -> semicolons.getRequired(2));
        // Output is compact, with ';' separators rewritten as commas.
        assertEquals("[\"a\",2.5,null,{\"k\":\"v\"}]", semicolons.toString());
        // Missing separators and an object text must both throw.
        assertThrows(JsonException.class, () -> new JsonArray(new JsonTokener("[1 2]")));
        assertThrows(JsonException.class, () -> new JsonArray(new JsonTokener("{}")));
    }
}
