package zero.management.nativ.process;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessOpException;

/**
 * 
 * ProcessObjectFactory is the interface which all process implementations should implement
 * 
 *
 */
public interface ProcessObjectFactory {

	/**
	 * Creates the process, and returns an instance of the process
	 * 
	 * @param processInfo
	 * @return
	 * @throws ProcessOpException
	 */
	public Process create(CreationParams processInfo) throws ProcessOpException;
	
	/**
	 * Binds to the current process
	 * @return
	 * @throws ProcessOpException
	 */
	public Process createSelf() throws ProcessOpException;
	
	/**
	 * Binds to the process identified by the opaque ID, and returns an instance of the process
	 * 
	 * @param id
	 * @return
	 * @throws ProcessOpException
	 */
	public Process bindTo(String id) throws ProcessOpException;

	/**
	 * Terminates the process specified, the parameters can specify various different semantics of termination
	 * of the process
	 * 
	 * @param processInfo
	 */
	public void terminate(StopParams processInfo) throws ProcessOpException;

	/**
	 * Obtains the user id that the process executes under
	 * 
	 * @return
	 * @throws ProcessOpException
	 */
	public String getCurrentProcessUser() throws NotSupportedException, ProcessOpException;

	/**
	 * Obtains the group id that the process executes under
	 * 
	 * @return
	 * @throws ProcessOpException
	 */
	public String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException;
	
	/**
	 * Sets the user id of the current process
	 * 
	 *  @param userName. User name under which the process is to be run
	 *  @throws ProcessOpException
	 */
	public void setCurrentProcessUser(String userName) throws NotSupportedException, AccessDeniedException,
		InvalidUsernameException, ProcessOpException, NullPointerException;
	
	/**
	 * Sets the group id of the current process
	 * 
	 *  @param groupName. Group name under which the process is to be run
	 *  @throws ProcessOpException
	 */
	public void setCurrentProcessGroup(String groupName) throws NotSupportedException, AccessDeniedException,
		InvalidGroupException, ProcessOpException, NullPointerException;
	
	/**
	 * Specifies whether this implementation does threading internally
	 * 
	 * @return [true] if this process object implementation uses POSIX threading, and [false] otherwise
	 */
	public boolean isPOSIXThreading();
}
