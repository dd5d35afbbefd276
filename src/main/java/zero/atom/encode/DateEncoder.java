package zero.atom.encode;

import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.AtomDate;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

public class DateEncoder extends AtomEncoderImpl {
	
	// Set up design-by-contract logging
	private static final String CLASS_NAME = DateEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	/**
	 * Creates a DateEncoder
	 * 
	 * @param parentEncoder the parent encoder
	 * @param elementName - name of element being encoded
	 */
	public DateEncoder(AtomEncoderImpl parentEncoder, String elementName)
	{
		super(parentEncoder, elementName);
	}

	/**
	 * Creates a DateEncoder
	 * 
	 * @param writer - The writer where the atom will be written
	 * @param createDocument - Whether a document is created
	 * @param indent - Indent the output
	 * @param parentElementName - The name of the parent element
	 * @param elementName - name of element being encoded
	 * @param resourceName - The name of the resource being processed
	 */
	public DateEncoder(Writer writer, Boolean createDocument, Boolean indent, String parentElementName, String elementName, String resourceName)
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
		Date result;
		
		// Normalize the incoming value
		if (object == null)
		{
			result = null;
		}
		else if (object instanceof Integer)
		{
			result = new Date(((Integer) object).intValue());
		}
		else if (object instanceof Date)
		{
			result = (Date) object;
		}
		else if (object instanceof Calendar)
		{
			result = ((Calendar) object).getTime();
		}
		else if (object instanceof String)
		{
			// Convert if this value represents as file
			Date fileDate = AtomEncoderUtils.fileLastModified((String) object);
			
			// Store the file date or the genuine date
			if (fileDate != null)
			{
				result = fileDate;
			}
			else
			{
				String s = object.toString();
				AtomDate ad = new AtomDate(s);
				Date d = ad.getDate();
				result = d;
			}
		}
		else {
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: date, " + object);
			}
			throw new XMLEncodeException("Invalid data structure for element type: date, " + object);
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
	 * Writes the updated or published date element
	 * 
	 * @param object				Incoming value to be processed
	 * @return the written date, or null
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
		
		// Get the date
		Date result = (Date) AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
		if (result != null && elementName != null)
		{
			if (elementName.equalsIgnoreCase("updated"))
			{
				asw.writeUpdated(result);
			}
			else if (elementName.equalsIgnoreCase("published"))
			{
				asw.writePublished(result);
			}
			else
			{
				result = null;
			}
		}
		else
		{
			result = null;
		}
		
		// Flush the stream to force the output (a top-level element has no feed or entry to flush it)
		asw.flush();
		
		// Return value
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[] { result });
		}
		return result;
	}

}
