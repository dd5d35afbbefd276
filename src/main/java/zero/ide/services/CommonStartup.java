/*
 * Daemon start hook that only checks that ZERO_HOME is available; when it is not, it logs a severe
 * error and stores exit code 1 under /config/exitCode.
 */
package zero.ide.services;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class CommonStartup
{
    private static String CLASS_NAME = CommonStartup.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);
    
    public void onStartDaemon()
    {
        // getZeroHome also copies an environment value into the ZERO_HOME system property as a
        // side effect.
        String zerohome = Environment.getZeroHome();
        if (zerohome == null)
        {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onStartDaemon", "Failed to start:  ZERO_HOME env var is not set.");
            GlobalContext.zput("/config/exitCode", 1);
            return;
        }
    }
}
