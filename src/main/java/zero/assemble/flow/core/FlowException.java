/*
 * Unchecked exception for flow failures that can carry an optional numeric error code alongside
 * the message and cause.
 */
package zero.assemble.flow.core;

public class FlowException extends RuntimeException {

	private static final long serialVersionUID = 6624027600198763473L;

	/**
	 * Null unless the four-argument constructor sets it, so callers of getErrorCode must handle
	 * null.
	 */
	private Integer errorCode;
	
	public Integer getErrorCode() {
		return this.errorCode;
	}
	
	public FlowException(String description) {
		super(description);
	}

	public FlowException(Throwable e) {
		super(e);
	}
	
	public FlowException(String description, Throwable e) {
		super(description, e);
	}
	
	public FlowException(String description, int errorCode, Throwable e) {
		super(description, e);
		this.errorCode = errorCode;
	}
}
