package zero.resource.exceptions;

/**
 * Exception for problems associated with reading streamed data.
 */
public class DataStreamException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so stream-reading code can raise it without throws clauses.
	 */
	public DataStreamException(String message) {
		super(message);
	}
	
	public DataStreamException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
