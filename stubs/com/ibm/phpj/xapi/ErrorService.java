/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raises PHP errors and warnings: each is logged and, with display_errors on, written to the
 * script output as "Warning: message", as PHP shows it.
 */
public class ErrorService {
    private static final Logger LOGGER = Logger.getLogger("com.ibm.phpj");
    private final ConfigurationService config;
    private final OutputService output;

    public ErrorService(ConfigurationService config, OutputService output) {
        this.config = config;
        this.output = output;
    }

    public boolean isDisplayErrors() {
        return config.isOn("display_errors");
    }

    public void raiseError(XAPIErrorType type, ResourceBundle bundle, String key, Object[] args) {
        String pattern = key;
        if (bundle != null) {
            try {
                pattern = bundle.getString(key);
            } catch (MissingResourceException e) {
                pattern = key;
            }
        }
        raiseError(type, args == null ? pattern : MessageFormat.format(pattern, args));
    }

    public void raiseError(XAPIErrorType type, String message) {
        LOGGER.log(type == XAPIErrorType.Error ? Level.SEVERE : Level.WARNING, "PHP " + type + ": " + message);
        if (isDisplayErrors()) {
            output.write("\n" + (type == XAPIErrorType.Error ? "Fatal error" : "Warning") + ": " + message + "\n");
        }
    }
}
