/*
 * Ties one activity, held only by its name, to its flow instance and drives it through the
 * FlowContext. execute and resume first record the transition in the context, then call the
 * activity, and pass its boolean to finish. FlowContextImpl.getActivityContext builds these
 * objects on demand, so each call looks the activity up again in the flow.
 */
package zero.assemble.flow.manager.impl;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;

/**
 * Runs one activity of a flow instance and records its state: completed when execute or resume
 * returns true, suspended otherwise.
 */
public class ActivityContextImpl implements ActivityContext {

    private final FlowContext flowContext;

    private final String activityName;

    public ActivityContextImpl(FlowContext flowContext, String activityName) {
        this.flowContext = flowContext;
        this.activityName = activityName;
    }

    private Activity getActivity() {
        return flowContext.getFlow().getActivity(activityName);
    }

    public FlowContext getFlowContext() {
        return flowContext;
    }

    public void registerTrigger(Trigger trigger) {
        flowContext.registerTrigger(getActivity(), trigger);
    }

    private boolean finish(Activity activity, boolean done) {
        if (done) {
            flowContext.completeActivity(activity);
        } else {
            flowContext.suspendActivity(activity);
        }
        return done;
    }

    public boolean execute() throws Exception {
        Activity activity = getActivity();
        // Only an activity whose recorded state is INITIALIZED gets its initialize call; a name
        // with no recorded state reads as UNINITIALIZED and is skipped.
        if (flowContext.getState(activity) == ActivityState.INITIALIZED) {
            activity.initialize(this);
        }
        // The executing state, and with it the context's current activity, are set before
        // activity.execute runs; if execute throws, finish is not reached and nothing further is
        // recorded here.
        flowContext.executeActivity(activity);
        return finish(activity, activity.execute(this));
    }

    public boolean resume(Trigger trigger) throws Exception {
        Activity activity = getActivity();
        flowContext.resumeActivity(activity);
        return finish(activity, activity.resume(this, trigger));
    }
}
