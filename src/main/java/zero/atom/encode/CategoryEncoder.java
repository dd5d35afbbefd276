package zero.atom.encode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.xml.codec.exceptions.XMLEncodeException;

public class CategoryEncoder extends AtomEncoderImpl {
	
	// Set up design-by-contract logging
	private static final String CLASS_NAME = CategoryEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	/**
	 * Creates a CategoryEncoder
	 * 
	 * @param parentEncoder the parent encoder
	 * @param elementName - name of element being encoded
	 */
	public CategoryEncoder(AtomEncoderImpl parentEncoder, String elementName)
	{
		super(parentEncoder, elementName);
	}


	/**
	 * The normalize ensures that the data structure used by the Write method is canonical.
	 * The write method then sends the data structure into the atom XmlEncoder
	 * 
	 * @param object The unprocessed data structure
	 * 
	 * @return The processed data structure for passing into the write method
	 * @throws XMLEncodeException 
	 */
	public Object normalize(Object object) throws XMLEncodeException
	{
		Map<String, Object> result;
		if (object == null)
		{
			result = null;
		}
		else if (object instanceof String)
		{
			// Run template
			String s = AtomEncoderUtils.template(object);
			s = s != null ? s : (String) object;
			
			// Make an master object out of a string
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("term", s);
			
			// Set the result
			result = map;
		}
		else if (object instanceof Map)
		{
			// The master object is assumed correct
			Map<String, Object> map = (Map<String, Object>) object;
			if (!map.containsKey("term"))
			{
				map.put("term", "No Term");
			}
			
			// Set the result
			result = map;
		}
		else
		{
			throw new XMLEncodeException("Invalid data structure for element type: category, " + object);
		}
		
		// Return the normalized result
		return result;
	}
	
	/**
	 * Writes the category element
	 * 
	 * @param object Incoming value to be processed
	 * @return true if written, false if there was no value
	 * @throws XMLEncodeException 
	 */
	public Object write(Object object) throws XMLEncodeException
	{
		// Get the value
		Map<String, Object> map = (Map<String, Object>) AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
		
		// Write the category
		Object result = null;
		if (map == null)
		{
			result = Boolean.FALSE;
		}
		else
		{
			result = true;
			// The keys present are written; an absent scheme or label writes no attribute.
			asw.writeCategory(
					(String) map.get("term"),
					(String) map.get("scheme"),
					(String) map.get("label")
					);
		}
		
		// Flush the stream to force the output
		asw.flush();

		// Return value
		return result;
	}
}
