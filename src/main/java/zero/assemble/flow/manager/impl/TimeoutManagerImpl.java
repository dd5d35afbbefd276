package zero.assemble.flow.manager.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.manager.TimeoutManager;
import zero.core.logging.LogHelper;

/**
 * Keeps the timeout events in memory. Firing an event that is due resumes the flow instance its
 * parameters name (flowURI, flowID). The timer task of the module config calls onTimer.
 */
public class TimeoutManagerImpl implements TimeoutManager {

    private static final String CLASS_NAME = TimeoutManagerImpl.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, TimeoutManagerImpl.class.getPackage().getName()
            + ".messages");

    /** A registered event: its time and parameters. */
    private static class Event {
        final Calendar time;

        final Map<String, Object> params;

        Event(Calendar time, Map<String, Object> params) {
            this.time = time;
            this.params = params;
        }
    }

    private final List<Event> events = new ArrayList<Event>();

    public void registerTimeoutEvent(int delay, Map<String, Object> params) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, delay);
        registerTimeoutEvent(time, params);
    }

    public synchronized void registerTimeoutEvent(Calendar time, Map<String, Object> params) {
        events.add(new Event(time, params));
    }

    public void fireTimeoutEvents() {
        List<Event> due = new ArrayList<Event>();
        synchronized (this) {
            for (Iterator<Event> it = events.iterator(); it.hasNext();) {
                Event event = it.next();
                if (!event.time.after(Calendar.getInstance())) {
                    due.add(event);
                    it.remove();
                }
            }
        }
        for (Event event : due) {
            String flowURI = (String) event.params.get("flowURI");
            String flowID = (String) event.params.get("flowID");
            try {
                FlowManager.instance.resumeFlowInstance(flowURI, flowID);
            } catch (Exception ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fireTimeoutEvents", "TIMEOUT_RESUME_FAILED",
                        new Object[]{flowURI, flowID}, ex);
            }
        }
    }

    public synchronized void cancelTimeoutEvent(Calendar calendar, Map<String, Object> params) {
        for (Iterator<Event> it = events.iterator(); it.hasNext();) {
            Event event = it.next();
            if (event.time.equals(calendar) && event.params.equals(params)) {
                it.remove();
            }
        }
    }

    /**
     * The timer task: fires the timeout events that are due.
     */
    public void onTimer() {
        TimeoutManager.instance.fireTimeoutEvents();
    }
}
