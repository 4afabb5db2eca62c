package com.evvera.upnp.transcode;

import com.a.a.k;
import com.a.a.q;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class TranscodeSettings extends javax.a.a.a_2 {

    static private final Logger logger = Logger.getLogger(TranscodeSettings.class.getName());

    public static class CodecInfo {
        public String name;
        public int channels;
        public int sampleRate;
        /**
         * Duration is a boxed Double, so null can stand for an unknown duration.
         */
        public Double duration;
        public int bitrate;

    }

    public static String wavFormat = "wav";
    public static String pcmFormat = "L16";

    /**
     * The builder is configured with 128 before building, and the resulting configuration is
     * shared by this settings object.
     */
    final k encoderConfig = new q().a(128).a();

    Map<String, CodecInfo> codecInfos = new HashMap<String, CodecInfo>();
    Map<String, CodecInfo> codecInfoByName = new HashMap<String, CodecInfo>();


    /**
     * Codec names in this list count as lossy, and matching is exact and case-sensitive.
     */
    static final List<String> lossyCodecs = Arrays.asList("mp3", "vorbis", "aac", "aac_fixed", "mpc7", "mpc8",
            "wmav1", "wmav2", "wmapro", "wmavoice"
    );

}
