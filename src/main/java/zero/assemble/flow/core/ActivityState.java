/*
 * Models an activity lifecycle in which each transition returns the next state without changing
 * the receiver, so callers must keep the result. Source states are checked only by assert, so with
 * assertions off any state reaches the target.
 */
package zero.assemble.flow.core;

/** Lifecycle states of an activity instance and the transitions between them */
public enum ActivityState {
	UNINITIALIZED, INITIALIZED, EXECUTING, SUSPENDED, COMPLETED, DISABLED, FAILED;

	/**
	 * Accepts any current state.
	 */
	public ActivityState initilaize() {
		return ActivityState.INITIALIZED;
	}

	public ActivityState execute() {
		assert this == ActivityState.INITIALIZED;
		return ActivityState.EXECUTING;
	}

	public ActivityState suspend() {
		assert this == ActivityState.EXECUTING;
		return ActivityState.SUSPENDED;
	}

	public ActivityState resume() {
		assert this == ActivityState.SUSPENDED;
		return ActivityState.EXECUTING;
	}

	public ActivityState complete() {
		assert this == ActivityState.EXECUTING;
		return ActivityState.COMPLETED;
	}

	public ActivityState disable() {
		assert this == ActivityState.INITIALIZED;
		return ActivityState.DISABLED;
	}

	public ActivityState fail() {
		assert this == ActivityState.EXECUTING;
		return ActivityState.FAILED;
	}

	public boolean isExecuted() {
		// Counts disabled and failed as executed too; suspended is not.
		return this == COMPLETED || this == DISABLED || this == FAILED;
	}
}
