package com.evvera.common.utils;

import java.util.logging.Logger;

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
    public static com.evvera.a.a.a.h.b.m createHttpClient(com.evvera.a.a.a.k.f params) {
        final IcyConnectionFactoryCreator icccf = new IcyConnectionFactoryCreator();

        // When no params are passed, defaults are built with two values of 10000 each.
        if (params == null) {
            // Create and initialize HTTP parameters
            params = new com.evvera.a.a.a.k.b_2();
            com.evvera.a.a.a.k.d.c(params, 10000);
            com.evvera.a.a.a.k.d.a(params, 10000);
        }

        com.evvera.a.a.a.h.b.m httpClient;
        {
            // Every client built here uses the ICY-aware connection factory chain.
            httpClient = new com.evvera.a.a.a.h.b.m(icccf, params);
        }
        return httpClient;
    }
}
