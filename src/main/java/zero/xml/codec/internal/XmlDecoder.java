/*
 * Turns XML from an InputStream, a String (encoded as UTF-8 bytes) or a Reader into plain Java
 * values: strings, maps and lists. decode either hands the raw input to a custom Converter
 * configured for the requested class, or parses it into a DOM tree and converts that with
 * toXmlObject. A text-only element becomes its text, or a map holding "#text" and its attributes.
 * Any other element becomes a map from child tag names to converted values, with repeated names
 * gathered into lists and attributes under "#"-prefixed keys. Example: <a id="1">x</a> gives
 * {"#text":"x","id":"1"}, while <a id="1"><b>x</b></a> gives {"b":"x","#id":"1"}.
 */
package zero.xml.codec.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zero.core.logging.LogHelper;
import zero.xml.codec.Converter;
import zero.xml.codec.exceptions.XMLDecodeException;

public class XmlDecoder {

	private static final String CLASS_NAME                 = XmlDecoder.class.getCanonicalName();
	private static final Logger logger                     = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/**
	 * Class passed to the most recent decode call; null when none was given.
	 */
	protected Class clazz;
	/**
	 * Exactly one of the stream and the reader is set by the constructors, and input() prefers the
	 * stream.
	 */
	protected InputStream _inputStream;
	protected Reader _reader;
	/**
	 * builder() returns this when it is non-null instead of creating a new builder.
	 */
	protected DocumentBuilder _builder;

	public Object input() {
		return _inputStream != null ? _inputStream : _reader;
	}

	/**
	 * Hook for the value handed to a custom converter; by default it is the same raw, unparsed
	 * input that the built-in path would parse.
	 */
	public Object customConverterInput() {
		return input();
	}

	public DocumentBuilder builder() throws XMLDecodeException {
		try {
			if (_builder != null) {
				return _builder;
			}
			// external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			// This feature name is specific to Apache Xerces; a factory that does not support a
			// feature throws ParserConfigurationException, which reaches the caller as an
			// XMLDecodeException.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XMLDecodeException(e);
		}
	}
	
