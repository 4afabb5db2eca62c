/*
 * Parses a JSON object text into an insertion-ordered map, drawing characters and nested values
 * from a JsonTokener, and writes the map back as compact JSON through valueToString.
 */
package com.evvera.common.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON object whose keys keep their document order.
 */
public class JsonObject
{
    /**
     * Keeps document order for keys and for toString; a repeated key keeps its first position but
     * takes the later value.
     */
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public JsonObject(String source) throws JsonException
    {
        this(new JsonTokener(source));
    }

    public JsonObject(JsonTokener x) throws JsonException
    {
        if (x.nextClean() != '{')
            throw x.syntaxError("A JSONObject text must begin with '{'");
        for (;;)
        {
            char c = x.nextClean();
            if (c == 0)
                throw x.syntaxError("A JSONObject text must end with '}'");
            if (c == '}')
                return;
            // Steps back so nextValue rereads the key's first character; any value, such as an
            // unquoted word or a number, is accepted as a key through its toString.
            x.back();
            Object key = x.nextValue();
            if (key == null)
                throw x.syntaxError("Missing key");
            if (x.nextClean() != ':')
                throw x.syntaxError("Expected a ':' after a key");
            this.map.put(key.toString(), x.nextValue());

            // Semicolons separate members like commas, and a comma right before '}' ends the
            // object, so {"a":1,} parses.
            switch (x.nextClean())
            {
                case ';':
                case ',':
                    if (x.nextClean() == '}')
                        return;
                    x.back();
                    break;
                case '}':
                    return;
                default:
                    throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    public Iterator<String> keys()
    {
        return this.map.keySet().iterator();
    }

    public Object get(String key)
    {
        return this.map.get(key);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : this.map.entrySet())
        {
            // The buffer holds only "{" until the first entry, so a comma goes before every later
            // entry.
            if (sb.length() > 1)
                sb.append(',');
            sb.append(valueToString(entry.getKey())).append(':').append(valueToString(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    /**
     * JSON text of a value: strings quoted and escaped, null as "null", other values as their
     * own text.
     */
    public static String valueToString(Object value)
    {
        if (value == null)
            return "null";
        if (!(value instanceof String))
            return value.toString();

        String s = (String) value;
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < ' ')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
