package zero.resource.exceptions;

/**
 * Unchecked, so it can be raised without throws clauses.
 */
public class DataFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataFormatException(String message) {
		super(message);
	}

	public DataFormatException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