	public XmlDecoder(InputStream inputStream) throws XMLDecodeException {
		final String METHOD_NAME = "XmlDecoder";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
					new Object[] { inputStream });
		}
		this._inputStream = inputStream;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME,this);
		}
	}
	
	public XmlDecoder(String string) throws XMLDecodeException {
		final String METHOD_NAME = "XmlDecoder";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
					new Object[] { string });
		}
		// The string is turned into UTF-8 bytes so it takes the same stream path as byte input; a
		// null string throws NullPointerException.
		this._inputStream = new ByteArrayInputStream(string.getBytes(Charset.forName("UTF-8")));

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME,this);
		}
	}

	
	public XmlDecoder(Reader reader)  throws XMLDecodeException{
		final String METHOD_NAME = "XmlDecoder";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
					new Object[] { reader });
		}
		
		this._reader =  reader;
		if (logger.isLoggable(Level.FINER)) {logger.exiting(CLASS_NAME, METHOD_NAME,this);}
	}

	public Object decode() throws XMLDecodeException {
		return decode((String) null, (Class) null);
	}

	public Object decode(Class clazz) throws XMLDecodeException {
		return decode((String) null, clazz);
	}
	
	public Object decode(String elementName) throws XMLDecodeException {
		return decode(elementName, (Class) null);
	}
	
	/**
	 *
	 * @param elementName element to decode, or null for the document element
	 * @param clazz class used to look up a registered custom converter, may be null
	 * @return {Object} top object represented by the input xml.
	 * @throws XMLDecodeException
	 */
	public Object decode(String elementName, Class clazz) throws XMLDecodeException {
		final String METHOD_NAME = "decode";
		if (logger.isLoggable(Level.FINER)) {logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { clazz, elementName });	}
		
		Object result = null;		
		/* check for custom converters */
		this.clazz = clazz;
		Converter customConverter;
		// The converter lookup uses the class name only, without the derived-type search, and with
		// a null clazz the built-in conversion is always used.
		if (clazz != null && (customConverter = ConverterFactory.getConverterFromName(clazz.getName(), elementName)) != null) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger,Level.FINE, CLASS_NAME, "toObject", "Invoking customConverter.toObject: elementNode: {1} elementName: {2}",new Object[]{elementName});
			}
			// The custom converter gets the raw input and does its own parsing.
			result =  customConverter.toObject(customConverterInput(), elementName);
		} else {
			result =  toObject(input(), elementName);
		}
		
		if (logger.isLoggable(Level.FINER)) {logger.exiting(CLASS_NAME, METHOD_NAME, result);}
		return result;
	}


	/**
	 * input may be an Element, an InputStream or a Reader. For any other type parseElement returns
	 * null, and toXmlObject then throws NullPointerException when it reads the element.
	 */
	public Object toObject(Object input, String elementName) throws XMLDecodeException {
		final String METHOD_NAME = "toObject";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { input, elementName });
		}

		Object result = null;
		try {
			result = toXmlObject(parseElement(input),elementName);
		} finally {
			if (logger.isLoggable(Level.FINER)) {logger.exiting(CLASS_NAME, METHOD_NAME,result);}
		}
		return result;
	}


	protected Element parseElement(Object input) throws XMLDecodeException{
		try {

			// An Element is used as is; streams and readers are parsed in full and their document
			// element is returned. Parse and I/O errors are wrapped in XMLDecodeException.
			return input instanceof Element ?
					(Element) input :
					input instanceof InputStream ?
						builder().parse((InputStream)input).getDocumentElement() :
					input instanceof Reader ?
						builder().parse(new InputSource((Reader)input)).getDocumentElement() :
						null;

		} catch (SAXException e) {
			throw new XMLDecodeException(e);
		} catch (IOException e) {
			throw new XMLDecodeException(e);
		}
	}

	/**
	 * getElementsByTagName finds matching descendants at any depth, in document order. Each match
	 * is converted with its own tag as elementName, so no further search happens, and no match
	 * gives an empty list.
	 */
	protected List<Object> toXmlObjectList(Element elementNode, String elementName){
		NodeList nodeList = elementNode.getElementsByTagName(elementName);
		List<Object> list = new ArrayList<Object>();

		for(int i=0; i<nodeList.getLength(); i++){
			list.add(toXmlObject((Element) nodeList.item(i),elementName));
		}

		return list;
	}


	protected Object toXmlObject(Element element) {
		return toXmlObject(element,null);
	}
	/**
	 * When elementName is given and differs from this element's tag, the first descendant with
	 * that tag in document order is converted instead; if there is none, the result is null.
	 */
	protected Object toXmlObject(Element element, String elementName) {
		Object result = null;


		if (elementName != null && !element.getTagName().equals(elementName)) {

			NodeList nl = element.getElementsByTagName(elementName);

			if (nl.getLength() == 0) {
				result = null;
				return result;
			} else {
				element = (Element) nl.item(0);
			}
		}

		// An element with no children gives null, and any attributes on it are dropped: <a
		// id="1"/> gives null.
		if (element.getFirstChild() == null) {
			result = null;
			return result;


		} else if (element.getFirstChild().getNodeName().equals("#text") && element.getElementsByTagName("*").getLength() == 0) {

			// This branch needs the first child to be text and no element descendants. Only that
			// first text node is read, so <a>x<!--c-->y</a> gives "x". <a><!--c-->x</a> falls to
			// the map branch and gives an empty map.
			Text node = (Text) element.getFirstChild();

			NamedNodeMap nnm = element.getAttributes();
			Integer nnmCount = nnm == null ? 0 : nnm.getLength();

			String text = node.getNodeValue();

			// With no attributes, the element collapses to its bare text string.
			if (nnmCount < 1) {
				return result = text;
			}

			Map<String, Object> map = new HashMap<String, Object>();

			// In this branch attribute names are stored without the "#" prefix that the map branch
			// adds.
			map.put("#text", text);

			for (int i = 0; i < nnmCount; i++) {
				Node n = nnm.item(i);
				map.put(n.getNodeName(), n.getNodeValue());
			}

			return result = map;
		} else {
			Map<String, Object> map = new HashMap<String, Object>();

			NodeList nl = element.getChildNodes();
			Integer nodeCount = nl == null ? 0 : nl.getLength();

			for (int i = 0; i < nodeCount; i++) {
				Node node = nl.item(i);
				// Text, whitespace and comments between child elements are skipped.
				if (!(node instanceof Element)) {
					continue;
				}
				String name = node.getNodeName();
				// Children are converted without an element name, and repeated tags are merged by
				// addToMap.
				addToMap(map, name, toXmlObject((Element) node));
			}

			NamedNodeMap nnm = element.getAttributes();
			Integer nnmCount = nnm.getLength();

				for (int i = 0; i < nnmCount; i++) {
					Node n = nnm.item(i);
					// The "#" prefix keeps an attribute apart from a child element with the same
					// name.
					map.put("#" + n.getNodeName(), n.getNodeValue());
			}

			// A map whose only key starts with "_list" is unwrapped to that key's value. Example:
			// <items><_list>a</_list><_list>b</_list></items> gives ["a","b"] rather than
			// {"_list":["a","b"]}. Any other child or any attribute keeps the map.
			for(String k : map.keySet()) {
				if (k.startsWith("_list") && map.keySet().size() == 1) {
					return result = map.get(k);
				}
			}
			return result = map;	
		}
	}

	/**
	 * The first value for a key is stored as is, a second turns it into a two-element list, and
	 * later ones are appended. If the first value was already a List, such as an unwrapped "_list"
	 * child, later siblings are appended into that same list instead of forming a nested one.
	 */
	protected void addToMap(Map<String, Object> map, String key, Object object) {
		if (!map.containsKey(key)) {
			map.put(key, object);
		} else {
			Object value = map.get(key);
			if (value instanceof List) {
				((List) value).add(object);
			} else {
				List<Object> list = new ArrayList<Object>();
				list.add(value);
				list.add(object);
				map.put(key, list);
			}
		}
	}
}
