package zero.assemble.flow.stream.utils;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * The events of an event reader as an XMLStreamReader: the events are written out once and read
 * back as a stream. The event reader is read to its end and closed.
 */
public class XMLStreamEventReader extends StreamReaderDelegate {

	public XMLStreamEventReader(XMLEventReader reader) {
		try {
			ByteArrayOutputStreamExt out = new ByteArrayOutputStreamExt();
			XMLEventWriter writer = StAXUtils.instance.getOutputFactory().createXMLEventWriter(out, "UTF-8");
			writer.add(reader);
			writer.flush();
			reader.close();
			setParent(StAXUtils.instance.getInputFactory().createXMLStreamReader(out.createInputStream(), "UTF-8"));
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}
}
