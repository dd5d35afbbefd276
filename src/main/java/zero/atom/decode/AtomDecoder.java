/*
 * Contract for turning raw input into a Java value and shaping an already decoded value.
 */
package zero.atom.decode;

import zero.xml.codec.exceptions.XMLDecodeException;

public interface AtomDecoder {
	public Object toObject(Object object) throws XMLDecodeException;
	public Object denormalize(Object element) throws XMLDecodeException;
}
