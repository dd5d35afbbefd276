/*
 * Extends Encoder with toObject, so one implementation both encodes and decodes.
 */
package zero.xml.codec;

import zero.xml.codec.exceptions.XMLDecodeException;

public interface Converter extends Encoder {
	public Object toObject(Object input, String elementName) throws XMLDecodeException;
}
