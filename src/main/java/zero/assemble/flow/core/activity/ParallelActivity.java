/*
 * Composite that queues all of its children at once and completes only after the state of every
 * child reports executed.
 */
package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;

public class ParallelActivity extends BaseCompositeActivity {

	private static final long serialVersionUID = -1106564197258943318L;

	public ParallelActivity(String name) {
		super(name);
	}


    @Override
	protected List<Activity> nextChildren(ActivityContext context, Activity child) {
		List<Activity> result = null;
		// With no children this branch is skipped and the loop below finds nothing unexecuted, so
		// the result stays null and the activity completes immediately.
		if ( child == null && children.size() > 0) {
			result = new ArrayList<Activity>();
			result.addAll( children );
		}
		else {
			// This runs each time a child completes; if any child is still unexecuted, the shared
			// empty list keeps the activity waiting without queuing anything.
			for ( Activity activity: children ) {
			    ActivityState state = context.getFlowContext().getState(activity);
				if ( !state.isExecuted()) {
					return EMPTY_ARRAY;
				}
			}
		}
		return result;
	}

	public String getType() {
		return "parallel";
	}
}
