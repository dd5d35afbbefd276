/*
 * An XMLStreamWriter that can also write a whole object as a named element, taking a writeNulls
 * flag.
 */
package zero.xml.codec;

import javax.xml.stream.XMLStreamWriter;

import zero.xml.codec.exceptions.XMLEncodeException;

public interface Serializer extends XMLStreamWriter {

	public Object write(Object input, String elementName, Boolean writeNulls) throws XMLEncodeException;
}
