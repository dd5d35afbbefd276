/*
 * File filter that accepts files whose lowercased name ends with one of the given suffixes, and
 * optionally every directory.
 */
package zero.ide.services;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class ExtensionFileFilter implements FileFilter 
{
    private List<String> _extensions = null;
    private boolean _matchDirectories = false;
    
    public ExtensionFileFilter (List<String> extensions, boolean matchDirectories) 
    {
        this._extensions = extensions;
        this._matchDirectories = matchDirectories;
    }

    @Override
    public boolean accept (File file) 
    {
        // With matchDirectories false, directories fall through to the suffix test like files.
        if (file.isDirectory() && _matchDirectories)
        {
            return true;
        }
        
        // no extensions set means accept everything
        if (_extensions == null)
        {
            return true;
        }

        for (String ext : _extensions)
        {
            // Only the name is lowercased, so "Report.XML" matches the entry ".xml".
            if (file.getName().toLowerCase().endsWith(ext)) 
            {
                return true;
            }
        }
        
        return false;
    }
}
