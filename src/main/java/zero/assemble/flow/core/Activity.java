package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * Base of every flow step. Subclasses supply a type and an execute that returns true when the step
 * is done. A step that returns false waits for a registered trigger and is then resumed.
 */
public abstract class Activity implements Serializable {

	private static final long serialVersionUID = 1685504272965776783L;

	private String name;
	
	/**
	 * Creates an Activity with the given name.
	 * @param name the name assigned to the activity
	 */
	public Activity(String name){
		this.name = name;
	}
	
	/**
	 * Returns the name of the activity.
	 * @return name of the activity
	 */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the type of the activity.
     * @return the type of the activity
     */
    public abstract String getType();
    
    /**
     * Initializes the activity. This method will be invoked, just before going to execute it.
     * @param context the execution context.
     */
    public void initialize( ActivityContext context ){
    }

    /**
     * Executes the activity related job. <code>execute()</code> is reentrant, it will be invoked multiple
     * times until it returns <code>true</code>, after it returns <code>true</code>, the activity instance
     * will not be invoked anymore.
     * 
     * @param context the execution context
     * @return <code>true</code> if the activity completes. 
     * @throws Exception if error occurs  
     */
    public abstract boolean execute( ActivityContext context) throws Exception;
    
    /**
     * Resumes the activity execution.
     * 
     * @param context the execution context.
     * @param trigger the resume trigger.
     * @return <code>true</code> if the activity completes.
     * @throws Exception if error occurs  
     */
    public boolean resume( ActivityContext context, Trigger trigger) throws Exception {
        // By default, resume reports completion at once, so steps that never register a trigger
        // need not override it.
        return true;
    }
    
	/**
	 * By default, validation accepts anything. Composites override it to validate their children.
	 */
	public void validate(){
	}
	
	public String toString(){
		return "Activity: " + name;
	}
}
