package zero.assemble.flow.manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;

/**
 * Flow manager.<br>
 * <br>
 * 
 * 
 */
public class FlowManager {
    /**
     * The Flow manager instance.
     */
    public static final FlowManager instance = FlowFactory.instance.createFlowManager();

    /**
     * The Class Name.
     */
    private static final String CLASS_NAME = FlowManager.class.getCanonicalName();

    /**
     * The Logger instance.
     */
    protected static final Logger logger = Logger.getLogger(CLASS_NAME, FlowManager.class.getPackage().getName()
            + ".messages");

    /**
     * Starts up an instance of Flow with given path prefix.<br>
     * Flow instance will be started up immediately if no blocking Activity presents. However, if such Activity exists,
     * then the intance will be in suspended state, such as WAIT.
     * 
     * @param flowURI
     *            indicates the URI of the flow. The flow instance base will be this URI.
     * @param flowFile
     *            the flow definition file.
     * @return a running/suspended instance of Flow.
     * @throws Exception
     *             Any unsuccessful execution will bring up the exception.
     */
    public FlowContext startFlowInstance(String flowURI, File flowFile) throws Exception {
        // The URI is normalised first, so "orders/" and "/orders" address the same flow.
        flowURI = getRegularFlowURI(flowURI);

        // A cached template is reused unless the file has changed since it was parsed.
        FlowTemplate flowTemplate = FlowTemplateManager.instance.getFlowTemplate(flowFile);

        FlowContext flowCtx = FlowContextManager.instance.createInstance(flowURI, flowTemplate);

        // Runs the flow until no work item is left, so this returns only after the instance
        // completed or was suspended, or the scheduler threw.
        Scheduler.instance.start(flowCtx);

        return flowCtx;
    }

    /**
     * Try to find matched flow instance.
     * 
     * @param flowURI
     *            The flow definition URI.
     * @param flowID
     *            The instance ID;
     * @return flow context.
     * @throws FileNotFoundException
     *             When instance can not be found.
     */
    private FlowContext findInstance(String flowURI, String flowID) throws FileNotFoundException {
        // The same normalisation as at creation, so lookups match the URI the instance was created
        // with.
        flowURI = getRegularFlowURI(flowURI);
        return FlowContextManager.instance.retrieveInstance(flowURI, flowID);
    }

    /**
     * Resumes flow instance execution from suspended point.
     * 
     * @param flowURI
     *            the base URI of flow instance.
     * @param flowID
     *            the flow instance ID.
     * @return the FlowContext instance which is resumed from previous suspended point.
     * @throws Exception
     *             Any unsuccessful execution will bring up exception.
     */
    public FlowContext resumeFlowInstance(String flowURI, String flowID) throws Exception {
        flowURI = getRegularFlowURI(flowURI);

        // Tries to activate the flow instance. While it is still EXECUTING,
        // waits and retries; any other state that cannot be activated fails.
        int i = 0;
        // At most 20 attempts 500 ms apart, which is about 10 seconds of waiting for an EXECUTING
        // instance.
        for (; i < 20; i++) { // Tries 20 times at most.
            FlowStateTransition transition = FlowContextManager.instance.transitFlowState(flowURI, flowID, "activate");

            // A non-null new state means the activation was accepted.
            if (transition.getNewState() != null) {
                // Successfully resumed from suspended state.
                break;
            }

            FlowState originalState = transition.getOriginalState();
            // Only EXECUTING is worth retrying, because that run may finish and suspend. Any other
            // original state ends with FlowException.
            if (originalState == FlowState.EXECUTING) {
                // Give 0.5 sec for the thread to finish and
                // then retries to check state.
                Thread.sleep(500L);
                continue;
            }

            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "CANNOT_RESUME_FLOW", new Object[]{flowURI, flowID, originalState});
            }

