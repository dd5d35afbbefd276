/*
 * Runs the command-line tool as a shell command. It builds the script path under ZERO_HOME, using
 * a .bat file on Windows, and sets environment variables for the child process. It then hands the
 * script, working directory and arguments to ShellCommandInvoker. Environment entries live in the
 * inherited fEnv map, which is created on first use, and addEnvironment appends to an existing
 * value with a space.
 */
package zero.ide.services;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

public class CliTaskInvoker extends ShellCommandInvoker
{
    /**
     * Both shorthand constructors resolve ZERO_HOME at construction time and use the script name
     * "zero".
     */
    public CliTaskInvoker (String workingDir, String[] arguments)
    {
        this(workingDir, Environment.getZeroHome(), "zero", arguments);
    }
    
    public CliTaskInvoker (String workingDir, List<String> arguments)
    {
        this(workingDir, Environment.getZeroHome(), "zero", arguments.toArray(new String[0]));
    }
    
    public CliTaskInvoker (String workingDir, String zerohome, String command, String[] arguments)
    {
        initialize(workingDir, zerohome, command, Arrays.asList(arguments));
    }

    public void setEnvironment (String key, String val)
    {
        if (fEnv == null)
        {
            fEnv = new HashMap<String, String>();
        }
        fEnv.put(key, val);
    }
    
    /**
     * Appends to an existing value with one space between, so adding -Dx=1 then -Dy=2 to ZERO_OPTS
     * gives "-Dx=1 -Dy=2"; an absent key is simply set.
     */
    public void addEnvironment (String key, String val)
    {
        if (fEnv == null)
        {
            setEnvironment(key, val);
            return;
        }
        
        String currentValue = fEnv.get(key);
        if (currentValue != null)
        {
            setEnvironment(key, currentValue + " " + val);
        }
        else
        {
            setEnvironment(key, val);
        }
    }

    protected void initialize(String workingDir, String zerohome,  String command, List<String> arguments)
    {
        File script = null;
        if (isWindows())
        {
            script = new File(zerohome, command+".bat");
            // always tell the script that it isn't the outermost so that it 
            // avoids applying the 'exit' command
            setEnvironment("ZERO_EXIT_CMD", "true");
        }
        else
        {
            script = new File(zerohome, command);
        }
        
        // pass the user's locale settings to the cli if they are available
        if (GlobalContext.getContext() != null)
        {
            // Locales come from the current request; when none are stored, the default empty list
            // skips the block.
            @SuppressWarnings("unchecked")
            List<Map<String, String>> locales = (List<Map<String, String>>) GlobalContext.zget("/request/locales", Collections.EMPTY_LIST);
            if (locales != null && locales.size() > 0)
            {
                // set language / country flags from the first locale that has a language
                for (Map<String, String> locale : locales)
                {
                    String language = locale.get("language");
                    // Only the first locale that has a language is used; for [{country=US},
                    // {language=fr, country=CA}] ZERO_OPTS gains "-Duser.language=fr
                    // -Duser.region=CA".
                    if (language != null)
                    {
                        addEnvironment("ZERO_OPTS", "-Duser.language="+language);
                        
                        String country = locale.get("country");
                        if (country != null)
                        {
                            addEnvironment("ZERO_OPTS", "-Duser.region="+country);
                        }
                        
                        break;
                    }
                }
            }
        }
        
        // The environment entries above are set before the parent's initialize call, and cmd use
        // on Windows is enabled only after it.
        super.initialize(script.getAbsolutePath(), workingDir, arguments);
        
        setUseCmdOnWindows(true);
    }
}
