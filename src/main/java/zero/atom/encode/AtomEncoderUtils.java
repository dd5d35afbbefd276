package zero.atom.encode;

import groovy.lang.Writable;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.converter.AtomXmlEncoder;
import zero.atom.utils.AtomUtils;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.xml.codec.Converter;
import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xml.codec.internal.ConverterFactory;

public class AtomEncoderUtils {

	
	// Set up design-by-contract logging
	private static final String CLASS_NAME = AtomEncoderUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	/**
	 * Writes each value of a list with the given encoder
	 * 
	 * @param object				Incoming value to be processed
	 * @param parentElementName		The name of the parent element
	 * @param elementName	The name of the element being processed
	 * @param resourceName	The resource name being processed
	 * @return the non-null results of the encoder's write calls
	 * @throws XMLEncodeException
	 */
	public static List<Object> listToOutput(Object object, String parentElementName, String elementName, String resourceName, AtomEncoder encoder) throws XMLEncodeException
	{
		// First get the list of output encoded Objects
		List<Object> result = new ArrayList<Object>();
		List<Object> objectList = getValueList(object, parentElementName, elementName, resourceName);
		for (Object o : objectList)
		{
			Object r = encoder.write(o);
			if (r != null) result.add(r);
		}
		
		// Return the list of written results
		return result;
	}

	/**
	 * Get the value to encode the Atom element, falling back to the request and config values
	 * 
	 * @param object				Incoming value to be processed
	 * @param parentElementName		The name of the parent element
	 * @param elementName	The name of the element being processed
	 * @param resourceName	The resource name being processed
	 * @return the normalized value or null
	 * @throws XMLEncodeException
	 */
	public static Object getValue(Object object, String parentElementName, String elementName, String resourceName, AtomEncoder encoder) throws XMLEncodeException
	{
		Object normalizedObject = encoder.normalize(object);
		if (normalizedObject == null)
		{
			Object o = GlobalContext.zget("/request/atom/" + parentElementName + "#" + elementName, GlobalContext.zget(AtomUtils.config_resource_atom(resourceName) + "/" + parentElementName + "#" + elementName,  GlobalContext.zget("/config/atom/" + parentElementName + "#" + elementName, null)));
			normalizedObject = encoder.normalize(o);
		}
		return normalizedObject;
	}

	/**
	 * Get the value as a list, with the request and config values appended
	 * 
	 * @param object				Incoming value to be processed
	 * @param parentElementName		The name of the parent element
	 * @param elementName	The name of the element being processed
	 * @param resourceName	The resource name being processed
	 * @return the list of values
	 * @throws XMLEncodeException
	 */
	public static List<Object> getValueList(Object object, String parentElementName, String elementName, String resourceName) throws XMLEncodeException
	{
		List<Object> normalizedList = new ArrayList<Object>(normalizeList(object));
		Object o = GlobalContext.zget("/request/atom/" + parentElementName + "#" + AtomUtils.plural(elementName), GlobalContext.zget(AtomUtils.config_resource_atom(resourceName) + "/" + parentElementName + "#" + AtomUtils.plural(elementName),  GlobalContext.zget("/config/atom/" + parentElementName + "#" + AtomUtils.plural(elementName), null)));
		normalizedList.addAll(normalizeList(o));
		return normalizedList;
	}

	/**
	 * Turns a list or an array into a list; anything else gives an empty list
	 * 
	 * @param object Object to be normalized
	 * @return A normalized object list
	 */
	private static List<Object> normalizeList(Object object) {
		List<Object> result;
		if (object instanceof List)
		{
			result = (List<Object>) object;
		}
		else if (object instanceof Object[])
		{
			result = new ArrayList<Object>();
			Object[] array = (Object[]) object;
			for (int i = 0; i < array.length; i++)
			{
				result.add(array[i]);
			}
		}
		else {
			result = new ArrayList<Object>();
		}
		return result;
	}
	
	/**
	 * Gets the last modification date of a file
	 * 
	 * @param templatePath Path to the file
	 * @return the last modification date, or null if the file does not exist
	 * @throws XMLEncodeException 
	 */
	protected static Date fileLastModified(String templatePath) throws XMLEncodeException
	{
		File lastModFile = VDirectory.getVFile(templatePath);
		if (lastModFile != null && lastModFile.exists())
		{
			return new Date(lastModFile.lastModified());
		}
		return null;
	}
	
	
	/**
	 * Is the attribute structured with java template indicator
	 * 
	 * @param object - The object to be inspected
	 * @return a boolean indicator of whether this is a template
	 */
	private static Boolean isTemplate(Object object)
	{
		return object instanceof String && ((String) object).endsWith(".gt");
	}
	
