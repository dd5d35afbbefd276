package zero.assemble.flow.core.trigger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.activity.CompositeActivity;

/**
 * The complete trigger is just an useless trigger to notify the composite activity when the subTask which monitored by
 * this trigger is completed.<br>
 * <br>
 * 
 * 
 */
public class CompleteTrigger extends Trigger {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 454017060175439671L;

    /**
     * The parent composite activity name.
     */
    private String parentName;

    /**
     * The name of the activity for monitoring.
     */
    private String activityName;

    /**
     * Constructor.
     * 
     * @param parent
     *            the parent CompositeActivity instance.
     * @param activity
     *            the activity to be monitored.
     */
    public CompleteTrigger(CompositeActivity parent, Activity activity) {
        // Only the names are kept, not the objects. Both arguments must be non-null because their
        // names are read here.
        this.parentName = parent.getName();
        this.activityName = activity.getName();
    }

    /**
     * Checks whether the activity which monitored by the trigger is executed.
     * 
     * @return if the activity is executed, returns true; otherwise return false.
     */
    @Override
    public boolean match(FlowContext ctx) {
        // The state is looked up by name in whichever context is passed, so the same trigger
        // answers for the context it is asked about. It matches once that activity reports
        // executed.
        String activityName = this.activityName;
        ActivityState state = ctx.getState(activityName);
        return state.isExecuted();
    }

    public String getActivityName() {
        return this.activityName;
    }

    /**
     * Only the new activity's name is kept; the parent name set by the constructor is unchanged.
     */
    public void setActivityName(Activity activity) {
        this.activityName = activity.getName();
    }

    /**
     * Gets the parent composite activity name.
     * 
     * @return The parent name.
     */
    public String getParent() {
        return this.parentName;
    }

    /**
     * Complete trigger is not an external trigger.
     * 
     * @return false.
     */
    @Override
    public boolean isExternal() {
        return false;
    }
}
