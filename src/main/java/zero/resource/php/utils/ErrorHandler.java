package zero.resource.php.utils;

import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIErrorType;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/** Trace logging of the PHP resource-model classes, and PHP errors and warnings from message keys. */
public class ErrorHandler {
    private static final String CLASS_NAME = ErrorHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger("zero.resource.php", "zero.php.p8.sapi.messages");

    public static void logEntering(String className, String methodName) {
        LOGGER.entering(className, methodName);
    }

    public static void logExiting(String className, String methodName) {
        LOGGER.exiting(className, methodName);
    }

    public static void logFiner(String key, Object... args) {
        LogHelper.log(LOGGER, Level.FINER, CLASS_NAME, "logFiner", key, args);
    }

    /** Raises a PHP error with the message of the key. */
    public static void logError(RuntimeServices runtimeServices, String key, Object... args) {
        runtimeServices.raiseError(XAPIErrorType.Error, LOGGER.getResourceBundle(), key, args);
    }

    /** Raises a PHP warning with the message of the key. */
    public static void logWarning(RuntimeServices runtimeServices, String key, Object... args) {
        runtimeServices.raiseError(XAPIErrorType.Warning, LOGGER.getResourceBundle(), key, args);
    }
}
