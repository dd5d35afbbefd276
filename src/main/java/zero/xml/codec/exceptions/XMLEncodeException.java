/*
 * IOException for encoding failures; constructors given a Throwable keep it as the cause, and the
 * one-argument form also copies its message.
 */
package zero.xml.codec.exceptions;

import java.io.IOException;

public class XMLEncodeException extends IOException {

	private static final long serialVersionUID = 1L;

	public XMLEncodeException(Throwable t) {
		super(t.getMessage());
		initCause(t);
	}

	public XMLEncodeException(String s, Throwable t) {
		super(s);
		initCause(t);
	}

	public XMLEncodeException(String s) {
		super(s);
	}

}
