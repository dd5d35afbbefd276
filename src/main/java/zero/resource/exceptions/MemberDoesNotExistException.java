package zero.resource.exceptions;

/**
 * Exception to be thrown when a {@link Member} doesn't exist.
 */
public class MemberDoesNotExistException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so lookups can raise it without throws clauses.
	 */
	public MemberDoesNotExistException(String message) {
		super(message);
	}
	
	public MemberDoesNotExistException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
