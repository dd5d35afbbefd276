/*
 * Writes an object as the named element through the given Serializer.
 */
package zero.xml.codec;

import zero.xml.codec.exceptions.XMLEncodeException;

public interface Encoder {

	public Object write(Object input, String elementName, Serializer encoder) throws XMLEncodeException;

}
