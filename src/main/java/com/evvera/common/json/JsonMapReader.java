/*
 * Turns a JSON object text into plain Java collections: parse builds a JsonObject from the string
 * and hands it to convert, which walks it recursively, turning objects into LinkedHashMap, arrays
 * into Vector and passing strings, integers, booleans and doubles through. Failures are logged
 * rather than thrown, so callers get null back instead of an exception.
 */
package com.evvera.common.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class JsonMapReader
{
    private static final Logger log = Logger.getLogger(JsonMapReader.class.getSimpleName());

    public static LinkedHashMap parse(String json) {
        LinkedHashMap res = null;
        try {
            res = (LinkedHashMap) convert(new JsonObject(json));
        } catch (Exception e) {
            log.severe(e.toString());
        }
        return res;
    }

    /**
     * Types are matched by exact class, so a subclass or any other value type logs a warning and
     * becomes null; a null argument throws on getClass, which the catch logs, also giving null.
     */
    private static Object convert(Object jsonObj) {
        Object obj = null;
        try {
            if(jsonObj.getClass() == JsonObject.class) {
                obj = new LinkedHashMap();
                JsonObject map = (JsonObject)jsonObj;
                for(Iterator iter = map.keys(); iter.hasNext();) {
                    String key = (String)iter.next();
                    ((LinkedHashMap)obj).put(key, convert(map.get(key)));
                }
            } else if(jsonObj.getClass() == JsonArray.class) {
                JsonArray jsonArray = (JsonArray)jsonObj;
                obj = new Vector();
                for(int i=0; i<jsonArray.length(); i++) {
                    Object element = jsonArray.opt(i);
                    ((Vector)obj).add(element == null ? null : convert(element));
                }
            } else if(jsonObj.getClass() == String.class || jsonObj.getClass() == Integer.class || jsonObj.getClass() == Boolean.class || jsonObj.getClass() == Double.class) {
                obj = jsonObj;
            } else
                log.warning("Class not implemented:" + jsonObj.getClass());
        } catch(Exception e) {
            log.severe(e.toString());
        }
        return obj;
    }
}
