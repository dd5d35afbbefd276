/*
 * Static helpers that find an application's home directory from stored global data, query or stop
 * its running state, decide whether it can start, and render its transitive dependency report.
 * isRunnable combines two checks, isResolved for marker files and isValidConfig for a trial config
 * load. getTransitiveDependenciesAsList runs the Ivy report through an XSL stylesheet via
 * getTransitiveDependencies and decodes the result as JSON. All methods are static and keep no
 * state beyond the class logger.
 */
package zero.ide.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.json.Json;
import zero.management.appconfig.Application;

public class AppUtils
{
    private final static String CLASS_NAME = AppUtils.class.getName();
    private final static Logger _logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Returns null for a null id, for an id with no stored entry, or when the directory built from
     * the entry's "path" and "name" values does not exist; otherwise it returns that existing
     * directory.
     */
    public static File getApphome (String appid)
    {
        if (appid == null)
        {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        Map<String, String> storedData = (Map<String, String>) GlobalContext.zget("/storage/applications#"+appid);
        if (storedData == null)
        {
            return null;
        }

        // For stored values path=/work and name=demo this yields /work/demo.
        File apphome = new File(storedData.get("path"), storedData.get("name"));
        if (!apphome.exists())
        {
            return null;
        }

        return apphome;
    }
    
    public static boolean stopApp(File apphome)
    {
        Application app = Application.getApplication(apphome);
        if (app == null)
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "stopApp", "Application not found.");
            }
            return false;
        }
        
        // Success is judged afterwards by asking isRunning again, so true means the application no
        // longer reports itself as started, not that kill itself reported success.
        app.kill(false);
        
        boolean appRunning = AppUtils.isRunning(apphome);
        return !appRunning;
    }
    
    /**
     * An unknown home yields false rather than an error.
     */
    public static boolean isRunning(File apphome)
    {
        Application app = Application.getApplication(apphome);
        if (app == null)
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isRunning", "Application not found.");
            }
            return false;
        }
        
        return app.isAppStarted();
    }
    
    /**
     * Test for state that indicates whether an application is in 
     * a runnable state.  Implies that it should be able to startup
     * at some point.
     */
    public static boolean isRunnable (File apphome)
    {
        // isResolved runs first, so the config load is only attempted when both marker files
        // exist.
        if (isResolved(apphome) && isValidConfig(apphome))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Test for a state where an application is synchronized with the
     * package management / configuration control system.  This implies 
     * that the customizations and requested dependencies have been
     * installed.
     */
    private static boolean isResolved (File apphome)
    {
        // This relies on the internal structure of applications.

        File resolvedPropertiesFile = new File(apphome, ".zero/private/resolved.properties");
        if (!resolvedPropertiesFile.exists())
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isResolved", "Cannot find "+resolvedPropertiesFile);
            }
            // app is not created
            return false;
        }
        
        // Both files must exist; a home with resolved.properties but no config/ivy.xml still
        // counts as unresolved.
        File ivyXmlFile = new File(apphome, "config/ivy.xml");
        if (!ivyXmlFile.exists())
        {
            // app is not resolved
            return false;
        }
        
        return true;
    }
    
    /**
     * Test for a state where the application has a valid config in place.
     */
    private static boolean isValidConfig (File apphome)
    {
        try
        {
            // A fresh Context receives the loaded config and is then discarded; only whether
            // ConfigLoader.initialize throws a RuntimeException decides the result.
            Context context = new Context();
            ConfigLoader.initialize(apphome.getAbsolutePath(), context);
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidConfig", "Config for "+apphome.getAbsolutePath()+" has been validated.");
            }
            
            // yeah - this is valid
            return true;
        }
        catch (RuntimeException x)
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidConfig", "Error while loading config for "+apphome.getAbsolutePath(), x);
            }
            // if there is a problem during loading the configuration then the
            // config isn't valid and we aren't in a runnable state.
            return false;
        }
    }
    
    /**
     * Defaults the organisation to "zero", so the report looked for is
     * reports/zero-<appname>-default.xml.
     */
    public static OutputStream getTransitiveDependencies (File apphome, String appname) throws XslNotFoundException, IvyReportNotFoundException, TransformerException
    {
        return getTransitiveDependencies(apphome, "zero", appname);
    }
    
    public static OutputStream getTransitiveDependencies (File apphome, String org, String appname) throws XslNotFoundException, IvyReportNotFoundException, TransformerException
    {
        // The stylesheet is resolved through the virtual directory, while the report comes from
        // the application home; for org "acme" and appname "shop" the report is
        // <apphome>/reports/acme-shop-default.xml.
        String xslPath = "app/resources/dependencies.xsl";
        File xslFormat = VDirectory.getVFile(xslPath);

        String ivyReportFileName = org+"-"+appname+"-default.xml";
        File reportsDirectory = new File(apphome, "reports");
        File ivyReport = new File(reportsDirectory, ivyReportFileName);
        // The stylesheet is checked before the report, so when both are missing callers see
        // XslNotFoundException.
        if (!xslFormat.exists())
        {
            throw new XslNotFoundException(xslPath + " does not exist.");
        }
        if (!ivyReport.exists())
        {
            throw new IvyReportNotFoundException(ivyReport.getAbsolutePath() + " does not exist.");
        }
        
        TransformerFactory factory = TransformerFactory.newInstance();
        StreamSource xslSource = new StreamSource(xslFormat);
        StreamSource xmlSource = new StreamSource(ivyReport);
        Transformer transformer = factory.newTransformer(xslSource);
        
        // redirect output to a stream we can turn into a string
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StreamResult output = new StreamResult(out);
        transformer.transform(xmlSource, output); 

        return out;
    }
    
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getTransitiveDependenciesAsList (File apphome, String appname)
    {
        return getTransitiveDependenciesAsList(apphome, "zero", appname);
    }
    
    /**
     * Expects the stylesheet output to be a JSON array of string maps. Any failure, whether a
     * missing stylesheet or report, a transform error or a decode error, is swallowed and returned
     * as null, so null does not say which step failed.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getTransitiveDependenciesAsList (File apphome, String org, String appname)
    {
        List<Map<String, String>> r = null;
        try
        {
            OutputStream out = getTransitiveDependencies(apphome, org, appname);
            r = (List<Map<String, String>>) Json.decode(out.toString());
        }
        catch (Exception e)
        {
            return null;
        }
        
        return r;
    }
}
