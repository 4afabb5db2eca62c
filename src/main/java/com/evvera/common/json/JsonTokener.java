package com.evvera.common.json;

/**
 * Reads JSON text one character at a time for JsonObject and JsonArray.
 */
public class JsonTokener
{
    private final String source;
    private int index;

    public JsonTokener(String source)
    {
        this.source = source;
        this.index = 0;
    }

    /**
     * Steps back one character, so that the last character read is read again.
     */
    public void back()
    {
        // At the start of the text this does nothing.
        if (this.index > 0)
            this.index -= 1;
    }

    /**
     * Gets the next character, or 0 at the end of the text.
     */
    public char next()
    {
        if (this.index < this.source.length())
            return this.source.charAt(this.index++);
        // Moving past the end makes a later back() land on the end again. The next call then
        // yields 0 again rather than re-reading the last character.
        this.index = this.source.length() + 1;
        return 0;
    }

    /**
     * Gets the next character that is not white space, or 0 at the end of the text.
     */
    public char nextClean()
    {
        for (;;)
        {
            char c = next();
            // Space and every control character count as white space.
            if (c == 0 || c > ' ')
                return c;
        }
    }

    /**
     * Reads a quoted string after its opening quote, up to the closing quote.
     */
    private String nextString(char quote) throws JsonException
    {
        StringBuilder sb = new StringBuilder();
        for (;;)
        {
            char c = next();
            // A raw line break inside a string is rejected; it must be escaped.
            if (c == 0 || c == '\n' || c == '\r')
                throw syntaxError("Unterminated string");
            // Only the quote that opened the string closes it, so the other quote kind may appear
            // literally.
            if (c == quote)
                return sb.toString();
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            c = next();
            switch (c)
            {
                case 'b': sb.append('\b'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'f': sb.append('\f'); break;
                case 'r': sb.append('\r'); break;
                case 'u':
                    if (this.index + 4 > this.source.length())
                        throw syntaxError("Bad unicode escape");
                    try
                    {
                        sb.append((char) Integer.parseInt(this.source.substring(this.index, this.index + 4), 16));
                    }
                    catch (NumberFormatException e)
                    {
                        throw syntaxError("Bad unicode escape");
                    }
                    // substring did not move the index, so it skips the four digits here.
                    this.index += 4;
                    break;
                case '"':
                case '\'':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                default:
                    throw syntaxError("Illegal escape");
            }
        }
    }

    /**
     * Reads the next value: a JsonObject, JsonArray, String, Integer, Double, Boolean, or null for
     * the null literal.
     */
    public Object nextValue() throws JsonException
    {
        char c = nextClean();
        switch (c)
        {
            case '"':
            case '\'':
                return nextString(c);
            case '{':
                // Steps back so the JsonObject constructor sees the '{' itself.
                back();
                return new JsonObject(this);
            case '[':
                back();
                return new JsonArray(this);
        }

        StringBuilder sb = new StringBuilder();
        // A bare token runs until white space, the end, or a delimiter. For example, "12," reads
        // "12".
        while (c != 0 && c > ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0)
        {
            sb.append(c);
            c = next();
        }
        // Puts the delimiter back for the caller; at the end of the text this returns to the end.
        back();

        String token = sb.toString();
        if (token.isEmpty())
            throw syntaxError("Missing value");
        if (token.equals("true"))
            return Boolean.TRUE;
        if (token.equals("false"))
            return Boolean.FALSE;
        // The null literal comes back as Java null, the same as JsonObject.get gives for an absent
        // key.
        if (token.equals("null"))
            return null;
        try
        {
            // Only tokens without '.', 'e' or 'E' are tried as Integer. "2147483648" overflows and
            // becomes the Double 2.147483648E9.
            if (token.indexOf('.') < 0 && token.indexOf('e') < 0 && token.indexOf('E') < 0)
                return Integer.valueOf(token);
        }
        catch (NumberFormatException e)
        {
            // too large for an Integer: read as a Double below
        }
        try
        {
            // Double.valueOf also takes "NaN" and "Infinity", so those tokens become Doubles.
            return Double.valueOf(token);
        }
        catch (NumberFormatException e)
        {
            throw syntaxError("Unexpected token '" + token + "'");
        }
    }

    public JsonException syntaxError(String message)
    {
        // The index reported is the position after the character that failed.
        return new JsonException(message + " at character " + this.index);
    }
}
