package zero.resource.exceptions;

/**
 * Unchecked, so it can be raised without throws clauses.
 */
public class DataParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataParseException(String message) {
		super(message);
	}

	public DataParseException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
