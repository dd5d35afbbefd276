/*
 * Composite activity that keeps its children in an ordered list and provides lookup,
 * initialization and validation over that list. Subclasses supply nextChildren, which decides the
 * execution order, and getType.
 */
package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.FlowContext;

public abstract class BaseCompositeActivity extends CompositeActivity {

	private static final long serialVersionUID = -3192567734131941546L;

	public BaseCompositeActivity(String name) {
		super(name);
	}

	protected List<Activity> children = new ArrayList<Activity>();

	@Override
	public void add(Activity... activities) {
		// Activities are appended in call order with no duplicate check; the assert catches a null
		// activity only when assertions are enabled.
		for (Activity activity: activities) {
			assert activity != null;
			children.add(activity);
		}
	}

	@Override
	public boolean hasChild(Activity activity) {
		return children.contains(activity);
	}

	@Override
	public Activity getChild(String name) {
		// Linear search in which the first child with a matching name wins; null is returned when
		// no child matches.
		for (Activity activity: children) {
			if (activity.getName().equals(name)) return activity;
		}
		return null;
	}

	@Override
	public void initilazeChildren(ActivityContext context) {
		FlowContext flowContext = context.getFlowContext();
        // Each child is initialized through the flow context, which is what lets loop wrappers
        // reset the children before another pass.
        for (Activity child : getChildren()) {
            flowContext.initilazeActivity(child);
        }
	}

	@Override
	public List<Activity> getChildren() {
		return children;
	}

	@Override
	public void validate() {
		super.validate();
		for (Activity activity: children) {
			activity.validate();
		}
	}
}
