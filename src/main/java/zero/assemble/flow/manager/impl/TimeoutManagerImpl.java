/*
 * Keeps no event list in memory: every method reads the whole list from the file, changes it and
 * writes it back while holding this object's lock, so registering, firing and cancelling never
 * overwrite one another's changes within one manager. Firing has two phases: due events are
 * removed and saved under the lock, then their flow instances are resumed outside it.
 */
package zero.assemble.flow.manager.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.manager.TimeoutManager;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Keeps the timeout events in the file db/flow-timeouts under the app home, so that they outlive
 * the process as persisted flow instances do. Firing an event that is due resumes the flow
 * instance its parameters name (flowURI, flowID). The timer task of the module config calls
 * onTimer.
 */
public class TimeoutManagerImpl implements TimeoutManager {

    private static final String CLASS_NAME = TimeoutManagerImpl.class.getCanonicalName();

    /**
     * Messages come from the resource bundle named after this package plus ".messages"; the key
     * used here is TIMEOUT_RESUME_FAILED.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, TimeoutManagerImpl.class.getPackage().getName()
            + ".messages");

    /** A registered event: its time and parameters. */
    private static class Event implements Serializable {
        private static final long serialVersionUID = 1L;

        final Calendar time;

        final Map<String, Object> params;

        Event(Calendar time, Map<String, Object> params) {
            this.time = time;
            this.params = params;
        }
    }

    private static File getFile() {
        return new File(GlobalContext.<String> zget("/config/root", "."), "db/flow-timeouts");
    }

    @SuppressWarnings("unchecked")
    private static List<Event> load() {
        File file = getFile();
        // A missing file means no events yet and yields an empty, modifiable list.
        if (!file.isFile()) {
            return new ArrayList<Event>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<Event>) in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new FlowException("Cannot read the timeout events " + file, ex);
        }
    }

    private static void save(List<Event> events) {
        File file = getFile();
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(events);
        } catch (IOException ex) {
            throw new FlowException("Cannot save the timeout events " + file, ex);
        }
    }

    public void registerTimeoutEvent(int delay, Map<String, Object> params) {
        Calendar time = Calendar.getInstance();
        // The delay is in seconds from now: 30 gives a time 30 seconds ahead; a delay of zero or
        // less is due at the next firing.
        time.add(Calendar.SECOND, delay);
        registerTimeoutEvent(time, params);
    }

    public synchronized void registerTimeoutEvent(Calendar time, Map<String, Object> params) {
        List<Event> events = load();
        events.add(new Event(time, params));
        save(events);
    }

    public void fireTimeoutEvents() {
        List<Event> due = new ArrayList<Event>();
        synchronized (this) {
            List<Event> events = load();
            for (Iterator<Event> it = events.iterator(); it.hasNext();) {
                Event event = it.next();
                // Due means not later than now, so an event set for exactly now fires; the clock
                // is read again for each event.
                if (!event.time.after(Calendar.getInstance())) {
                    due.add(event);
                    it.remove();
                }
            }
            // The file is rewritten only when something was removed.
            if (!due.isEmpty()) {
                save(events);
            }
        }
        for (Event event : due) {
            String flowURI = (String) event.params.get("flowURI");
            String flowID = (String) event.params.get("flowID");
            // The events already left the file before this loop, so a failed resume is logged and
            // not retried, and other threads may register or cancel events while instances resume.
            try {
                FlowManager.instance.resumeFlowInstance(flowURI, flowID);
            } catch (Exception ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fireTimeoutEvents", "TIMEOUT_RESUME_FAILED",
                        new Object[]{flowURI, flowID}, ex);
            }
        }
    }

    public synchronized void cancelTimeoutEvent(Calendar calendar, Map<String, Object> params) {
        List<Event> events = load();
        for (Iterator<Event> it = events.iterator(); it.hasNext();) {
            Event event = it.next();
            // Both time and parameters must be equal; every matching event is removed, and the
            // file is rewritten even when none matched.
            if (event.time.equals(calendar) && event.params.equals(params)) {
                it.remove();
            }
        }
        save(events);
    }

    /**
     * The timer task: fires the timeout events that are due.
     */
    public void onTimer() {
        // Goes through the singleton rather than this object, so the registered manager does the
        // firing.
        TimeoutManager.instance.fireTimeoutEvents();
    }
}
