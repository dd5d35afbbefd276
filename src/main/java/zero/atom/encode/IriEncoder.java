/*
 * Writes the icon, logo or id element from a string that normalize runs through
 * AtomEncoderUtils.template and wraps in an IRI. write chooses the stream writer method from
 * elementName and flushes the stream every time, even when nothing was written.
 */
package zero.atom.encode;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.i18n.iri.IRI;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

public class IriEncoder extends AtomEncoderImpl {
	
	private static final String CLASS_NAME = EntryEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
	
	public IriEncoder(AtomEncoderImpl parentEncoder, String elementName) {
		super(parentEncoder, elementName);
	}
	
	public IriEncoder(Writer writer, Boolean createDocument, Boolean indent,
			String parentElementName, String elementName, String resourceName) {
		super(writer, createDocument, indent, parentElementName, elementName,
				resourceName);
	}

	public Object normalize(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		IRI result = null;
		
		if (object == null) {
			//nothing to do
		} else if (object instanceof String) {
			// When template gives null, the raw string is used.
			String s = AtomEncoderUtils.template(object);
			s = (s != null) ? s : (String)object;
			IRI iri = new IRI(s);
			result = iri;
		} else {			
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: iri, " + object);
			// Any non-string, including an IRI object, is rejected.
			throw new XMLEncodeException("Invalid data structure for element type: iri, " + object);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
	}
	
	public Object write(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		String s = null;
		final IRI iri = (IRI)AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
		
		// Names match ignoring case, so "Logo" writes a logo; any other element name writes
		// nothing and leaves s null.
		if ((iri != null) &&
			(elementName != null) ) {
			s = iri.toString();
			if (elementName.equalsIgnoreCase("icon"))
				asw.writeIcon(iri);
			else if (elementName.equalsIgnoreCase("id"))
				asw.writeId(iri);
			else if (elementName.equalsIgnoreCase("logo"))
				asw.writeLogo(iri);
			else
				s = null;
		}

		// Flush the stream to force the output (a top-level element has no feed or entry to flush it)
		asw.flush();

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[]{s});
		
		// Returns the IRI's string form only when an element was written, else null.
		return s;
	}
}
