/*
 * Holds a flow's state before a requested action and the state reached after it.
 */
package zero.assemble.flow.manager;

import zero.assemble.flow.core.FlowState;

/**
 * Represents flow state transition.<br>
 * <br>
 * 
 * 
 */
public class FlowStateTransition {
    private FlowState originalState;

    /**
     * Null when the action was refused; FlowManager then reports or waits on the original state.
     */
    private FlowState newState;

    public FlowStateTransition(FlowState originalState, FlowState newState) {
        this.originalState = originalState;
        this.newState = newState;
    }

    public FlowState getOriginalState() {
        return originalState;
    }

    public FlowState getNewState() {
        return newState;
    }
}
