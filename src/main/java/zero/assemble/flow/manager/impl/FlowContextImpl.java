/*
 * Holds the whole runtime state of one flow instance, which the context manager serializes as a
 * single object. Activity contexts call the per-activity transition methods, which ask the current
 * ActivityState for its successor, store it, and keep the working queue and current activity in
 * step. findWorkItem then picks what runs next from the triggers and the queue. initialize,
 * activate, passivate and complete each move the FlowState, call the Flow hook of the same name
 * and persist last through update.
 */
package zero.assemble.flow.manager.impl;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.core.WorkItem;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowTemplate;

/**
 * The state of one flow instance: the flow state, each activity's state, the working queue of
 * activities not yet finished, the registered triggers, the variables and the flow log. Each
 * lifecycle transition is saved through FlowContextManager.updateInstance.
 */
public class FlowContextImpl implements FlowContext, Serializable {

    private static final long serialVersionUID = 1L;

    /** A trigger registered by an activity. */
    private static class Registration implements Serializable {
        private static final long serialVersionUID = 1L;

        final String activityName;

        final Trigger trigger;

        Registration(String activityName, Trigger trigger) {
            this.activityName = activityName;
            this.trigger = trigger;
        }
    }

    private final String flowID;

    private final String flowUri;

    private final File flowFile;

    private final Flow flow;

    /**
     * Volatile, so getFlowState sees the latest value from any thread;
     * FlowContextManagerImpl.transitFlowState also writes it through setFlowState.
     */
    private volatile FlowState state = FlowState.CREATED;

    /**
     * Only names that went through a transition have an entry; getState maps a missing name to
     * UNINITIALIZED.
     */
    private final Map<String, ActivityState> activityStates = new HashMap<String, ActivityState>();

    /**
     * Activity names in insertion order without duplicates; a name leaves the queue when its
     * activity completes, is disabled or fails.
     */
    private final List<String> workingQueue = new ArrayList<String>();

    /**
     * Kept in registration order, so findWorkItem resumes the earliest registration whose trigger
     * matches.
     */
    private final List<Registration> triggers = new ArrayList<Registration>();

    private final VariableResolverImpl variables = new VariableResolverImpl();

    /**
     * Variable name to a lazily created map of metadata name to value.
     */
    private final Map<String, Map<String, Object>> metadata = new HashMap<String, Map<String, Object>>();

    /**
     * A link with no stored state reads as null.
     */
    private final Map<String, Boolean> links = new HashMap<String, Boolean>();

    /**
     * Guarded by its own lock in log and getFlowLogs.
     */
    private final List<Map<String, Object>> flowLogs = new ArrayList<Map<String, Object>>();

    /**
     * Name of the activity last executed or resumed; no method here clears it.
     */
    private String currentActivity;

    public FlowContextImpl(String flowID, String flowUri, FlowTemplate template) {
        this.flowID = flowID;
        this.flowUri = flowUri;
        this.flowFile = template.getFile();
        this.flow = template.getFlow();
        // FLOW_LOCATION is derived after flowID and flowUri are assigned: flowUri "/apps/orders"
        // and flowID "17" give "/apps/orders/17".
        variables.setVariable("FLOW_ID", flowID);
        variables.setVariable("FLOW_URI", flowUri);
        variables.setVariable("FLOW_LOCATION", getFlowLocation());
    }

    /** Sets the flow state as FlowContextManager.transitFlowState decided it. */
    void setFlowState(FlowState state) {
        this.state = state;
    }

    private void log(String activity, Object state, Throwable error) {
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("time", new Date());
        entry.put("activity", activity);
        // The state is stored as text, so a null state becomes "null"; the error key is present
        // only for a failure.
        entry.put("state", String.valueOf(state));
        if (error != null) {
            entry.put("error", error.getMessage());
        }
        synchronized (flowLogs) {
            flowLogs.add(entry);
        }
    }

    private void update() {
        // A flow-level entry has a null activity; persisting may still be skipped by the flow's
        // persist policy.
        log(null, state, null);
        FlowContextManager.instance.updateInstance(this);
    }

    public FlowState getFlowState() {
        return state;
    }

    public void registerTrigger(Activity activity, Trigger trigger) {
        // Only the activity name is stored, so findWorkItem resolves the activity again from the
        // flow; the trigger is told about this context after it is recorded.
        triggers.add(new Registration(activity.getName(), trigger));
        trigger.register(this);
    }

    public ActivityContext getActivityContext(String name) {
        return new ActivityContextImpl(this, name);
    }

    public ActivityState getState(String name) {
        ActivityState result = activityStates.get(name);
        return result == null ? ActivityState.UNINITIALIZED : result;
    }

    public ActivityState getState(Activity activity) {
        return getState(activity.getName());
    }

    public VariableResolver getVariableResolver() {
        return variables;
    }

