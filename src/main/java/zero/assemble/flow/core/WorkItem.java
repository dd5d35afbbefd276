/*
 * Bundles an activity, kept only by name, with the trigger that applies to it and its activity
 * context as one unit of pending work.
 */
package zero.assemble.flow.core;

/**
 * A WorkItem object represents an activity in the process instance content.
 */
public class WorkItem {
    
    /**
     * Only the name is taken from the activity, so passing a null activity to the constructor
     * throws NullPointerException.
     */
    private String activityName;
    private Trigger trigger;
    private ActivityContext activityContext;
    
    public WorkItem(Activity activity, Trigger trigger, ActivityContext activityContext) {
        this.activityName = activity.getName();
        this.trigger = trigger;
        this.activityContext = activityContext;
    }
    
    public String getActivityName() {
        return this.activityName;
    }
    
    public Trigger getTrigger() {
        return this.trigger;
    }
    
    public ActivityContext getActivityContext() {
        return this.activityContext;
    }
    
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Work item: " + activityName;
	}

	
	
}
