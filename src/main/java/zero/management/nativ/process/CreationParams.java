package zero.management.nativ.process;

/**
 * This is a container for the set of parameters required by the Process Manager in order to 
 * launch a process.
 */

public class CreationParams
{
	private	String		executable;
	private String[]	commandLineArgs;
	private String[]	environment;
	private String		userId;
	private String		groupId;
	private String		workingDirectory;
	private int			umask;
	private	String[]	stdFileNames;
	/**
	 * The priority is 20 unless setProcessPriority is called.
	 */
	private int			priority = 20;
	private int			processGroup;
	private String		processName;		
	private boolean     inheritPOStreams = false;
	private boolean     detachProcess = false;
	private String clusterName;
	private boolean zOSShellMode = false;

	//
	// Indices into Standard file names.
	//
	public static final int STDIN = 0;
	public static final int STDOUT = 1;
	public static final int STDERR = 2;

	/**
	 * The name of the executable/scriptlet that will actually be invoked by the process manager.
	 */
	public	String		getExecutable()
	{			
		return this.executable;
	}

	/**
	 * This indicates whether this process will inherit the std i/o and std error streams of its
	 *  parent process. 
	 */
	public	boolean		getInheritParentStreams()
	{			
		return this.inheritPOStreams;
	}	

	/**
	 * The name of the executable/scriptlet that will actually be invoked by the process manager.
	 */	
	public void		setExecutable(String val)
	{
		this.executable = val;
	}
	
	/**
	 * The set of arguments that need to be passed to the executable (as String objects.)
	 */
	public	String[]	getCommandLineArgs()
	{
		// The stored array itself is returned, not a copy.
		return this.commandLineArgs;
	}
	
	/**
	 * The set of arguments that need to be passed to the executable (as String objects.)
	 * Null entries are removed; a null array is ignored.
	 */
	public	void	setCommandLineArgs(String[] val)
	{
		if (val != null)
		{
			// When val holds no nulls, the caller's own array is stored, so later changes to it
			// show through here. A null val keeps the previous value rather than clearing it.
			this.commandLineArgs = stripNullsFromArray(val);
		}
	}
	
	/**
	 * The environment entries for the spawned process.
	 */
	public	String[]	getEnvironment()
	{
		return this.environment;
	}

	/**
	 * The environment entries for the spawned process.
	 * Null entries are removed; a null array is ignored.
	 */	
	public	void	setEnvironment(String[] val)
	{
		if (val != null)
		{
			// As with command line args, a null val keeps the previous value, and an array without
			// nulls is stored by reference.
			this.environment = stripNullsFromArray(val);
		}
	}
	
	/**
	 * The systems user ID that will own the spawned process.
	 */	
	public	String		getUserId()
	{
		return this.userId;
	}
	
	/**
	 * The systems user ID that will own the spawned process.
	 */		
	public void			setUserId(String val)
	{
		// Empty strings become null, so null is the only "not set" value for the user ID.
		if (val != null && val.length() > 0)
		{
			this.userId = val;
		}
		else
		{
			// Replace any empty strings with an actual null reference
			this.userId = null;
		}		
	}
	
	/**
	 * The group ID that will own the spawned process.
	 */
	public	String		getGroupId()
	{
		return this.groupId;
	}
	
	/**
	 * The group ID that will own the spawned process.
	 */
	public	void		setGroupId(String val)
	{
		// Empty strings become null, as for the user ID.
		if (val != null && val.length() > 0)
		{
			this.groupId = val;
		}
		else
		{
			// Replace any empty strings with an actual null reference
			this.groupId = null;
		}		
	}

	/**
	 * The directory to be used as the current directory for the spawned process.
	 */
	public	String		getWorkingDirectory()
	{
		return this.workingDirectory;
	}
	
	/**
	 * The directory to be used as the current directory for the spawned process.
	 */
	public	void	setWorkingDirectory(String val)
	{
		this.workingDirectory = val;
	}
    
	/**
	 * The umask used by the spawned process.
	 */
	public int getUmask()
	{
		return this.umask;
	}
    
	/**
	 * Sets the umask for the spawned process.
	 */
	public void setUmask(int val)
	{
		this.umask = val;
	}

	/**
	 * An array consisting of the names of the files to be used for the standard input, output and
	 * error of the spawned process.
	 * Order of file names in the array is given by STDIN, STDOUT and STDERR
	 */	
	public String[]		getStdFileNames()
	{
		return this.stdFileNames;
	}
	
	/**
	 * This routine sets the name of a given standard file.
	 * Order of file names in the array is given by STDIN, STDOUT and STDERR
	 */		
	public void			setStdFileName(int index, String val)
	{
		// index must be STDIN, STDOUT or STDERR. Any other value throws
		// ArrayIndexOutOfBoundsException.
		if (this.stdFileNames == null)
		{
			// The array is created on the first call with one slot per stream. Slots not set stay
			// null, and getStdFileNames returns null until some name has been set.
			this.stdFileNames = new String[3];
		}
		
		if (val != null && val.length() > 0)
		{
			this.stdFileNames[index] = val;
		}
		else
		{
			 // Replace any empty strings with an actual null reference
			this.stdFileNames[index] = null;
		}
	}
	
