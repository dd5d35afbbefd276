package zero.resource.exceptions;

/**
 * Unchecked, so it can be raised without throws clauses.
 */
public class FieldCreationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FieldCreationException(String message) {
		super(message);
	}

	public FieldCreationException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
