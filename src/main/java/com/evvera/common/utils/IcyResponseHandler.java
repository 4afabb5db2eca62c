package com.evvera.common.utils;

import com.evvera.a.a.a.D;
import com.evvera.a.a.a.I;

/**
 * Response handler capable of handling ICY responses.
 */
class IcyResponseHandler extends com.evvera.a.a.a.j.k {

    final IcyRequestFactory requestFactory;

    IcyResponseHandler(IcyRequestFactory requestFactory) {
        super();
        this.requestFactory = requestFactory;
    }

    private boolean startsWithIcy(com.evvera.a.a.a.o.d buffer) {
        // Needs more than 3 characters, so a bare "ICY" line is rejected.
        if (buffer.length() <= 3)
            return false;
        return buffer.charAt(0) == 'I' && buffer.charAt(1) == 'C' && buffer.charAt(2) == 'Y';
    }

    @Override
    public boolean a(final com.evvera.a.a.a.o.d buffer, final com.evvera.a.a.a.j.v cursor) {
        // Lines that the base parser accepts are handled first, and ICY is the fallback.
        if (super.a(buffer, cursor))
            return true;
        return startsWithIcy(buffer);
    }

    @Override
    public I b(final com.evvera.a.a.a.o.d sessionBuffer, final com.evvera.a.a.a.j.v parser) {
        try {
            return super.b(sessionBuffer, parser);
        } catch (D e) {
            // A status line that fails to parse but starts with "ICY" is read as a 200 response;
            // other failures are rethrown.
            if (startsWithIcy(sessionBuffer))
                return a(com.evvera.a.a.a.x.c, 200, "ICY");
            throw e;
        }
    }
}