            throw new FlowException("Could not resume flow instance in state of \"" + originalState + "\"!");
        }

        if (i == 20) {
            throw new FlowException("Could not resume flow instance in state of \"" + FlowState.EXECUTING + "\"!");
        }

        // The instance is looked up after the transition; it throws FileNotFoundException if it is
        // gone by now.
        FlowContext flowCtx = findInstance(flowURI, flowID);
        Scheduler.instance.resume(flowCtx);

        return flowCtx;
    }

    /**
     * Retrieves the information of a flow instance identified by the flow instance ID.
     * 
     * @param flowID
     *            the flow instance ID.
     * @param verbose
     *            true for verbose output which resides variables then the null var.
     * @return information of matching instance; otherwise return null.
     */
    public FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose) {
        return FlowContextManager.instance.retrieveInstanceInfo(flowID, verbose);
    }

    /**
     * Finds and retrieves all flow instance information.
     * 
     * @param verbose
     *            true for verbose output which resides variables then the null var.
     * @return flow instance informations.
     */
    public List<FlowInstanceInfo> findAllInstances(boolean verbose) {
        // An instance deleted between this listing and its retrieval yields null info and is
        // dropped below.
        List<String> list = FlowContextManager.instance.findAllInstances();

        return retrieveFlowInstanceInfo(list, verbose);
    }

    /**
     * Finds and retrieves all flow instance information with given state.
     * 
     * @param state
     *            the state.
     * @return the MatchedInstance instances that are in the given state.
     */
    public List<FlowInstanceInfo> findInstances(FlowState state) {
        // This overload always asks for verbose info.
        return findInstances(state, true);
    }

    /**
     * Finds and retrieves all underline flow instances which are in given state.
     * 
     * @param state
     *            the state.
     * @param verbose
     *            true for verbose output which resides variables then the null var.
     * @return the MatchedInstance instances that are in the given state.
     */
    public List<FlowInstanceInfo> findInstances(FlowState state, boolean verbose) {
        List<String> list = FlowContextManager.instance.findInstancesByState(state);

        return retrieveFlowInstanceInfo(list, verbose);
    }

    /**
     * Get FlowInstanceInfo by giving instance list.
     * 
     * @param list
     *            instance id list.
     * @param verbose
     *            true for verbose output which resides variables then the null var.
     * @return flow instance information list.
     */
    private List<FlowInstanceInfo> retrieveFlowInstanceInfo(List<String> list, boolean verbose) {
        // Sized to the ID count, but the result can be shorter because unresolvable entries are
        // skipped.
        List<FlowInstanceInfo> result = new ArrayList<FlowInstanceInfo>(list.size());
        for (String flowID : list) {
            FlowInstanceInfo info = FlowContextManager.instance.retrieveInstanceInfo(flowID, verbose);
            // Null info or a null state means the instance could not be read, so it is left out
            // rather than returned half-filled.
            if (info == null || info.getState() == null) {
                continue;
            }
            result.add(info);
        }

        return result;
    }

    /**
     * Deletes all Flow instances.
     */
    public void deleteAllFlowIntances() {
        FlowContextManager.instance.deleteAllInstances();
    }

    /**
     * Cleans up the flow instance with the given URI and ID.
     * 
     * @param flowURI
     *            indicates the URI of the flow. The flow instance base will be this URI.
     * @param flowID
     *            the flow id
     * @throws FileNotFoundException
     *             if the flow instance cannot be found.
     */
    public void cleanUpFlowInstance(String flowURI, String flowID) throws FileNotFoundException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, "cleanUpFlowInstance");
        }

        flowURI = getRegularFlowURI(flowURI);

        // Throws FileNotFoundException for an unknown instance before any state check.
        FlowContext flowCtx = FlowContextManager.instance.retrieveInstance(flowURI, flowID);

        FlowState state = flowCtx.getFlowState();
        // Only states that report readiness for cleanup may be deleted; any other state leaves the
        // instance in place and throws.
        if (!state.isReadyForCleanup()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "CANNOT_DELETE_FLOW", new Object[]{flowURI, flowID, state});
            }

            throw new FlowException("Could not delete flow instance in state of \"" + state + "\"!");
        }

        FlowContextManager.instance.deleteInstance(flowID);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "FLOW_REMOVED", new Object[]{flowURI, flowID});
        }
    }

    /**
     * Cleans up all completed Flow instances.
     */
    public void cleanUpAllCompletedFlowInstances() {
        // Selects by state only; isReadyForCleanup() is not consulted here.
        List<String> list = FlowContextManager.instance
                .findInstancesByState(FlowState.COMPLETED, FlowState.CANCELED);
        for (String flowID : list) {
            try {
                // An instance that is already gone is ignored, so one missing ID does not stop the
                // remaining deletions.
                FlowContextManager.instance.deleteInstance(flowID);
            } catch (FileNotFoundException ex) {}
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "FLOW_REMOVED_ALL");
        }
    }

    /**
     * Cancels flow instance with given URI and ID.
     * 
     * @param flowURI
     *            indicates the URI of the flow. The flow instance base will be this URI.
     * @param flowID
     *            the flow ID
     * @throws FileNotFoundException
     *             if the flow instance cannot be found.
     */
    public void cancelFlowInstance(String flowURI, String flowID) throws FileNotFoundException {
        // Takes flowURI as given, without the normalisation the other methods apply.
        FlowStateTransition transition = FlowContextManager.instance.transitFlowState(flowURI, flowID, "cancel");
        // A null new state means the cancel was refused; the original state is reported in the log
        // and the exception.
        if (transition.getNewState() == null) {
            FlowState originalState = transition.getOriginalState();
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "CANNOT_CANCEL_FLOW", new Object[]{flowURI, flowID, originalState});
            }
            throw new FlowException("Could not cancel flow instance in state of \"" + originalState + "\"!");
        }
    }

    /**
     * Makes the specified flow URI be regular, that's, starting with a single slash and end without any slash.
     * 
     * @param flowURI
     *            the flow URI.
     * @return the regular flow URI.
     */
    private static String getRegularFlowURI(String flowURI) {
        // Examples: "orders/" becomes "/orders", and "/orders" is unchanged. Only one trailing
        // slash is removed, so "orders//" becomes "/orders/". Both "" and "/" become "". A null
        // URI throws NullPointerException.
        if (!flowURI.startsWith("/")) {
            flowURI = "/" + flowURI;
        }

        if (flowURI.endsWith("/")) {
            flowURI = flowURI.substring(0, flowURI.length() - 1);
        }
        return flowURI;
    }
}
