/*
 * Serves as the common base for renderers built around a UPnP Device. Its name, toString and Linn
 * check all read the device's details, and static fields hold shared settings.
 */
package com.evvera.upnp.renderer;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jupnp.model.meta.Device;

/**
 * <p>Abstract RendererBase class.</p>
 */
public abstract class RendererBase {

    static private final Logger logger = Logger.getLogger(RendererBase.class.getName());

    /**
     * Subclasses turn a URI and its metadata string into a NameValue pair.
     */
    public static abstract class RendererFactory {
        public abstract NameValue createPair (String uri, String metadata);
    }

    protected List<String> ids;

    protected Device device;
    public static int defaultIndex = -1;
    public static int maxSampleRate = 192000;
    public static int timeout = 900;
    public static Pattern tvRatingPattern;

    static {
        // If compilation fails, the warning is logged and tvRatingPattern stays null.
        try {
            // Matches strings that begin with TV-, two digits, C and three digits, or with [TV],
            // two capital letters, two digits, D and three digits; for example, TV-12C345x matches
            // through the first branch.
            tvRatingPattern = Pattern.compile("(^TV-\\d{2}C\\d{3}.*)|(^\\[TV\\][A-Z]{2}\\d{2}D\\d{3}.*)");
        } catch (PatternSyntaxException e) {
            logger.warning("failed to compile pattern: " + e);
        }
    }

    /**
     * <p>Returns the name of the device.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getName() {
        return device.getDetails().getFriendlyName();
    }

    /**
     * <p>Getter for the field <code>ids</code>.</p>
     *
     * @return a {@link java.util.List} object
     */
    public List<String> getIds() {
        return ids;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * <p>isLinn.</p>
     *
     * @return a boolean
     */
    public boolean isLinn() {
        String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
        // Lower-casing with Locale.ROOT makes the match case-insensitive whatever the default
        // locale is, and a null manufacturer yields false.
        return manufacturer != null && manufacturer.toLowerCase(Locale.ROOT).contains("linn");
    }
}
