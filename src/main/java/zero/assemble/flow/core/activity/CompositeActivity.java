/*
 * Base class for activities that run their children through the flow's working queue instead of
 * doing work themselves. Both execute and resume call delegateExecution. It asks the subclass's
 * nextChildren which children follow the given one, with null meaning start. It then queues those
 * children and registers a CompleteTrigger for each, so that this activity is resumed when a child
 * finishes. The composite completes only when nextChildren returns null.
 */
package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.trigger.CompleteTrigger;

public abstract class CompositeActivity extends Activity {

	private static final long serialVersionUID = 1447620541993775173L;
	
	/**
	 * Shared empty list that nextChildren can return to mean "keep waiting": it is not null, so
	 * the composite stays incomplete, yet it queues nothing.
	 */
	protected static final List<Activity> EMPTY_ARRAY = new ArrayList<Activity>();

	public CompositeActivity(String name) {
		super(name);
	}

	public abstract void add(Activity... activity);
	
	public abstract List<Activity> getChildren();
	
	public abstract void initilazeChildren(ActivityContext context);

	public abstract boolean hasChild(Activity activity);
	
	public abstract Activity getChild( String name);

	protected abstract List<Activity> nextChildren(ActivityContext context, Activity child);

    /**
     * Any non-null list, even an empty one, returns false and leaves the activity waiting. For
     * example, a sequence whose first child just finished gets [second], which is queued and
     * watched.
     */
    private boolean delegateExecution( ActivityContext context, Activity currentActivty) {
    	FlowContext flowCtx = context.getFlowContext();
        List<Activity> children = nextChildren(context, currentActivty);
        boolean result = true;
        if (children != null) {
			for (Activity child : children) {
				flowCtx.addToWorkingQueue(child);
				flowCtx.registerTrigger(this, new CompleteTrigger(this, child));
			}
			result = false;
		}
        return result;
    }

    /**
     * Initializing a composite means initializing its children.
     */
    public void initialize( ActivityContext context) {
        initilazeChildren(context);
    }

    public final boolean execute(ActivityContext context) throws Exception {
        return delegateExecution(context, null);
    }

    public final boolean resume(ActivityContext context, Trigger trigger) throws Exception {
        // The trigger must be a CompleteTrigger that names a child; any other Trigger type throws
        // ClassCastException.
        Activity activty = getChild(((CompleteTrigger)trigger).getActivityName());
        assert hasChild(activty);
        return delegateExecution(context, activty);
    }
}
