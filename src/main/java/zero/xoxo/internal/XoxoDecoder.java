package zero.xoxo.internal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.internal.XmlDecoder;

/**
 * <title>Xoxo Decoder Implementation.</title>
 *
 * The <code>XoxoDecoder</code> class decodes an Xoxo-structured
 * XHTML document into an object hierarchy.
 */
public class XoxoDecoder extends XmlDecoder
{
	private static final String CLASS_NAME = XoxoDecoder.class.getCanonicalName();

	private static final Logger logger     = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	
	/**
	 * @param is <b>Type:</b> <code>InputStream</code> 
	 * @throws XMLDecodeException <ul><li>if the <code>InputStream</code> specified cannot be parsed.</li></ul>
	 * 
	 */
	public XoxoDecoder(final InputStream is) throws XMLDecodeException
	{
		super(is);
		
		final String METHOD_NAME = "XoxoDecoder";
		if (logger.isLoggable(Level.FINER))
		{      
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { is });	
	        logger.exiting(CLASS_NAME, METHOD_NAME, this);	
		}
	}

	/**
	 * Initializes a new instance of the <code>XoxoDecoder</code> implementation type for the specified string.
	 * 
	 * @param string <code>String</code>
	 * @throws XMLDecodeException <ul><li>if the specified <code>String</code> cannot be parsed.</li></ul>
	 * 
	 */
    public XoxoDecoder(final String string) throws XMLDecodeException
   {
		super(string);

		final String METHOD_NAME = "XoxoDecoder";
		if (logger.isLoggable(Level.FINER))
		{      
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { string });	
	        logger.exiting(CLASS_NAME, METHOD_NAME, this);	
		}

	}
	

	/* ------------------------- [Decoder Methods] ------------------------- */

    @Override
    public Object toObject(Object input, String elementName) throws XMLDecodeException
    {
  		final String METHOD_NAME = "toObject";
		if (logger.isLoggable(Level.FINER))
		{    
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { input, elementName });	
		}
	
		// 1. (extract) Element
	    Element elementNode = parseElement(input);
	    // When the root tag differs from the requested name, the first matching descendant in
	    // document order is used; if none matches, the result is null.
	    if (elementName != null &&
	    	!elementNode.getTagName().equals(elementName) )
	    {
	    	NodeList nl = elementNode.getElementsByTagName(elementName);
	    	if (nl.getLength() <= 0) return null;
	    	elementNode = (Element)nl.item(0);
	    }
		
	    
	    // 2. Extract li[0]
		NodeList nodeList = elementNode.getElementsByTagName("li");
    	// getElementsByTagName lists descendants in document order, so item 0 is the outermost li.
    	// For example, in ol > li > ul > li, item 0 is the li directly under ol.
    	if (nodeList.getLength() > 0)
	    {
    		Node li = nodeList.item(0);

	    	if (li != null)
	    	{
	    		// Convert Node Hierarchy to Object Hierarchy.
			    try
			    {
			    	// Only the first child is read, because the encoder writes the value as the
			    	// sole child of this li.
			    	Node node = li.getFirstChild();    // <dl/>, <ul/> or text
			    	return toXoxoObject(node);
			    }
			    catch (Exception e)
			    {
			    	// Any failure is logged at FINE and rethrown, so callers can tell it from an
			    	// absent value.
			    	if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Exception: {1} occurred decoding object: {0}", new Object[] { elementNode, e });
			    	throw e instanceof XMLDecodeException ? (XMLDecodeException) e : new XMLDecodeException(e);
			    }
	    	}
	    }
	    
	    // Return
        return null;
	}

	
	@SuppressWarnings("unchecked")
	public Object toXoxoObject(final Node node) throws XMLDecodeException
    {
  		final String METHOD_NAME = "toXoxoObject";
		if (logger.isLoggable(Level.FINER))
		{   
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { node });	
		}
		
	    // An empty element (a null value was written as nothing) has no child and decodes to null.
	    if (node == null) return null;
	    // The first child's name picks the type: dl becomes a Map, ul becomes a List, and anything
	    // else becomes its text.
	    String nodeName = node.getNodeName();
	    if ("dl".equals(nodeName))
	    {
	    	    // dt,dd,dt,dd ...
	    	return toMap(node);
	    }
	    else
	    if ("ul".equals(nodeName))
	    {
	    	return toList(node);
	    }
	    
	    // Numbers, dates and booleans were encoded with toString, so they come back as Strings;
	    // for example, Integer 42 decodes as "42".
	    return node.getTextContent();
    }
	
	
	public List<Object> toList(final Node node) throws XMLDecodeException
    {
  		final String METHOD_NAME = "toList";
		if (logger.isLoggable(Level.FINER))
		{     
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { node });	
		}
		
	    List<Object> list = new ArrayList<>();

	    NodeList nodeList = node.getChildNodes();
	    Integer nodeListLength = nodeList.getLength();
	    for (int i=0;i<nodeListLength;i++)
	    {
	    	// Each element child is taken to be an li whose first child holds the item value, and list
	    	// order follows child order.
	    	if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
	    	Node n = nodeList.item(i).getFirstChild();
	    	list.add(toXoxoObject(n));
	    }
	    
	    return list;
    }

	public Map<String,Object> toMap(final Node node) throws XMLDecodeException
    {
  		final String METHOD_NAME = "toMap";
		if (logger.isLoggable(Level.FINER))
		{     
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { node });	
		}
		
        // A HashMap keeps no entry order, and a repeated key keeps the value of its last dt/dd
        // pair.
        Map<String,Object> map = new HashMap<>();

	    NodeList nodeList = node.getChildNodes();
	    Integer nodeListLength = nodeList.getLength();
	    for (int i=0;i<nodeListLength;i++)
	    {
	    	if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
	    	// dt/dd, parse current node's first childnode
	    	Node n = nodeList.item(i).getFirstChild();
	    	String key = (n == null) ? "" : n.getTextContent();   // extract recursive key value.
	    	
	    	// Element children are read in pairs, a dt and the next dd; with dt,dd,dt,dd the loop
	    	// visits i=0,1 and then i=2,3.
	    	i++;         // move to next index for value
	    	while (i < nodeListLength && nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) i++;
	    	n = nodeList.item(i).getFirstChild();
	    	map.put(key, toXoxoObject(n));
	    }

        return map;
    }

}
