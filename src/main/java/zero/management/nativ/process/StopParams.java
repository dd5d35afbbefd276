package zero.management.nativ.process;

/**
 * StopParams captures information to stop a process
 *
 */
public class StopParams {

	private String procID = null;
	/**
	 * This defaults to 0, which is STOP, when never set. setStopMode accepts any int without
	 * checking it against the constants.
	 */
	private int stopMode;
    private String zOSCommand = null;

	// The various mode in which a process can be stopped.
	public static final int STOP = 0;
	public static final int FORCE = 1;
	public static final int CANCEL = 2;
	
	/**
	 * Returns the process id.
	 * 
	 */
	public String getProcessID() {
		return(procID);
	}
	
	/**
	 * Sets the process id.
	 * 
	 */
	public void setProcessID (String id) {
		procID = id;
	}

	/**
	 * Gets the Stop mode
	 * The stop mode can be one of the following
	 * 1. Normal Stop
	 * 2. Force stop.
	 * 3. Cancel
	 * 
	 */
	public int getStopMode() {
		return (stopMode);
	}
	
	/**
	 * Sets the stop Mode
	 * 
	 *  @param mode can be the following
	 *  1. STOP, 2. FORCE, 3. CANCEL
	 * 
	 */
	public void setStopMode(int mode) {
		this.stopMode = mode;
	}

	   /**
     * The modify command to be sent to z/OS Region
     */
    public void setZOSCommand(String cmd) {
    	zOSCommand = cmd;
    }

    /**
     * The modify command to be sent
     */
    public String getZOSCommand() {
    	return(zOSCommand);
    }
    
	/**
	 * Returns the string representation of this StopParams object.
	 * 
 	 * @return String representation of this StopParams.
	 */
	@Override
	public String toString() {
		// For ID "42", mode FORCE and no command, the result is "[Process ID:] 42 [Stop Mode
		// information:] 1 ". The mode prints as its number, not its name.
		StringBuilder buf = new StringBuilder();
		
		if (procID != null) {
			buf.append("[Process ID:] ");
			buf.append(procID);
			buf.append(" ");
		}
		
		buf.append("[Stop Mode information:] ");
		buf.append(stopMode);
		buf.append(" ");
			
		if (zOSCommand != null) {
			buf.append("[zOS command: :] ");
			buf.append(zOSCommand);
		}
		
		return(buf.toString());
	}
	
}
