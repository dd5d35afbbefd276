package zero.resource.exceptions;

/**
 * Unchecked, so it can be raised without throws clauses.
 */
public class TypeDoesNotExistException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TypeDoesNotExistException(String message) {
		super(message);
	}
}
