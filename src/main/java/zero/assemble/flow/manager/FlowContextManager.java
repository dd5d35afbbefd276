package zero.assemble.flow.manager;

import java.io.FileNotFoundException;
import java.util.List;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;

/**
 * Manages the flow context.<br>
 * <br>
 * 
 * 
 */
public interface FlowContextManager {

    /**
     * The FlowContextManager instance.<br>
     */
    public static final FlowContextManager instance = FlowFactory.instance.createFlowContextManager();

    /**
     * Gets the state of the flow with the given URI.
     * 
     * @param flowURI
     *            the URI of flow instance which the state is to be determined.
     * @return state of the flow instance.
     */
    public abstract FlowState getFlowState(String flowURI);

    /**
     * Creates a new instance of FlowContext.
     * 
     * @param flowURI
     *            HTTP URI for the new flow instance.
     * @param flowTemplate
     *            the FlowTemplate instance which defines the flow.
     * @return the newly created FlowContext instance.
     */
    public abstract FlowContext createInstance(String flowURI, FlowTemplate flowTemplate);

    /**
     * Finds existing FlowContext instance with given flow base URI and flow ID.
     * 
     * @param flowURI
     *            HTTP URI for the flow instance.
     * @param flowID
     *            the flow instance ID.
     * @return the existing flow instance.
     * @throws FileNotFoundException
     *             if the flow instance cannot be found.
     */
    public abstract FlowContext retrieveInstance(String flowURI, String flowID) throws FileNotFoundException;

    /**
     * Retrieves the information of a flow instance identified by the flow
     * instance ID.
     * 
     * @param flowID
     *            the flow instance ID.
     * @param verbose
     *            true for verbose output which resides variables, activity execution information as well, otherwise
     *            only flow execution states are returned.
     * @return information of matching instance; otherwise return null.
     */
    public abstract FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose);

    /**
     * Deletes an existing FlowContext instance.
     * 
     * @param flowID
     *            the ID of flow instance.
     * @throws FileNotFoundException
     *             if the flow instance cannot be found.
     */
    public abstract void deleteInstance(String flowID) throws FileNotFoundException;

    /**
     * Deletes existing FlowContext instances.
     * 
     * @param flowIDs
     *            the list of flow IDs of the flow instances.
     */
    public abstract void deleteInstances(List<String> flowIDs);

    /**
     * Deletes all existing FlowContext instances.
     */
    public abstract void deleteAllInstances();

    /**
     * Finds FlowContext instances with given states.<br>
     * The parameter is variable-length parameter list.
     * 
     * @param states
     *            the state list.
     * @return A String list whose elements are found (sub) tree paths itself.
     */
    public abstract List<String> findInstancesByState(FlowState... states);

    /**
     * Finds all FlowContext instances.
     * 
     * @return String list contains all the flow IDs.
     */
    public abstract List<String> findAllInstances();

    /**
     * Updates the flow state of a flow instance to new state. If it is possible then transits to the new state.
     * 
     * @param flowURI
     *            the URI of flow instance.
     * @param flowID
     *            the flow ID.
     * @param action
     *            the action among "activate", "deactivate" and "cancel".
     * @return the original state prior to the request as well as the newly transited version, if the flow is non-exist
     *         the new state would be null.
     */
    public abstract FlowStateTransition transitFlowState(String flowURI, String flowID, String action);

    /**
     * Updates specified flow context in data-store, including all field values.
     * 
     * @param flowContext
     *            The FlowContext instance to be updated.
     */
    public abstract void updateInstance(FlowContext flowContext);
    
    
}
