/*
 * Builds linear PCM mime-type strings of the form "audio/L<bits>;rate=<rate>;channels=<n>".
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * PCM mime-type utilities.
 */
public class PcmMimeTypes {
    private static final Logger logger = Logger.getLogger(PcmMimeTypes.class.getName());

    public static String pcmMimeType(int bitsPerSample, int rate, int nChannels) {
        // For example, 16, 44100 and 2 give "audio/L16;rate=44100;channels=2".
        return String.format(Locale.ROOT, "audio/L%d;rate=%d;channels=%d", bitsPerSample, rate, nChannels);
    }

    public static List<String> pcmMimeTypes(int bitsPerSample) {
        int[] rates = {11025, 22050, 44100, 48000, 88200, 96000, 176400, 192000};
        int[] channels = {1,2};
        List<String> mimeTypes = new ArrayList<String>();

        // The bare type comes first, then every rate for mono, then every rate for stereo: 1 + 2 ×
        // 8 = 17 entries.
        mimeTypes.add(String.format(Locale.ROOT, "audio/L%d", bitsPerSample));
        for (int channelCount: channels) {
            for(int rate: rates) {
                mimeTypes.add(pcmMimeType(bitsPerSample, rate, channelCount));
            }
        }

        return mimeTypes;
    }

}
