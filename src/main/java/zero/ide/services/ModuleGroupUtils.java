/*
 * Reads module group information by running "zero <type> info -json" from ZERO_HOME and decoding
 * the printed JSON into a map. getInfo does the running and parsing, while
 * listConfiguredModuleGroups and getCurrentModuleGroup each accept two possible shapes of that
 * map. Every failure, from a non-zero exit to unparsable output, surfaces as a RuntimeException.
 */
package zero.ide.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.json.Json;

public class ModuleGroupUtils 
{
    private static final String CLASS_NAME = ModuleGroupUtils.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME);
    
    public static List<String> listConfiguredModuleGroups ()
    {
        // With the key "module groups" the list is returned as is; otherwise "Configured Module
        // Groups" entries such as [{"Module Group": "stable"}, {"Module Group": "experimental"}]
        // become ["stable", "experimental"].
        Map<String, Object> map = getInfo("repository");
        
        // Choose the first of two alternatives in which the modulegroups information 
        // might appear.
        List<String> mgs = (List<String>) map.get("module groups");
        if (mgs == null)
        {
            List<Map<String, Object>> mgArray = (List<Map<String, Object>>) map.get("Configured Module Groups");
            if (mgArray == null)
            {
                if (_logger.isLoggable(Level.FINE)) 
                {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "listConfiguredModuleGroups", "Cannot find module groups: "+map.toString());
                }
                throw new RuntimeException("Missing modulegroups information");
            }
            mgs = new ArrayList<String>();
            // An entry without "Module Group" adds null to the list.
            for (Map<String, Object> mgMap : mgArray)
            {
                String mgroup = (String)mgMap.get("Module Group");
                mgs.add(mgroup);
            }
        }
        return mgs;
    }

    public static String getCurrentModuleGroup()
    {
        Map<String, Object> map = getInfo("modulegroup");
        
        // The "modulegroup" key wins over "name" when both are present.
        String mgCurrent = (String)map.get("modulegroup");
        if (mgCurrent == null)
        {
            mgCurrent = (String)map.get("name");
        }
        
        if (mgCurrent == null) 
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getCurrentModuleGroup", "Cannot find modulegroup name in repository info:  "+map.toString());
            }
            throw new RuntimeException("Missing modulegroup name");
        }
        return mgCurrent;
    }
    
    private static Map<String, Object> getInfo (String type)
    {
        // For type "repository" this runs zero repository info -json.
        String[] clist = { type, "info", "-json" };
        String workingDir = Environment.getZeroHome();
        CliTaskInvoker invoker = new CliTaskInvoker (workingDir, clist);
        
        try
        {
            // Checked run failures are wrapped in RuntimeException, so callers need no throws
            // clauses.
            int rc = invoker.run();
            if (rc != 0)
            {
                throw new RuntimeException(type+" command failed with return code "+rc);
            }
        }
        catch (IOException e1)
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getInfo", "Failed while running "+type+" command", e1);
            }
            throw new RuntimeException(e1);
        }
        catch (InterruptedException e1)
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getInfo", "Failed while running "+type+" command", e1);
            }
            throw new RuntimeException(e1);
        }
        
        List<String> lines = invoker.getStdout();
        // Output falls back to stderr only when stdout is empty, and then the last stderr line is
        // dropped before parsing.
        if (lines.isEmpty())
        {
            lines = invoker.getStderr();
            if (!lines.isEmpty())
            {
                lines.remove(lines.size()-1);
            }
        }
        
        if (lines.isEmpty()) 
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getInfo", "Found no output from 'zero "+type+" info -json'");
            }
            throw new RuntimeException("Failed to find repository info.");
        }
        
        // we should only have one line, but be nice and merge together if 
        // there is more
        StringBuilder sb = new StringBuilder();
        // Lines are concatenated with no separator, so JSON spread over several lines is rebuilt
        // as one string.
        for (String s : lines)
        {
            sb.append(s);
        }
        String json = sb.toString();

        // Only a decode IOException is caught and wrapped here.
        try
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)Json.decode(json);
            return map;
        }
        catch (IOException e)
        {
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getInfo", "Failed to parse: "+json, e);
            }
            throw new RuntimeException(e);
        }
    }
}