    public Flow getFlow() {
        return flow;
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariableMetadata(String variable, String name) {
        Map<String, Object> values = metadata.get(variable);
        // The cast is unchecked: a caller asking for the wrong type gets a ClassCastException
        // where it uses the result, not here.
        return values == null ? null : (T) values.get(name);
    }

    public void setVariableMetadata(String variable, String name, Object value) {
        Map<String, Object> values = metadata.get(variable);
        if (values == null) {
            values = new HashMap<String, Object>();
            metadata.put(variable, values);
        }
        values.put(name, value);
    }

    public File getFlowFile() {
        return flowFile;
    }

    public String getFlowID() {
        return flowID;
    }

    public String getFlowUri() {
        return flowUri;
    }

    public String getFlowLocation() {
        return flowUri + "/" + flowID;
    }

    public void initilazeActivity(Activity activity) {
        // Each transition asks the current state for its successor and stores it; the successor
        // rules belong to ActivityState.
        activityStates.put(activity.getName(), getState(activity).initilaize());
    }

    public void executeActivity(Activity activity) {
        activityStates.put(activity.getName(), getState(activity).execute());
        // executeActivity and resumeActivity are the only places that set the current activity.
        currentActivity = activity.getName();
    }

    public void suspendActivity(Activity activity) {
        activityStates.put(activity.getName(), getState(activity).suspend());
    }

    public void resumeActivity(Activity activity) {
        activityStates.put(activity.getName(), getState(activity).resume());
        currentActivity = activity.getName();
    }

    public void completeActivity(Activity activity) {
        activityStates.put(activity.getName(), getState(activity).complete());
        // Removal is by name and does nothing if the name is not queued.
        workingQueue.remove(activity.getName());
        log(activity.getName(), ActivityState.COMPLETED, null);
    }

    public void disableActivity(Activity activity) {
        activityStates.put(activity.getName(), getState(activity).disable());
        workingQueue.remove(activity.getName());
    }

    /**
     * Marks the activity failed and lets the flow handle the error; the flow aborts by throwing
     * FlowException.
     */
    public void checkActivityError(Activity activity, Throwable t) {
        // FAILED is stored directly rather than as a successor of the current state, and the queue
        // and log are updated before handleError, so the failure stays recorded when handleError
        // throws.
        activityStates.put(activity.getName(), ActivityState.FAILED);
        workingQueue.remove(activity.getName());
        log(activity.getName(), ActivityState.FAILED, t);
        flow.handleError(this, activity, t);
    }

    public void initialize() {
        // The root is initialized and queued before flow.initialize runs, and update comes last so
        // the saved copy holds all of it.
        state = state.initialize();
        Activity root = flow.getRoot();
        initilazeActivity(root);
        addToWorkingQueue(root);
        flow.initialize(this);
        update();
    }

    /**
     * FlowManager.resumeFlowInstance has already moved the stored state to EXECUTING; a context
     * still SUSPENDED is activated here.
     */
    public void activate() {
        if (state != FlowState.EXECUTING) {
            state = state.activate();
        }
        flow.activate(this);
        update();
    }

    public void passivate() {
        state = state.passivate();
        flow.passivate(this);
        update();
    }

    public void complete() {
        state = state.complete();
        flow.complete(this);
        update();
    }

    public void fail() {
        // Unlike initialize, activate, passivate and complete, no Flow hook is called on failure.
        state = state.fail();
        update();
    }

    /** Cancels the instance and the triggers its activities wait on. */
    public void cancel() {
        state = state.cancel();
        for (Registration registration : triggers) {
            registration.trigger.cancel(this);
        }
        // Clearing after cancelling means no cancelled trigger can later produce a work item.
        triggers.clear();
        update();
    }

    public void addToWorkingQueue(Activity activity) {
        // Adding a name that is already queued leaves the queue and its order unchanged.
        if (!workingQueue.contains(activity.getName())) {
            workingQueue.add(activity.getName());
        }
    }

    /**
     * The next work: first an activity whose registered trigger matches, to be resumed, then a
     * queued activity not yet started, to be executed; null when neither exists.
     */
    public WorkItem findWorkItem() {
        for (Iterator<Registration> it = triggers.iterator(); it.hasNext();) {
            Registration registration = it.next();
            if (registration.trigger.match(this)) {
                // The registration is removed before it is returned, so each one yields at most
                // one resume.
                it.remove();
                return new WorkItem(flow.getActivity(registration.activityName), registration.trigger,
                        getActivityContext(registration.activityName));
            }
        }
        // Example: queue [a, b] with a SUSPENDED, b INITIALIZED and no matching trigger gives b; a
        // is picked only once its trigger matches.
        for (String name : workingQueue) {
            if (getState(name) == ActivityState.INITIALIZED) {
                return new WorkItem(flow.getActivity(name), null, getActivityContext(name));
            }
        }
        return null;
    }

    public boolean isWorkingQueueEmpty() {
        return workingQueue.isEmpty();
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : flow.getActivity(currentActivity);
    }

    public boolean hasSuspendedActivities() {
        // Only queued names are checked; a suspended activity that has left the queue does not
        // count.
        for (String name : workingQueue) {
            if (getState(name) == ActivityState.SUSPENDED) {
                return true;
            }
        }
        return false;
    }

    public <T> T getVariable(String varName) {
        return variables.getVariable(varName);
    }

    public void setVariable(String varName, Object value) {
        variables.setVariable(varName, value);
    }

    public Boolean getLinkState(String linkName) {
        return links.get(linkName);
    }

    public void setLinkState(String linkName, Boolean value) {
        links.put(linkName, value);
    }

    public List<Map<String, Object>> getFlowLogs() {
        synchronized (flowLogs) {
            // Returns a copy made under the lock so callers can iterate while entries are
            // appended; the entry maps themselves are shared.
            return new ArrayList<Map<String, Object>>(flowLogs);
        }
    }
}
