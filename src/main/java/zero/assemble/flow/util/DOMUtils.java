/*
 * Builds DOM nodes from an existing Node, a StAX event reader or an XML string, and deep-copies
 * nodes into new documents. One namespace-aware, non-validating DocumentBuilderFactory, set up
 * when the shared instance is created, gives a new DocumentBuilder to each cloneNode and string
 * parse. Event readers are written into a DOMResult from XSLTUtils through the StAX output factory
 * of StAXUtils, and the reader is then closed.
 */
package zero.assemble.flow.util;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zero.assemble.flow.stream.utils.StAXUtils;

/**
 * Helper class for DOM operations.
 */
public class DOMUtils {

	private static final String CLASS_NAME = DOMUtils.class.getCanonicalName ();
	private static final Logger logger = Logger.getLogger (CLASS_NAME);

	/**
	 * Static fields initialise in text order, so the logger above already exists when this
	 * constructor runs and logs.
	 */
	public static final DOMUtils instance = new DOMUtils ();

	private DocumentBuilderFactory documentBuilderFactory = null;

	/**
	 * Constructs an instance of DOMUtils.
	 */
	protected DOMUtils () {
		super ();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();

		// Enable namespace, but disable validation.
		dbf.setNamespaceAware (true);

		dbf.setValidating (false);

		// Do not resolve external entities or load external DTDs.
		try {
			// If the parser does not know one of these features, setFeature throws, the remaining
			// features in this block are not set, and the factory is still kept.
			dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			logger.log (Level.SEVERE, ex.getMessage (), ex);
		}

		documentBuilderFactory = dbf;

	}

	/**
	 * Accessor of the DocumentBuilder for DOM2 parsers
	 * 
	 * @return the DocumentBuilder for DOM2 parsers
	 */
	public DocumentBuilder getDocumentBuilder() {
		try {
			// Each call makes a new builder, so callers do not share builder state.
			return documentBuilderFactory.newDocumentBuilder ();
		} catch (ParserConfigurationException ex) {
			logger.log (Level.SEVERE, ex.getMessage (), ex);
			// The checked exception is logged and then rethrown unchecked, so callers need no
			// throws clause.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Deep clone a node.
	 * 
	 * @param node  The node to be cloned
	 * @return The cloned node
	 */
	public Node cloneNode (Node node) {
		// The DOM rejects importing a whole Document, so its root element is copied instead.
		if (node instanceof Document) {
			node = ((Document)node).getDocumentElement();
		}

		Document newDoc = getDocumentBuilder().newDocument();
		// importNode copies the subtree into newDoc but leaves it unattached; the next line makes
		// it the root element, so the returned node has newDoc as owner and parent.
		Node result = newDoc.importNode(node, true);
		newDoc.appendChild (result);
		return result;
	}

	/**
	 * @param object - the input object
	 * @return Node object
	 */
	public Node getNode (Object object) {
		Node result = null;

		// The node is returned as it is, not copied.
		if (object instanceof Node) {
			result = (Node) object;
		} else if (object instanceof XMLEventReader) {

			XMLEventReader reader = (XMLEventReader) object;

			DOMResult domResult = XSLTUtils.instance.createDOMResult();
			try {
				XMLEventWriter ew =  StAXUtils.instance.getOutputFactory().createXMLEventWriter(domResult);
				// Copies every event the reader still has into the DOM result.
				ew.add (reader);
				// Flushing before reading domResult ensures all buffered events have reached the
				// DOM.
				ew.flush ();
			} catch (XMLStreamException ex) {
				throw new RuntimeException(ex);
			} finally {
				try {
					// Runs on success and on failure; if close throws, that exception takes the
					// place of any earlier one.
					reader.close ();
				} catch (XMLStreamException e) {
					throw new RuntimeException(e);
				}
			}
			result = domResult.getNode();
			// The root element is returned, as in the String branch.
			if (result instanceof Document) {
				result = ((Document)result).getDocumentElement();
			}

		} else if (object instanceof String) {

			InputSource source = new InputSource (new StringReader ((String) object));

			try {
				// The string must be a whole well-formed XML document; any parse failure is
				// wrapped as a RuntimeException.
				result = getDocumentBuilder().parse (source).getDocumentElement ();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			throw new IllegalArgumentException ("Can not create a DOM node from type '" + object.getClass().getCanonicalName() + "'");
		}
		return result;
	}
}
