package com.evvera.common.json;

/**
 * Exception raised while parsing or producing JSON text.
 */

public class JsonException extends Exception
{

    /**
     * This field is never assigned here, so getCause always returns null.
     */
    private Throwable cause;

    public JsonException(String message)
    {
        super(message);
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }
}
