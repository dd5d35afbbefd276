package zero.assemble.flow.feed.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;

import zero.assemble.flow.stream.utils.StAXUtils;

/**
 * The events of an Atom 1.0 document read from a stream; closing the reader closes the stream.
 */
public class ATOM10EventReader extends EventReaderDelegate {

	private final InputStream in;

	/**
	 * @param encoding the stream's encoding, or null to detect it from the document
	 */
	public ATOM10EventReader(InputStream in, String encoding) throws XMLStreamException {
		super(encoding == null ? StAXUtils.instance.getInputFactory().createXMLEventReader(in)
				: StAXUtils.instance.getInputFactory().createXMLEventReader(in, encoding));
		this.in = in;
	}

	@Override
	public void close() throws XMLStreamException {
		try {
			super.close();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
		}
	}
}
