package zero.assemble.flow.stream.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * StAX Helper utilities
 */
public class StAXUtils {

	/**
	 * Logger name is the fully qualified class name.
	 */
	private static final String CLASS_NAME = StAXUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Shared instance whose factories are built and configured once in the constructor, so every
	 * caller gets the same configured factories.
	 */
	public static final StAXUtils instance = new StAXUtils();

	private XMLInputFactory inputFactory;
	private XMLOutputFactory outputFactory;

	/**
	 * The constructor for StAXUtils.
	 */
	protected StAXUtils () {
		super();

		// Any failure is only logged. Whichever factory was not yet assigned stays null, and its
		// getter then returns null.
		try {
			inputFactory = XMLInputFactory.newInstance();

			// Coalescing delivers adjacent character data as one event, so a text value is not
			// split across several reads. DTDs and external entities are turned off so input
			// cannot pull in outside content.
			inputFactory.setProperty ("javax.xml.stream.isCoalescing", Boolean.TRUE);
			inputFactory.setProperty ("javax.xml.stream.supportDTD", Boolean.FALSE);
			inputFactory.setProperty ("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);

			outputFactory = XMLOutputFactory.newInstance();
		} catch (Exception ex) {
			//
			// Log it
			//
			logger.log (Level.SEVERE, ex.getMessage (), ex);
		}
	}

	/**
	 * The XMLInputFactory instance with the default properties.
	 * 
	 * @return A factory for producing XML streams. It is the responsibility of the 
	 *        caller to close the stream after use.
	 */
	public XMLInputFactory getInputFactory () {
		return inputFactory;
	}

	/**
	 * The XMLOutputFactory instance.
	 * 
	 * @return A factory for producing XML streams. It is the responsibility of the
	 *        caller to close the stream after use.
	 */
	public XMLOutputFactory getOutputFactory () {
		return outputFactory;
	}

	/**
	 * A new XMLEventFactory instance.
	 * 
	 * @return factory for producing XML event objects.
	 */
	public XMLEventFactory getEventFactory () {
		// Creates a new factory on every call instead of caching one.
		return XMLEventFactory.newInstance();
	}
}
