/*
 * Line parser that accepts status lines beginning with "ICY" as well as HTTP ones.
 * hasProtocolVersion reports such a line as carrying a version, and when the standard parse fails,
 * parseStatusLine turns it into an HTTP/1.1 200 status line.
 */
package com.evvera.common.utils;

import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

/**
 * Response handler capable of handling ICY responses.
 */
class IcyResponseHandler extends BasicLineParser {

    final IcyRequestFactory requestFactory;

    IcyResponseHandler(IcyRequestFactory requestFactory) {
        super();
        this.requestFactory = requestFactory;
    }

    private boolean startsWithIcy(CharArrayBuffer buffer) {
        // More than three characters are required, so a bare "ICY" line is rejected while "ICY 200
        // OK" passes. The match is case-sensitive.
        if (buffer.length() <= 3)
            return false;
        return buffer.charAt(0) == 'I' && buffer.charAt(1) == 'C' && buffer.charAt(2) == 'Y';
    }

    @Override
    public boolean hasProtocolVersion(final CharArrayBuffer buffer, final ParserCursor cursor) {
        // Standard HTTP lines are decided by the base parser first.
        if (super.hasProtocolVersion(buffer, cursor))
            return true;
        return startsWithIcy(buffer);
    }

    @Override
    public StatusLine parseStatusLine(final CharArrayBuffer buffer, final ParserCursor cursor) {
        try {
            return super.parseStatusLine(buffer, cursor);
        } catch (ParseException e) {
            // The code and reason in the ICY line are not read: any line starting with "ICY" that
            // the base parser rejects becomes status 200 with reason "ICY". Other failures are
            // rethrown.
            if (startsWithIcy(buffer))
                return createStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "ICY");
            throw e;
        }
    }
}
