package zero.network.util.ejs.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A class's trace handle: trace goes to the java.util.logging logger named after the class. */
public class TraceComponent {

    final Logger logger;

    TraceComponent(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public boolean isEntryEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
}
