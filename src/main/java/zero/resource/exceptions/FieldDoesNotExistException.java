package zero.resource.exceptions;

/**
 * Unchecked, so it can be raised without throws clauses.
 */
public class FieldDoesNotExistException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FieldDoesNotExistException(String message) {
		super(message);
	}
}
