package zero.xoxo.internal;

import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xml.codec.internal.XmlEncoder;

/**
 * <title>Xoxo Encoder Implementation.</title>
 *
 * The <code>XoxoEncoder</code> class encodes an object hierarchy
 * as Xoxo-structured XHTML.
 * 
 * <xxl>
 *   <head>
 *   <title>zero.xoxo.internal.XoxoEncoder</title>
 *   </head>
 * 	 <body>
 * 	 	<p>
 * 	 		The <code>zero.xoxo.internal.XoxoEncoder</code> class provides 
 * 	 		a fine-grained level of detail for the encoding of an Xoxo-structured
 *  		hierarchy type.
 * 	 	</p>
 * 	 	<h1>Architectural Overview</h1>
 * 	 	<p>
 * 	 		The <code>XoxoEncoder</code> class closely follows the XMLStreamWriter-Design 
 * 	 		and extends the {@link zero.xml.codec.internal.XmlEncoder}
 * 	 		implementation type. It is a low-level Encoder for the Xoxo Structured
 *	 		Hierarchy Convention.
 * 	 	</p>
 * 	 </body>
 * </xxl>
 * 
 */
public class XoxoEncoder extends XmlEncoder
{
	private static final String CLASS_NAME = XoxoEncoder.class.getCanonicalName();
	
