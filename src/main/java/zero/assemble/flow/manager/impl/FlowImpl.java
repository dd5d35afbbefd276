/*
 * Holds a parsed flow definition and indexes all of its activities by name when built, walking
 * composite activities recursively from the root. The lifecycle hooks do nothing, and handleError
 * turns any activity failure into a FlowException.
 */
package zero.assemble.flow.manager.impl;

import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.core.activity.CompositeActivity;

/**
 * A parsed flow: its name, persist policy, root activity and every activity by name. An activity
 * error aborts the flow.
 */
public class FlowImpl implements Flow {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final PersistPolicy persistPolicy;

    private final Activity root;

    /**
     * Filled once by the constructor; names must be unique across the whole activity tree.
     */
    private final Map<String, Activity> activities = new HashMap<String, Activity>();

    public FlowImpl(String name, PersistPolicy persistPolicy, Activity root) {
        this.name = name;
        this.persistPolicy = persistPolicy;
        this.root = root;
        addActivity(root);
    }

    private void addActivity(Activity activity) {
        // Example: a sequence "main" holding two children both named "a" fails when the second is
        // added.
        if (activities.put(activity.getName(), activity) != null) {
            throw new FlowException("Duplicate activity name \"" + activity.getName() + "\" in flow " + name);
        }
        if (activity instanceof CompositeActivity) {
            for (Activity child : ((CompositeActivity) activity).getChildren()) {
                addActivity(child);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T getRoot() {
        return (T) root;
    }

    public PersistPolicy getPersistPolicy() {
        return persistPolicy;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T getActivity(String name) {
        // Returns null for an unknown name; the cast to T is unchecked.
        return (T) activities.get(name);
    }

    public void validate() {
        root.validate();
    }

    public void initialize(FlowContext context) {
    }

    public void passivate(FlowContext context) {
    }

    public void activate(FlowContext context) {
    }

    public void complete(FlowContext context) {
    }

    public void handleError(FlowContext context, Activity activity, Throwable ex) throws FlowException {
        if (ex instanceof FlowException) {
            throw (FlowException) ex;
        }
        // Any other throwable is wrapped with the activity and flow names and its message, and
        // kept as the cause.
        throw new FlowException("Activity \"" + activity.getName() + "\" of flow " + name + " failed: " + ex.getMessage(), ex);
    }
}
