package com.evvera.common.json;

import java.util.ArrayList;

/**
 * Ordered list of JSON values, parsed from a JsonTokener.
 */

public class JsonArray
{

    /**
     * The structure where the values are stored.
     */
    private ArrayList values;


    /**
     * Construct an empty JSONArray.
     */
    public JsonArray()
    {
        this.values = new ArrayList();
    }


    /**
     * Construct a JSONArray from a source JSONTokener.
     * @param x A JSONTokener
     * @throws JsonException A JSONException.
     */
    public JsonArray(JsonTokener x) throws JsonException
    {
        this();
        if (x.nextClean() != '[')
            throw x.syntaxError("A JSONArray text must start with '['");
        // An empty array "[]" returns here with no values.
        if (x.nextClean() == ']')
            return;
        x.back();
        for (;;)
        {
            // A comma where a value should be stores null for the missing element, so "[,1]" gives
            // [null, 1].
            if (x.nextClean() == ',')
            {
                x.back();
                this.values.add(null);
            }
            else
            {
                x.back();
                this.values.add(x.nextValue());
            }
            switch (x.nextClean())
            {
                case ';':
                // A semicolon is accepted as a separator just like a comma.
                case ',':
                    // A separator followed by ']' ends the array, so a trailing comma as in "[1,]"
                    // adds no extra element.
                    if (x.nextClean() == ']')
                        return;
                    x.back();
                    break;
                case ']':
                    return;
                default:
                    throw x.syntaxError("Expected a ',' or ']'");
            }
        }
    }



    /**
     * Get the optional object value associated with an index.
     * @param index The index must be between 0 and length() - 1. If not, null is returned.
     * @return An object value, or null if there is no
     * object at that index.
     */
    public Object opt(int index)
    {
        // Out-of-range indexes, negative ones included, give null rather than an exception.
        return (index < 0 || index >= length()) ? null : this.values.get(index);
    }


    /**
     * Make a string from the contents of this JSONArray. The
     * separator string is inserted between each element.
     * @param separator A string that will be inserted between the elements.
     * @return a string.
     * @throws JsonException An exception
     */
    public String join(String separator) throws JsonException
    {
        int len = length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < len; i += 1)
        {
            if (i > 0)
                sb.append(separator);
            sb.append(JsonObject.valueToString(this.values.get(i)));
        }
        return sb.toString();
    }

    /**
     * The number of values in the JSONArray.
     */
    public int length()
    {
        return this.values.size();
    }

    /**
     * Make a JSON text of this JSONArray. For compactness, no
     * unnecessary whitespace is added. If the text cannot be produced,
     * null is returned instead.
     * @return a printable, displayable, transmittable
     *         representation of the array.
     */
    public String toString()
    {
        try
        {
            // Any failure while joining makes toString return null instead of throwing.
            return '[' + join(",") + ']';
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Object getRequired(int index) throws JsonException
    {
        Object o = opt(index);
        // A stored null counts as not found, just like an out-of-range index.
        if (o == null)
            throw new JsonException("JSONArray[" + index + "] not found.");
        return o;
    }

}
