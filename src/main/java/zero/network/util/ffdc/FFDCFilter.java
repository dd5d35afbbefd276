package zero.network.util.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

/** First-failure data capture: records the failure, where it was caught and by whom, in the log. */
public class FFDCFilter {

    private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

    public static void processException(Throwable th, String sourceId, String probeId) {
        processException(th, sourceId, probeId, null);
    }

    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
        logger.logp(Level.FINE, sourceId, probeId, "FFDC " + sourceId + ":" + probeId + (callerThis == null ? "" : " in " + callerThis), th);
    }
}