	/**
	 * Process the java template
	 * 
	 * @param object Object to be processed by java template
	 * @return either the content of the template or null
	 * @throws XMLEncodeException 
	 */
	protected static String template(Object object) throws XMLEncodeException
	{
		return isTemplate(object) ? invokeTemplate((String) object) : null;
	}
	
	/**
	 * Invokes a template under app/views and returns its output
	 * 
	 * @param templatePath Path to the template
	 * @return the template output, or null
	 * @throws XMLEncodeException 
	 */
	private static String invokeTemplate(String templatePath) throws XMLEncodeException
	{
		// Set up design-by-contract loggint
		final String METHOD_NAME = "invokeTemplate";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { templatePath });
		}

		// Formate the complete path
		StringBuilder completePath = new StringBuilder();
		completePath.append("app/views");
		if (templatePath.charAt(0) != '/') completePath.append('/');
		completePath.append(templatePath);

		// Initialize the error Message
		String errorMessage = "Error occurred invoking template named: ";
		
		try
		{
			// Get the template
			File templateFile = VDirectory.getVFile(completePath.toString());
			if (templateFile == null)
				return null;
			
			// Invoke the template
			Writable content = GroovySupport.invokeTemplate(templateFile);
			
			// Write return value
			StringWriter stringWriter = new StringWriter();
			return content == null ? null : content.writeTo(stringWriter).toString();
		}

		// Log exception
		catch (IOException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "invokeTemplate", errorMessage + " {0}.   " + e.getMessage(), new Object[] { templatePath });
			}
			throw new XMLEncodeException(errorMessage + templatePath + ";  " + e.getMessage(), e);
		}
		
		// Log exiting
		finally {
			if (logger.isLoggable(Level.FINER))
			{
				logger.exiting(CLASS_NAME, METHOD_NAME);
			}
		}
	}

	/**
	 * Process a custom converter that is implemented specific to the data type
	 * 
	 * @param object Object to be encoded
	 * @param elementName Element Name for the resource
	 * @param writer The writer where XML is sent
	 * @return true if a custom converter wrote the object
	 * @throws XMLEncodeException
	 */
	protected static boolean customEncode(Object object, String elementName, Writer writer, AtomEncoder encoder) throws XMLEncodeException
	{
		// Set up design-by-contract loggint
		final String METHOD_NAME = "customEncode";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}
		
		// Initialize the return object
		Converter customConverter;
		
		// Check for a custom handler
		if (object != null && (customConverter = ConverterFactory.getConverter(object, elementName)) != null)
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invoking customConverter.write( {1}, {2} {3} )", new Object[] { object, elementName});
			}
				
			// What the Atom writer holds goes out first, then the converter writes on the same writer
			((AtomEncoderImpl) encoder).getAsw().flush();
			customConverter.write(object, elementName, new AtomXmlEncoder(writer, encoder));

			// Return true, if the custom converted handled this method
			return true;
		}

		// Return false, if a custom converter was not found
		return false;
	}


	/**
	 * Fetches Atom content from an http URL and copies it to the writer
	 * 
	 * @param object Object to be used as content
	 * @param writer The writer where content is sent
	 * @return true if the content was written
	 */
	protected static boolean atomContentUrl(Object object, Writer writer) {
		// Set up design-by-contract loggint
		final String METHOD_NAME = "atomContentUrl";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}
		
		// Initialize the default return value
		boolean success = false;
		
		// Check the atomContentUrl
		if (object instanceof String)
		{
			// Get the URL
			String s = (String) object;
			if (s.startsWith("http://"))
			{
				try
				{
					// Do the get
					Connection.Response response = Connection.doGET(s);
					String status = response.getResponseStatus();
					List<Object> contentType = response.getResponseHeader("Content-Type");
					if ("200".equals(status) && contentType != null && "application/atom+xml".equals(contentType.get(0).toString()))
					{
						// Store the results and set the status
						GlobalContext.zput("/request/headers/out/Content-Type", "application/atom+xml");
						Writer localWriter = writer;
						String temp = response.getResponseBodyAsString();
						localWriter.write(temp);
						localWriter.flush();
						success = true;
					}
				}
				catch (IOException e)
				{
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, e.getMessage());
					}
				}
				catch (ConnectionException e)
				{
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, e.getMessage());
					}
				}
			}
		}
		
		return success;
	}

	

}
