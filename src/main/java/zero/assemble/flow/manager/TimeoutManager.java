package zero.assemble.flow.manager;

import java.util.Calendar;
import java.util.Map;

/**
 * Interface of managing timeout events.<br>
 * <br>
 * 
 * 
 */
public interface TimeoutManager {
    /**
     * TimeoutManager instance.
     */
    public static final TimeoutManager instance = FlowFactory.instance.createTimeoutManager();

    /**
     * Registers a timeout event.
     * 
     * @param delay
     *            the delay seconds to schedule the event.
     * @param params
     *            the parameters for firing next trigger when the timeout event fired. They are mostly used for
     *            identifying the target trigger, such as parentName, activityName and timerName.
     */
    public abstract void registerTimeoutEvent(int delay, Map<String, Object> params);

    /**
     * Registers a timeout event.
     * 
     * @param time
     *            the timeout event execution time.
     * @param params
     *            the parameters for firing next trigger when the timeout event fired. They are mostly used for
     *            identifying the target trigger, such as parentName, activityName and timerName.
     */
    public abstract void registerTimeoutEvent(Calendar time, Map<String, Object> params);

    /**
     * Fires active timeout events.<br>
     * Usually this method is called by a background daemon thread.
     */
    public abstract void fireTimeoutEvents();

    /**
     * Cancels the timeout event.
     * 
     * @param calendar
     *            the timeout event execution time.
     * @param params
     *            the parameters for firing next trigger when the timeout event fired. They are mostly used for
     *            identifying the target trigger, such as parentName, activityName and timerName.
     */
    public abstract void cancelTimeoutEvent(Calendar calendar, Map<String, Object> params);
}
