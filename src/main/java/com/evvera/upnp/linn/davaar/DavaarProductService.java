package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.service.AbstractStringPair;

public class DavaarProductService extends AbstractStringPair {

    /**
     * The fieldNames order matches the five public fields below.
     */
    public static class ProductResult {
        static final public String fieldNames[] = {
                "room",
                "name",
                "info",
                "url",
                "imageUrl"
        };

        public String room;
        public String name;
        public String info;
        public String url;
        public String imageUrl;
    }

}
