/*
 * Composite that runs its children one at a time in list order.
 */
package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;

public class SequenceActivity extends BaseCompositeActivity {

	private static final long serialVersionUID = 1525347685919724460L;

	public SequenceActivity(String name) {
		super(name);
	}

	@Override
	protected List<Activity> nextChildren(ActivityContext context, Activity activity) {
		List<Activity> result = null;
		// With children A, B and C, a null activity yields [A]; after A finishes, flag turns true
		// at A and B is returned; after C, the result is null, which completes the sequence.
		boolean flag = activity == null;
		for ( Activity child: children ) {
			if ( flag ) {
				result = new ArrayList<Activity>();
				result.add( child );
				break;
			}
			if ( child == activity ) {
				flag = true;
			}
		}
		return result;
	}

	public String getType() {
		return "sequence";
	}
}
