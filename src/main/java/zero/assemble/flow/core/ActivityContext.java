package zero.assemble.flow.core;

/**
 * Binds one activity to its flow context. Execute and resume report whether that activity has
 * finished.
 */
public interface ActivityContext {

    /**
     * @return FlowContext
     */
    FlowContext getFlowContext();

    /**
     * Register suspend trigger
     * @param trigger
     */
    void registerTrigger(Trigger trigger);

    /**
     * @return task finished or not
     * @throws Exception
     */
    boolean execute() throws Exception;

    /**
     * @param trigger
     * @return task finished or not
     * @throws Exception
     */
    boolean resume(Trigger trigger) throws Exception;
}
