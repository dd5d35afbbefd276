package zero.resource.exceptions;

/**
 * Unchecked, so it can be raised without throws clauses.
 */
public class MalformedConditionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MalformedConditionException(String message) {
		super(message);
	}
}
