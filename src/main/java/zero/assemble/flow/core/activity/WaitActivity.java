package zero.assemble.flow.core.activity;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.trigger.TimeoutTrigger;

/**
 * Waits for a timeout: the activity suspends, and completes when it is resumed after the given
 * number of seconds.
 */
public class WaitActivity extends Activity {

    private static final long serialVersionUID = 1L;

    private final int timeout;

    public WaitActivity(String name, int timeout) {
        super(name);
        this.timeout = timeout;
    }

    public boolean execute(ActivityContext context) throws Exception {
        context.registerTrigger(new TimeoutTrigger(this, timeout));
        return false;
    }

    public String getType() {
        return "wait";
    }
}
