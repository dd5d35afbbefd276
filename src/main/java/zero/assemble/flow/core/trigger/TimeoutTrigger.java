/*
 * Keeps a flow activity waiting until a fixed moment: the constructor fixes the due time, match
 * compares it with the clock, and register and cancel hand that same time, with the flow's URI, ID
 * and the activity name, to TimeoutManager, so a cancel names exactly what was registered.
 */
package zero.assemble.flow.core.trigger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.manager.TimeoutManager;

/**
 * Matches once its time has come. Registering it registers a timeout event, whose firing resumes
 * the flow instance; cancelling it cancels the event.
 */
public class TimeoutTrigger extends Trigger {

    private static final long serialVersionUID = 1L;

    private final String activityName;

    private final Calendar time;

    public TimeoutTrigger(Activity activity, int delay) {
        this.activityName = activity.getName();
        this.time = Calendar.getInstance();
        // The due time is counted from construction: a delay of 30 gives now plus 30 seconds, and
        // a delay of 0 or less is already due.
        this.time.add(Calendar.SECOND, delay);
    }

    public boolean match(FlowContext ctx) {
        // True once the due time is now or past, that is, when it is not after the current time.
        return !time.after(Calendar.getInstance());
    }

    private Map<String, Object> getParams(FlowContext ctx) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("flowURI", ctx.getFlowUri());
        params.put("flowID", ctx.getFlowID());
        params.put("activityName", activityName);
        return params;
    }

    public void register(FlowContext ctx) {
        TimeoutManager.instance.registerTimeoutEvent(time, getParams(ctx));
    }

    public void cancel(FlowContext ctx) {
        TimeoutManager.instance.cancelTimeoutEvent(time, getParams(ctx));
    }
}
