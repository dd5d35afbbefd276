package zero.assemble.flow.manager;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.WorkItem;
import zero.core.logging.LogHelper;

/**
 * The Scheduler schedules the activity and drive the flow's execution.<br>
 * 
 * 
 */
public class Scheduler {
    /**
     * The Class Name.
     */
    private static final String CLASS_NAME = Scheduler.class.getCanonicalName();

    /**
     * Logger for Scheduler.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, Scheduler.class.getPackage().getName()
            + ".messages");

    /**
     * Static singleton instance.
     */
    public static final Scheduler instance = new Scheduler();

    /**
     * Constructor.
     */
    protected Scheduler() {
    }

    /**
     * Starts up the flow instance of the given context.
     * 
     * @param context
     *            the Flow Context instance.
     * @throws Exception
     *             Any unsuccessful execution will bring up the exception.
     */
    public void start(FlowContext context) throws Exception {

        // Initialize context.
        context.initialize();

        // Executes the flow.
        execute(context);
    }

    /**
     * Resumes execution of the flow instance of the given context.
     * 
     * @param context
     *            the Flow Context instance.
     * @throws Exception
     *             Any unsuccessful execution will bring up the exception.
     */
    public void resume(FlowContext context) throws Exception {
        // The context is activated before execution, so the loop starts from the resumed state.
        context.activate();
        execute(context);
    }

    /**
     * Executes the flow.
     * 
     * @param context
     *            The flow context instance.
     */
    protected void execute(FlowContext context) throws Exception {
        // This stays true only if this call ran no work item at all; that case is rejected after
        // suspending.
        boolean startFlag = true;

        while (true) {
            // A canceled flow stops immediately.
            if (context.getFlowState() == FlowState.CANCELED) {
                // Returns without completing or passivating, so the CANCELED state is left
                // untouched.
                return;
            }

            // Checks up next available WorkItem.
            WorkItem workItem = context.findWorkItem();
            // An empty work queue ends the loop; the queue state below decides between completion,
            // suspension and failure.
            if (workItem == null) {
                break;
            }

            startFlag = false;

            String activityName = workItem.getActivityName();
            Trigger trigger = workItem.getTrigger();
            ActivityContext activityContext = workItem.getActivityContext();
            Activity readyActivity = context.getFlow().getActivity(activityName);

            boolean result = true;

            try {
                // A trigger means a suspended activity is being resumed by it; no trigger means a
                // first execution.
                if (trigger != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "RESUME_ACTIVITY", readyActivity.getName());
                    }
                    result = activityContext.resume(trigger);
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "EXECUTE_ACTIVITY", readyActivity.getName());
                    }
                    result = activityContext.execute();
                }
            } catch (Exception ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "execute", "EXCEPTION_EXECUTING_ACTIVITY",
                        new Object[]{activityName, context.getFlowUri(), context.getFlowID()}, ex);
                // The flow is failed and the exception rethrown only if checkActivityError throws
                // FlowException. Otherwise the error is tolerated and the loop picks the next work
                // item.
                try {
                    context.checkActivityError(readyActivity, ex);
                } catch (FlowException fe) {
                    context.fail();

                    // This should be retained by the engine to handle.
                    throw fe;
                }
            }
        }

        // No more work item can be found now.

        if (!context.isWorkingQueueEmpty()) {
            // Work remains but nothing is suspended awaiting a trigger, so the flow can never
            // progress and is failed.
            if (!context.hasSuspendedActivities()) {
                context.fail();
                throw new FlowException("Flow instance " + context.getFlowLocation()
                        + " is failed for no execuatable activities.");
            }

            // Remaining work waits on suspended activities, so the instance is suspended until a
            // trigger arrives.
            context.passivate();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "FLOW_SUSPENDED", context.getFlowLocation());
            }

            // The exception is raised after passivate(), so the instance is already stored as
            // suspended when the caller sees it.
            if(startFlag){
                throw new FlowException("There is no activity of current flow instance can handle the HTTP request for \""
                                + context.getFlowLocation() + "\"!");
            }
        } else {
            // Everything has been done, sets flow state to "COMPLETED".
            context.complete();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "FLOW_COMPLETED", context.getFlowLocation());
            }
        }
    }
}
