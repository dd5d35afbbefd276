package zero.assemble.flow.util;

import zero.assemble.flow.core.FlowException;

/**
 * An HTTP request answered with an error status (4xx, 5xx); the status is the error code.
 */
public class FlowConnectionException extends FlowException {

	private static final long serialVersionUID = 1L;

	public FlowConnectionException(String url, int statusCode) {
		super("HTTP status " + statusCode + " from " + url, statusCode, null);
	}
}
