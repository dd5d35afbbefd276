/*
 * IOException for decoding failures; constructors given a Throwable keep it as the cause, and the
 * one-argument form also copies its message.
 */
package zero.xml.codec.exceptions;

import java.io.IOException;

public class XMLDecodeException extends IOException {

	private static final long serialVersionUID = 1L;

	public XMLDecodeException(Throwable t) {
		super(t.getMessage());
		initCause(t);
	}

	public XMLDecodeException(String s, Throwable t) {
		super(s);
		initCause(t);
	}

	public XMLDecodeException(String s) {
		super(s);
	}

}