	private static final Logger logger     = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/**
	 * Initializes a new instance of the <code>XoxoEncoder</code> implementation type
	 * using the specified <code>XMLStreamWriter</code>.
	 * 
	 * @param streamWriter <code>XMLStreamWriter</code>
	 * @throws XMLEncodeException <ul><li>if an error occurred on instantiation.</li></ul>
	 */
	public XoxoEncoder(final XMLStreamWriter streamWriter) throws XMLEncodeException
	{
		super(streamWriter);
		
		final String METHOD_NAME = "XoxoEncoder";
		if (logger.isLoggable(Level.FINER))
		{    
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { streamWriter });	
	        logger.exiting(CLASS_NAME, METHOD_NAME, this);	
		}

	}


	/**
	 * Initializes a new instance of the <code>XoxoEncoder</code> implementation type
	 * using the specified <code>Writer</code>.
	 * 
	 * @param writer <code>Writer</code>
	 * @throws XMLEncodeException <ul><li>if an error occurred on instantiation.<li></ul>
	 */
	public XoxoEncoder(final Writer writer) throws XMLEncodeException
	{
		super(writer);
		
		final String METHOD_NAME = "XoxoEncoder";
		if (logger.isLoggable(Level.FINER))
		{      
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { writer });	
	        logger.exiting(CLASS_NAME, METHOD_NAME, this);	
		}
	}

	
	/**
	 * Initializes a new instance of the <code>XoxoEncoder</code> implementation type
	 * using the specified <code>OutputStream</code>.
	 * 
	 * @param os <code>OutputStream</code>
	 * @throws XMLEncodeException <ul><li>if an error occurred on instantiation.<li></ul>
	 */
	public XoxoEncoder(final OutputStream os) throws XMLEncodeException
	{
		super(os);

		final String METHOD_NAME = "XoxoEncoder";
		if (logger.isLoggable(Level.FINER))
		{    
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { os });	
	        logger.exiting(CLASS_NAME, METHOD_NAME, this);	
		}
	}
	

	/* ------------------------- [Encoder Methods] ---------------------------- */

	@Override
	public Object write(Object object, String elementName) throws XMLEncodeException
	{
		
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
		{      
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object, elementName });	
		}
		
		try
		{
			// Write Xoxo Hierarchy
		    writeXoxo(object, elementName);    

		    // write always returns null; its only effect is the output written to the stream.
		    return null;
		}
		finally // Clean-up
		{
	        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);	
		}

	}
	

	public void writeXoxo(Object object, String elementName) throws XMLEncodeException
	{
		if (elementName == null)
		{
			// A null name defaults the wrapper to div.
			elementName = "div";
		}
		
	    try
	    {
	    	// <div xmlns="...">
	        writeStartElement(elementName);    
	        // Declaring XHTML as the default namespace on the wrapper puts every nested element in
	        // that namespace.
	        writeDefaultNamespace("http://www.w3.org/1999/xhtml");
	        
	        // <ol class="xoxo">
	        writeStartElement("ol");    
	        // The class attribute marks this ordered list as the outline root; the decoder reads
	        // its first li.
	        writeAttribute("class", "xoxo");
	        
	        // <li>
	        writeStartElement("li");   

	        // The value must be the only child of this li, because the decoder reads just li's
	        // first child.
	        writeObject(object);
	        
	        // </li>
	        writeEndElement();
	        
	        // </ol>
	        writeEndElement();
	        
	        // </div>
	        if (elementName != null)
	        {
	        	// Three end calls match the three start calls (li, ol and the wrapper) in reverse
	        	// order.
	        	writeEndElement();
	        }
	    }
	    catch (XMLStreamException e)
	    {
	        // A stream error is rethrown to the caller as an XMLEncodeException.
	        throw new XMLEncodeException(e);
	    }
	    
	}

	
	
	public void writeObject(Object object) throws XMLEncodeException
	{
		try
		{
			// Map is tested before Collection. Types not listed here, and null, write nothing and
			// leave an empty li.
			if (object instanceof Map)
			{
				writeMap((Map)object);
			}
			else if (object instanceof Collection)
			{
				writeCollection((Collection)object);
			}
			else if (object instanceof String)
			{
				writeCharacters((String)object);
			}
			else if (object instanceof Number) 
			{
				// Numbers, dates and booleans are written through toString, and they decode back
				// as Strings.
				writeCharacters(object.toString());
			}
			else if (object instanceof Date)
			{
				writeCharacters(object.toString());
			}
			else if (object instanceof Boolean)
			{
				writeCharacters(object.toString());
			}
		}
		catch (XMLStreamException e)
		{
			throw new XMLEncodeException(e);
		}
	}
	

	
	public void writeCollection(Collection<Object> collection) throws XMLEncodeException
	{
		try 
		{
			// Each element goes into its own li in the collection's iteration order, which the
			// decoded List keeps.
			writeStartElement("ul");
			
			for (Object o : collection)
			{
				writeStartElement("li");
				
				writeObject(o);
				
				writeEndElement();
			}
			
			writeEndElement(); 
		} 
		catch (XMLStreamException e) 
		{
			throw new XMLEncodeException(e);
		}
	}
	

	
	public void writeMap(Map<String, Object> map) throws XMLEncodeException
	{
		try 
		{
			// Every entry is written as a dt followed by its dd; the decoder depends on this
			// strict alternation to pair keys with values.
			writeStartElement("dl");
			
			for (Map.Entry<String,Object> entry : map.entrySet())
			{
				writeStartElement("dt");
				    // Recurrence
					writeCharacters(entry.getKey());
					
					// End Key
				writeEndElement();
				
				writeStartElement("dd");
					// Recurrence
					writeObject(entry.getValue());
					
			    // End Value
				writeEndElement();
			}
			
		    // End Map
			writeEndElement();
		} 
		catch (XMLStreamException e) 
		{
			throw new XMLEncodeException(e);
		}
		
	}

	
	/**
	 * To-be-implemented: Special case Class for HyperText. 
	 * @param map
	 * @return
	 * @throws XMLEncodeException
	 */
    
	private Map<String,Object> writeHyperText(Map<String, Object> map) throws XMLEncodeException
    {
		try 
		{
			if (map.keySet().contains("href")) 
			{
				String href = (String)map.get("href");
				String text = href;
				
				if (map.keySet().contains("text"))
				{
					text = (String)map.get("text");
					map.remove("text");
				}
				
				// HyperText URL
				URL u = new URL(href);
				
				// Write <a href="...>
				writeStartElement("a");          
					writeAttribute("href", u.toString());
					
					writeCharacters(text);

				// Close Href Element
				writeEndElement();
				
				
				// Remove in-Map href Entry
	        	map.remove("href");
			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		catch (XMLStreamException e) 
		{
			e.printStackTrace();
		}
		

    	return map;
    }
    

}
