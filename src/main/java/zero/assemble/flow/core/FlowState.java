/*
 * Lifecycle states of a flow instance and the transitions allowed between them. Each transition
 * method requires exactly one source state and returns its target state: initialize goes from
 * CREATED to EXECUTING, passivate goes from EXECUTING to SUSPENDED, activate goes back, and
 * complete and fail end an executing flow, while cancel ends a suspended one. transit maps a
 * transition name to the matching method.
 */
package zero.assemble.flow.core;

public enum FlowState {

	CREATED,
	EXECUTING,
	SUSPENDED,
	COMPLETED,
	CANCELED,
	FAILED;
	
	private static final String CANCEL_TRANSITION = "cancel";
	private static final String FAIL_TRANSITION = "fail";
	private static final String COMPLETE_TRANSITION = "complete";
    private static final String PASSIVATE_TRANSITION = "passivate";
    private static final String ACTIVATE_TRANSITION = "activate";
	private static final String INITIALIZE_TRANSITION = "initialize";

    /**
     * These are the three states that no transition method accepts as its source, so once reached
     * they are final.
     */
    public boolean isReadyForCleanup() {
        return this == COMPLETED || this == CANCELED || this == FAILED;
    }
    
    /**
     * Rejects the transition unless this is exactly testState; for example, COMPLETED.passivate()
     * throws "Could not passivate flow instance in state of "COMPLETED"!".
     */
    private void testFlowState( FlowState testState, String actionName ) {
    	if ( this != testState ) {
            throw new FlowException("Could not " + actionName+ " flow instance in state of \"" + this + "\"!");	
    	}
    }
    
	/**
	 * Names are matched case-sensitively, so "Cancel" is invalid and throws; a null name throws
	 * NullPointerException from equals.
	 */
	public FlowState transit( String transition ) {
		if ( transition.equals(INITIALIZE_TRANSITION) ) {
			return initialize();
		}
		else if ( transition.equals(ACTIVATE_TRANSITION) ) {
			return activate();
		}
		else if ( transition.equals(PASSIVATE_TRANSITION) ) {
			return passivate();
		}
		else if ( transition.equals(COMPLETE_TRANSITION) ) {
			return complete();
		}
		else if ( transition.equals(FAIL_TRANSITION) ) {
			return fail();
		}
		else if ( transition.equals(CANCEL_TRANSITION) ) {
			return cancel();
		}
		throw new FlowException("Invalid transition: " + transition);
	}
	
	public FlowState initialize() {
		testFlowState(CREATED, "initialize");
		return EXECUTING;
	}
	
	public FlowState activate() {
		testFlowState(SUSPENDED, "activate");
		return EXECUTING;
	}
	
	public FlowState passivate() {
		testFlowState(EXECUTING, "passivate");
		return SUSPENDED;
	}
	
	public FlowState complete() {
		testFlowState(EXECUTING, "complete");
		return COMPLETED;
	}
	
	public FlowState fail() {
		testFlowState(EXECUTING, "fail");
		return FAILED;
	}
	
	/**
	 * Only a suspended flow can be canceled; an executing flow must be passivated first.
	 */
	public FlowState cancel() {
		testFlowState(SUSPENDED, "cancel");
		return CANCELED;
	}
}
