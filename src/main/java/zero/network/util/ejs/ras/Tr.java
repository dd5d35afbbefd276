/*
 * Routes trace calls to the java.util.logging logger held by each TraceComponent, and prefixes
 * entry and exit messages with ENTRY and EXIT.
 */
package zero.network.util.ejs.ras;

import java.util.logging.Level;

/** Trace facade over java.util.logging: entry and exit at FINER, debug at FINE, error at SEVERE. */
public class Tr {

    /**
     * The group and bundle are ignored; only the class reaches the component.
     */
    public static TraceComponent register(Class<?> clazz, String group, String bundle) {
        return new TraceComponent(clazz);
    }

    public static void entry(TraceComponent tc, String message) {
        // logp gives the logger's name as the source class and no source method, so records do not
        // infer the caller's frame.
        tc.logger.logp(Level.FINER, tc.logger.getName(), null, "ENTRY " + message);
    }

    public static void exit(TraceComponent tc, String message) {
        tc.logger.logp(Level.FINER, tc.logger.getName(), null, "EXIT " + message);
    }

    public static void debug(TraceComponent tc, String message) {
        tc.logger.logp(Level.FINE, tc.logger.getName(), null, message);
    }

    public static void error(TraceComponent tc, String message) {
        tc.logger.logp(Level.SEVERE, tc.logger.getName(), null, message);
    }
}
