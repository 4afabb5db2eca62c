/*
 * Holds transcoding configuration: codec details kept in two maps, default format names, a Gson
 * instance that skips transient fields, and a fixed list of lossy codec names.
 */
package com.evvera.upnp.transcode;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class TranscodeSettings {

    static private final Logger logger = Logger.getLogger(TranscodeSettings.class.getName());

    public static class CodecInfo {
        public String name;
        public int channels;
        public int sampleRate;
        /**
         * Duration is a boxed Double, so it can be null, unlike the int fields, which default to
         * 0.
         */
        public Double duration;
        public int bitrate;

    }

    public static String wavFormat = "wav";
    public static String pcmFormat = "L16";

    /**
     * The builder excludes transient fields before building, and the resulting configuration is
     * shared by this settings object.
     */
    final Gson encoderConfig = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();

    Map<String, CodecInfo> codecInfos = new HashMap<String, CodecInfo>();
    Map<String, CodecInfo> codecInfoByName = new HashMap<String, CodecInfo>();


    /**
     * Arrays.asList returns a fixed-size list, so add and remove throw
     * UnsupportedOperationException.
     */
    static final List<String> lossyCodecs = Arrays.asList("mp3", "vorbis", "aac", "aac_fixed", "mpc7", "mpc8",
            "wmav1", "wmav2", "wmapro", "wmavoice"
    );

}
