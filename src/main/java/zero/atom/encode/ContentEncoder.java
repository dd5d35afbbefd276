package zero.atom.encode;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.abdera.model.Content;

import zero.atom.Atom;
import zero.atom.utils.AtomUtils;
import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xoxo.Xoxo;

public class ContentEncoder extends AtomEncoderImpl {
	
	// Set up design-by-contract logging
	private static final String CLASS_NAME = ContentEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	/**
	 * Creates a ContentEncoder
	 * 
	 * @param parentEncoder the parent encoder
	 * @param elementName - name of element being encoded
	 */
	public ContentEncoder(AtomEncoderImpl parentEncoder, String elementName)
	{
		super(parentEncoder, elementName);
	}

	/**
	 * Creates a ContentEncoder
	 * 
	 * @param writer - The writer where the atom will be written
	 * @param createDocument - Whether a document is created
	 * @param indent - Indent the output
	 * @param parentElementName - The name of the parent element
	 * @param elementName - name of element being encoded
	 * @param resourceName - The name of the resource being processed
	 */
	public ContentEncoder(Writer writer, Boolean createDocument, Boolean indent, String parentElementName, String elementName, String resourceName)
	{
		super(writer, createDocument, indent, parentElementName, elementName, resourceName);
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
		// Set up design-by-contract loggint
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}
		
		// Initialize the return value
		Map<String, Object> result;
		
		// Process the incoming object
		if (object == null)
		{
			result = null;
		}
		else if (object instanceof String)
		{
			// Run template
			String s = AtomEncoderUtils.template(object);
			s = s != null ? s : (String) object;
			
			// Create the object map
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("value", s);
			map.put("type", Content.Type.TEXT);
			result = map;
		}
		else if (object instanceof Map)
		{
			// The master object is assumed correct
			Map<String, Object> map = (Map<String, Object>) object;
			if (!map.containsKey("type"))
			{
				map.put("type", "text");
			}
			Object o = map.get("type");
			if (o instanceof String && Atom.CONTENT_TYPE_VALUES.contains(((String) o).toUpperCase()))
			{
				map.put("type", Content.Type.typeFromString((String) o));
			}
			result = map;
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: content, " + object);
			}
			throw new XMLEncodeException("Invalid data structure for element type: content, " + object);
		}
		
		// Call the return logger, if enabled
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		
		// Return the normalized result
		return result;
	}
		
	/**
	 * Checks for a custom converter or a content URL, then writes the content element
	 * 
	 * @param object				Incoming value to be processed
	 * @return true if the content was written, otherwise null
	 * @throws XMLEncodeException
	 */
	public Object write(Object object) throws XMLEncodeException
	{
		// Set up design-by-contract loggint
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}
		
		// Check the custom converter
		if (AtomEncoderUtils.customEncode(object, elementName, writer, this))
		{
			return null;
		}
		
		// Check for a atomContenturl
		if (AtomEncoderUtils.atomContentUrl(object, writer))
		{
			return null;
		}
		
		// Initialize the current object
		Map<String, Object> entry = (Map<String, Object>) object;
		Object o = entry.get("content");
		
		// Get the contents from the map structure
		Map<String, Object> map = (Map<String, Object>) AtomEncoderUtils.getValue(o, parentElementName, elementName, resourceName, this);
		Object result = null;
		Object type = null;
		Object value = null;
		if (map != null)
		{
			// Get the type and the value
			type = map.get("type");
			value = map.get("value");
			
			// Get the content configuration
			Map<String, Object> contentConfig = null;
			if (!(type instanceof Content.Type))
			{
				contentConfig = AtomUtils.getContentConfig(resourceName);
			}
			
			// Get the encoded data, if there is a encoder configured
			Object encodedValue = null;
			if (contentConfig != null)
			{
				encodedValue = encodeContent(contentConfig, value, entry);
			
				// Unless the encoded value is false, write it as xhtml
				if (!(encodedValue instanceof Boolean) || ((Boolean) encodedValue) == true)
				{
					value = encodedValue;
					type = Content.Type.XHTML;
				}
			}
		}

		// Write the final value
		if (type != null && value != null)
		{
			if (type == Content.Type.XHTML)
			{
				try
				{
					// What the Atom writer holds goes out first; the JDK's own StAX writer lets the raw
					// markup through writeDTD.
					asw.flush();
					XMLStreamWriter xsw = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(writer);
					xsw.writeStartElement("content");
					xsw.writeAttribute("type", "xhtml");
					xsw.writeCharacters("");
					xsw.writeDTD((String) value);
					xsw.writeEndElement();
					xsw.flush();
					result = true;
				}
				catch (XMLStreamException e) {
					throw new XMLEncodeException("Exception occurred while writing element: content, " + map, e);
				}
				catch (FactoryConfigurationError e) {
					throw new XMLEncodeException("Exception occurred while writing element: content, " + map, e);
				}
			}
			else
			{
				asw.writeContent((Content.Type) type, (String) value);
				result = true;
			}
		}
		
		// Flush the stream to force the output (a top-level element has no feed or entry to flush it)
		asw.flush();
		
		// Call the return logger, if enabled
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[] { result, type, value });
		}
		
		// Return the result
		return result;
	}


	/**
	 * Processes the value according to the encodeConfig Configuration
	 * 
	 * @param contentConfig The configuration data structure
	 * @param value The value to be encoded 
	 * @param entry The entry whose keys are encoded
	 * @return Encoded value, or null if the configured type is not xoxo
	 * @throws XMLEncodeException 
	 */
	private Object encodeContent(Map<String, Object> contentConfig, Object value, Map<String, Object> entry) throws XMLEncodeException {
		// Set up design-by-contract loggint
		final String METHOD_NAME = "encodeContent";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { contentConfig, value, entry });
		}
		
		// Initialize the result
		Object result = null;
		
		// Process
		String type = (String) contentConfig.get("type");
		if ("xoxo".equals(type))
		{
			Set<String> keys = (Set<String>) contentConfig.get("keys");
			Map<String, Object> map = new HashMap<String, Object>();
			if (keys.contains("all_keys"))
			{
				for (Map.Entry<String, Object> ent : entry.entrySet())
				{
					if (!Atom.ENTRY_KEYS.contains(ent.getKey()))
					{
						map.put(ent.getKey(), ent.getValue());
					}
				}
			}
			else
			{
				for (String k : keys)
				{
					if (entry.containsKey(k) && !Atom.ENTRY_KEYS.contains(k))
					{
						map.put(k, entry.get(k));
					}
				}
			}
			result = Xoxo.encode(map);
		}
		else
		{
			result = null;
		}
		
		// Return value
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[] { result });
		}
		
		return result;
	}

	
}
