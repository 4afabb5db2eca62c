/*
 * Client connection whose response parser uses IcyResponseHandler as its line parser, so status
 * lines starting with "ICY" are accepted alongside HTTP ones. The rest of the parsing is left to
 * DefaultResponseParser.
 */
package com.evvera.common.utils;

import org.apache.http.HttpResponseFactory;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.params.HttpParams;

/**
 * Request factory for ICY streams.
 */
class IcyRequestFactory extends DefaultClientConnection {

    final IcyConnectionFactory connectionFactory;

    IcyRequestFactory(IcyConnectionFactory connectionFactory) {
        super();
        this.connectionFactory = connectionFactory;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected HttpMessageParser createResponseParser(SessionInputBuffer buffer, HttpResponseFactory responseFactory, HttpParams params) {
        // Buffer, response factory and params pass through unchanged, and only the line parser is
        // replaced.
        return new DefaultResponseParser(buffer, new IcyResponseHandler(this), responseFactory, params);
    }
}
