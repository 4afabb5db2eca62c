package com.evvera.common.utils;

import java.util.logging.Logger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClients creator.
 */
public class HttpClients {
    private static final Logger logger = Logger.getLogger(HttpClients.class.getName());

    /**
     * Creates HttpClient capable of handling ICY requests.
     * @param params HTTPParams
     * @return ready to use client
     */
    public static DefaultHttpClient createHttpClient(HttpParams params) {
        final IcyConnectionFactoryCreator connManager = new IcyConnectionFactoryCreator();

        // When no params are passed, defaults are built with two values of 10000 each.
        if (params == null) {
            // Create and initialize HTTP parameters
            params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
        }

        // Every client built here uses the ICY-aware connection factory chain.
        return new DefaultHttpClient(connManager, params);
    }
}
