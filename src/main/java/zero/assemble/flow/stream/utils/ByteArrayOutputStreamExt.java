package zero.assemble.flow.stream.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A byte buffer whose content can be read back as a stream without copying.
 */
public class ByteArrayOutputStreamExt extends ByteArrayOutputStream {

	public InputStream createInputStream() {
		return new ByteArrayInputStream(buf, 0, count);
	}
}
