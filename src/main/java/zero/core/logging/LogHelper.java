package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging with the logger's own resource bundle. The message is a bundle key
 * or a pattern with {n} placeholders; a trailing Throwable becomes the record's thrown (and, when it is
 * the only argument, also the parameter), and a single Object[] argument is taken as the parameter list.
 */
public class LogHelper {

    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        int n = args.length;
        if (n > 0 && args[n - 1] instanceof Throwable) {
            thrown = (Throwable) args[n - 1];
            if (n > 1) {
                n--;
            }
        }
        Object[] params = (n == 1 && args[0] instanceof Object[]) ? (Object[]) args[0] : java.util.Arrays.copyOf(args, n);
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName(logger.getName());
        record.setResourceBundle(logger.getResourceBundle());
        record.setResourceBundleName(logger.getResourceBundleName());
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        if (params.length > 0 || args.length > 0) {
            record.setParameters(params);
        }
        record.setThrown(thrown);
        logger.log(record);
    }
}