	public int 	getProcessPriority()
	{
		return this.priority;
	}
	
	public void setProcessPriority(int val)
	{
		this.priority = val; 
	}
	
	public int 	getProcessGroupId()
	{
		return this.processGroup;
	}
	
	public void	setProcessGroupId(int val)
	{
		this.processGroup = val;
	}
	
	public String getProcessName()
	{
		return this.processName;
	}
	
	public void setProcessName(String val)
	{
		this.processName = val;
	}
	
	@Override
	public String 	toString()
	{
		StringBuilder buf = new StringBuilder();
		if (this.executable != null)
		{			
			buf.append("[executable:] ");
			buf.append(this.executable);
			buf.append(" ");
		}
		if (this.commandLineArgs != null)
		{
			buf.append("[command line args:] ");
			for (int i = 0; i < this.commandLineArgs.length; i++)
			{
				buf.append(this.commandLineArgs[i]);
				buf.append(" ");
			}			
		}		
        if (this.userId != null)
        {
            buf.append("[user ID:] ");
            buf.append(this.userId);
            buf.append(" ");
        }        
        if (this.groupId != null)
        {
            buf.append("[group ID:] ");
            buf.append(this.groupId);
            buf.append(" ");
        }        
        if (this.workingDirectory != null)
        {
            buf.append("[working directory:] ");
            buf.append(this.workingDirectory);
            buf.append(" ");
        }
        buf.append("[umask:] ");
        // The umask is printed in octal, so a value of 18 shows as 22.
        buf.append(Integer.toOctalString(this.umask));
        buf.append(" ");
        if (this.stdFileNames != null)
        {
            buf.append("[Standard out/err filenames:] ");
            for (int i = 0; i < this.stdFileNames.length; i++)
            {
                // Null slots, such as an unset STDIN, are printed as "null".
                buf.append(this.stdFileNames[i]);
                buf.append(" ");
            }           
        }
        buf.append("[priority:] ");
        buf.append(this.priority);  
        buf.append(" ");
        buf.append("[process group:] ");
        buf.append(this.processGroup);  
        buf.append(" ");
        if (this.processName != null)
        {
            buf.append("[process name:] ");
            buf.append(this.processName);
            buf.append(" ");
        }
        buf.append("[inheritParentStreams:] ");
        buf.append(this.inheritPOStreams);
        buf.append("[detachProcess:] ");
        buf.append(this.detachProcess);
        if (this.environment != null)
        {
        	buf.append("[environment:] ");
        	for (int i = 0; i < this.environment.length; i++)
        	{
        		buf.append(this.environment[i]);
        		buf.append(" ");
        	}
        } 
        return buf.toString();
	}
	
	/**
	 * Returns a copy of the array with its null entries removed, or the array itself
	 * if it contains no nulls.
	 */
	private String[] stripNullsFromArray(String[] array)
	{
		int arrayLen = array.length;
		boolean hasNulls = false;
		int countNulls = 0;
		
		// The first pass counts nulls to size the result exactly. Example: {"a", null, "b"} gives
		// a length of 3 - 1 = 2 and the result {"a", "b"}, keeping the original order.
		for (int i = 0; i < arrayLen; i++)
		{
			if (array[i] == null)
			{
				hasNulls = true;
				countNulls++;
			}
		}
		String[] returnArray;
		if (hasNulls)
		{
			returnArray = new String[arrayLen - countNulls];
			int loc = 0;
			for (int i = 0; i < arrayLen; i++)
			{
				if (array[i] != null)
				{
					returnArray[loc] = array[i];
					loc++;
				}
				
			}
		}
		else
		{
		    // No copy is made when there are no nulls, so the caller and this object share the
		    // array.
		    returnArray = array;
		}
		return returnArray;
	}
	
	public void   setInheritParentStreams(boolean b)
	{
		inheritPOStreams = b;
	}


	public void setDetachProcess(boolean b)
	{
		detachProcess = b;
	}


	public boolean getDetachProcess()
	{
		return this.detachProcess;
	}

    //cluster name
    public String getClusterName() {
        return clusterName;
    }
    
   /**
    * sets the cluster name of the process
    * @param cname
    */
    public void setClusterName(String cname) {
        this.clusterName = cname;
    }

	/**
	 * Sets the zOSShellMode value.
	 */
	public void setZOSShellMode(boolean b)
	{
		zOSShellMode = b;
	}

	/**
	 * Gets the zOSShellMode value.
	 */
	public boolean getZOSShellMode()
	{
		return this.zOSShellMode;
	}
}
