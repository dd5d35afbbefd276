package zero.openservices;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks message text up by key in the zero.openservices.messages bundle and fills in its
 * {0}-style arguments.
 */
class Localizer {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("zero.openservices.messages");

    static String getString(String key, Object... args) {
        String text = RESOURCE_BUNDLE.getString(key);
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
