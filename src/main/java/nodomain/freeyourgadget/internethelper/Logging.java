package nodomain.freeyourgadget.internethelper;

import org.tinylog.Logger;
import org.tinylog.TaggedLogger;

/**
 * The program's logger; tinylog writes its lines to the console.
 */
public final class Logging {
    private static final TaggedLogger LOGGER = Logger.tag("InternetHelper");

    private Logging() {}

    public static TaggedLogger get() {
        return LOGGER;
    }
}
