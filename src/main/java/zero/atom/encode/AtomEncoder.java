package zero.atom.encode;

import zero.xml.codec.exceptions.XMLEncodeException;

public interface AtomEncoder {
	
	/**
	 * The normalize method ensures that the data structure used by the Write method is canonical.
	 * The write method then sends the data structure into the Atom XmlEncoder
	 * 
	 * @param object The unprocessed data structure
	 * 
	 * @return The processed data structure for passing into the {@link #write(Object)} method
	 * @throws XMLEncodeException 
	 */
	public Object normalize(Object object) throws XMLEncodeException;

	/**
	 * Writes the object as an Atom element
	 * 
	 * @param object The value to be written
	 * @return the written value, or null if nothing was written
	 * @throws XMLEncodeException
	 */
	public Object write(Object object) throws XMLEncodeException;

}
