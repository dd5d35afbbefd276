package zero.assemble.flow.core;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Definition of flow context
 */
public interface FlowContext {

    /**
     * @return FlowState
     */
    FlowState getFlowState();

    /**
     * @param activity
     * @param trigger
     */
    void registerTrigger(Activity activity, Trigger trigger);
    
    /**
     * @param name
     * @return ActivityContext
     */
    ActivityContext getActivityContext( String name);
    
    /**
     * @param name
     * @return ActivityState
     */
    ActivityState getState( String name);
    
    /**
     * @param activity
     * @return ActivityState
     */
    ActivityState getState( Activity activity);
    
    /**
     * @return A variable resolver to resolve query expression in this context.
     */
    VariableResolver getVariableResolver();

    /**
     * @return flow
     */
    Flow getFlow();
    
    /**
     * @param variable
     * @param name
     * @return metadata of the specified variable
     */
    <T> T getVariableMetadata(String variable, String name);
    
    /**
     * Set meta data for specific variable
     * @param variable
     * @param name
     * @param value
     */
    void setVariableMetadata(String variable, String name, Object value); 
    
    /**
     * @return flow file.
     */
    File getFlowFile();

    /**
     * @return flow id.
     */
    String getFlowID();

    /**
     * @return flow uri.
     */
    String getFlowUri();

    /**
     * @return flow location.
     */
    String getFlowLocation();

    /**
     * BaseCompositeActivity calls this for every child, and the loop activities call it again
     * before each new pass. So it must accept an activity that has already run.
     */
    void initilazeActivity(Activity activity);

    void executeActivity(Activity activity);

    void suspendActivity(Activity activity);

    void resumeActivity(Activity activity);

    void completeActivity(Activity activity);

    void disableActivity(Activity activity);

    void checkActivityError(Activity activity, Throwable t);

    /**
     * These lifecycle calls carry the same names as the FlowState transitions.
     */
    void initialize();

    void activate();

    void passivate();

    void complete();

    void fail();

    void cancel();

    /**
     * Composites queue children here. findWorkItem then yields the next activity name, trigger and
     * activity context to process.
     */
    void addToWorkingQueue(Activity activity);

    WorkItem findWorkItem();

    boolean isWorkingQueueEmpty();

    Activity getCurrentActivity();

    boolean hasSuspendedActivities();

    <T> T getVariable(String varName);

    void setVariable(String varName, Object value);

    Boolean getLinkState(String linkName);

    void setLinkState(String linkName, Boolean value);

    /**
     * @return List<Map<String,Object>> flow logs
     */
    List<Map< String, Object>> getFlowLogs();
}
