/*
 * Runs a command-line task inside a per-module-group shadow application under the IDE metadata
 * directory, creating that application on first use. getAppPath builds it with "create", rewrites
 * its Ivy dependencies to point at zero.cli.tasks, and resolves it with "switch". run then
 * executes the task and, on a non-zero exit, runs "update" and retries once. One static lock
 * serializes creation and every run across all instances, so only one shadow command executes at a
 * time.
 */
package zero.ide.services;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ModuleGroupTaskInvoker extends CliTaskInvoker
{
    private static final String CLASS_NAME = ModuleGroupTaskInvoker.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Shared by getAppPath and run; holding it across creation means a second caller waits and
     * then finds the finished directory instead of creating it again.
     */
    private static final Object gLock = new Object();
   
    /**
     * getAppPath runs inside the super(...) argument, so the shadow application exists, or
     * creation has thrown, before the instance is built.
     */
    ModuleGroupTaskInvoker(String modulegroup, List<String> command) throws IOException, InterruptedException, TransformerConfigurationException, ParserConfigurationException, SAXException, TransformerException
    {
        super(getAppPath(modulegroup), command);
    }
    
    private static String getAppPath(String modulegroup) throws IOException, InterruptedException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException
    {
        synchronized(gLock)
        {  
            String approot = GlobalContext.zget("/config/ide/metadataDir")+"/shadowClis";

            File cliDir = new File(approot, modulegroup);
            // Any existing directory is reused without further steps.
            if (cliDir.isDirectory())
            {
                return cliDir.getAbsolutePath();
            }
            
            // make the parent directory of the application 'home'
            cliDir.getParentFile().mkdirs();
            
            if (_logger.isLoggable(Level.FINE)) 
            {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getAppPath", "Create application "+modulegroup+" at "+approot);
            }

            // create runs in the shadowClis root with the group name, so the new application lands
            // at approot/<modulegroup>, the same path as cliDir.
            CliTaskInvoker cli = new CliTaskInvoker(approot, new String[] {"create", modulegroup});
            int rc = cli.run();
            if (rc != 0)
            {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getAppPath", "SHADOW_CREATE_FAILED", new String[]{modulegroup, approot});
                logCliOutput(Level.SEVERE, cli);
                throw new RuntimeException("Failed to create application "+modulegroup+" at "+approot);
            }
            
            // The shadow application needs to depend on 'zero.cli.tasks',
            // but the default is to depend on 'zero.core'.  We need
            // to rewrite the ivy.xml to express that dependency and resolve again
            File ivyFile = ToolsUtils.getIvyFile(cliDir);
            Document ivyDoc = ToolsUtils.readDocument(ivyFile);
            Dependency[] existingDeps = IvyUtils.getDependencies(ivyFile);
            Dependency[] newDeps = new Dependency[1];
            // The new list has a single slot, filled with zero.cli.tasks at the revision zero.core
            // had; for example, zero.core at revision 1.1 gives zero.cli.tasks 1.1.
            for (Dependency dependency : existingDeps)
            {
                if ("zero:zero.core".equals(dependency.getOrgName()))
                {
                    newDeps[0] = new Dependency("zero", "zero.cli.tasks", dependency.getRevision());
                }
            }
            
            // write the new dependency and save 
            IvyUtils.setDependencies(ivyDoc, newDeps);
            ToolsUtils.writeDocument(ivyFile, ivyDoc);
            
            // resolve the application
            cli = new CliTaskInvoker(cliDir.getAbsolutePath(), new String[] {"switch", modulegroup});
            rc = cli.run();
            if (rc != 0)
            {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getAppPath", "SHADOW_RESOLVE_FAILED", cliDir.getAbsolutePath());
                logCliOutput(Level.SEVERE, cli);
                throw new RuntimeException("Resolve application failed with exit code "+rc);
            }
            
            return cliDir.getAbsolutePath();
        }
    }
    
    /**
     * Logs stdout lines first, then stderr lines, each as its own record at the given level.
     */
    private static void logCliOutput (Level level, CliTaskInvoker cli)
    {
        List<String> stdout = cli.getStdout();
        for (String string : stdout)
        {
            LogHelper.log(_logger, level, CLASS_NAME, "logCliOutput", string);
        }
        
        List<String> stderr = cli.getStderr();
        for (String string : stderr)
        {
            LogHelper.log(_logger, level, CLASS_NAME, "logCliOutput", string);
        }
    }
    
    @Override
    public int run() throws IOException, InterruptedException
    {
        // The whole retry sequence runs under the lock, so no other shadow command can interleave
        // with the update.
        synchronized(gLock)
        {
            int rc = super.run();
            if (rc != 0)
            {
                String appPath = fWorkingDir.getAbsolutePath();
                
                // update and try again
                if (_logger.isLoggable(Level.FINE)) 
                {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "run", "First run failed with return code:  "+rc);
                }
                
                // An update failure throws, and its message reports the first run's exit code, not
                // update's.
                CliTaskInvoker cli = new CliTaskInvoker(appPath, new String[] {"update"});
                int update_rc = cli.run();
                if (update_rc != 0)
                {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "run", "SHADOW_UPDATE_FAILED", appPath);
                    logCliOutput(Level.SEVERE, cli);
                    throw new RuntimeException("Failed to update shadow cli at "+appPath+" (rc = "+rc+")");
                }
                    
                // second time's charm
                cli = new CliTaskInvoker(appPath, fArguments);
                cli.fEnv = fEnv;
                rc = cli.run();
                if (rc != 0)
                {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "run", "SHADOW_COMMAND_FAILED", appPath);
                    logCliOutput(Level.SEVERE, cli);
                }                
            }
                
            return rc;
        }
    }
}
