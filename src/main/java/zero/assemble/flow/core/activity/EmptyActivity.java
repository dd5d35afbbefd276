/*
 * Activity that does no work and completes on its first execute call, reporting the type "empty".
 */
package zero.assemble.flow.core.activity;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;

public class EmptyActivity extends Activity {

	private static final long serialVersionUID = 7210433177934194439L;

	public EmptyActivity(String name) {
		super(name);
	}
	
	public boolean execute(ActivityContext context) throws Exception {
		return true;
	}

	public String getType() {
		return "empty";
	}
}
