/*
 * Builds XSLT Transformers from a stylesheet fetched over HTTP, from a string, or from any Source,
 * and serializes DOM nodes to a Writer. createTransformer uses a new TransformerFactory each time.
 * It wraps the factory's error listener so every warning and error is logged, and so errors are
 * thrown again, which makes a bad stylesheet fail. Instance methods reached through the shared
 * instance return DOMResults backed by new documents from DOMUtils' builder.
 */
package zero.assemble.flow.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

import zero.core.connection.Connection;

public class XSLTUtils {
	private static final String CLASS_NAME = XSLTUtils.class.getCanonicalName();     
    private static final Logger logger = Logger.getLogger(CLASS_NAME, XSLTUtils.class.getPackage().getName() + ".messages");
    
	public static final XSLTUtils instance = new XSLTUtils();
	
	protected XSLTUtils() {}
    
   /**
    * Create a instance of Transformer based on the URL of XSLT file
    * @param absoluteURL Specify the URL of XSLT file
    * @return Return a instance of Transformer
    * @throws Exception
    */
    public static Transformer createTransformer(final String absoluteURL) throws Exception{
    	// The fetch goes through HTTPUtils, so redirects are followed and 4xx or 5xx responses
    	// throw before any parsing.
    	Connection.Response response = HTTPUtils.invoke(Connection.Operation.GET, absoluteURL, null, null);
		InputStream is = response.getResponseBodyInputStream();
		// The URL is the system id, so relative xsl:import and xsl:include references resolve
		// against it.
		StreamSource xslSource = new StreamSource(is, absoluteURL);
		return createTransformer(xslSource);
    }
     
    /**
     * Create a instance of Transformer based on a string of XSLT style sheet
     * @param styleSheet Specify the string of XSLT style sheet
     * @return Return a instance of Transformer
     * @throws Exception
     */
    public static Transformer createTransformerFromStyleSheet(final String styleSheet) throws Exception{
    	// This source has no system id, so relative references in the stylesheet have no base URI.
    	StreamSource xslSource = new StreamSource(new StringReader(styleSheet));
		return createTransformer(xslSource);
    }
    
    private static final String VERSION_WARNING = "http://saxon.sf.net/feature/version-warning";
    
    public static Transformer createTransformer(final Source xslSource) throws Exception {
    	TransformerFactory tFactory = TransformerFactory.newInstance();
    	String className = tFactory.getClass().getName();
    	// The Saxon-only attribute is set only on Saxon factories, because other factories may
    	// reject an attribute they don't know.
    	if (className.startsWith("net.sf.saxon.")) {
    		tFactory.setAttribute(VERSION_WARNING, false);
    	}    	
    	try {
    		// A factory that does not support this property throws IllegalArgumentException. That
    		// is logged at FINE and creation goes on without it.
    		tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    	} catch (IllegalArgumentException ex) {
    		logger.logp(Level.FINE, CLASS_NAME, "createTransformer", ex.getMessage(), ex);
    	}
    	
    	ErrorListener errorListener = tFactory.getErrorListener();
    	// The listener is wrapped only if it is not already a delegate, so messages are not logged
    	// twice.
    	if(!(errorListener instanceof XSLTErrorListenerDelegate)){
    		ErrorListener errorListenerDelegate = new XSLTErrorListenerDelegate(errorListener); 
    		tFactory.setErrorListener(errorListenerDelegate);
    	}
    	
        return tFactory.newTransformer(xslSource);
    }
    
    /**
     * Logs each message at WARNING and forwards it to the wrapped listener. error and fatalError
     * then throw the exception even if the wrapped listener returned normally; warning does not.
     */
    private static class XSLTErrorListenerDelegate implements ErrorListener {
    	private ErrorListener defaultErrorListener;
    	
		public XSLTErrorListenerDelegate(ErrorListener errorListener) {	
			defaultErrorListener = errorListener;
		}

		public void error(TransformerException te) throws TransformerException {			
			logger.logp(Level.WARNING, CLASS_NAME + "$XSLTErrorListenerDelegate", "error", "WARN_XSLT_TRANSFORMER", te);			
			defaultErrorListener.error(te);
			throw te;
		}

		public void fatalError(TransformerException te) throws TransformerException {			
			logger.logp(Level.WARNING, CLASS_NAME + "$XSLTErrorListenerDelegate", "fatalError", "WARN_XSLT_TRANSFORMER", te);						
			defaultErrorListener.fatalError(te);
			throw te;
		}

		public void warning(TransformerException te) throws TransformerException {			
			logger.logp(Level.WARNING, CLASS_NAME + "$XSLTErrorListenerDelegate", "warn", "WARN_XSLT_TRANSFORMER", te);						
			defaultErrorListener.warning(te);
		}
    }
    
    /**
     * A fragment root can hold several top-level nodes, which a Document root cannot.
     */
    public DOMResult createDOMResultForFragment(){
    	return new DOMResult(DOMUtils.instance.getDocumentBuilder().newDocument().createDocumentFragment());
    }
    
    public DOMResult createDOMResult(){
    	return new DOMResult(DOMUtils.instance.getDocumentBuilder().newDocument());
    }
    
    public static void serialize(Writer writer, Node node){
    	serialize(writer, node, null);
    }
    
    /**
     * A null properties argument means no XML declaration and indented output. Properties that are
     * given replace those defaults completely. The transformer has no stylesheet, so it copies the
     * node as it is. A TransformerException is rethrown as a RuntimeException.
     */
    public static void serialize(Writer writer, Node node, Properties properties) {    	
        try {
    		TransformerFactory tFactory = TransformerFactory.newInstance(); 
    		Transformer transformer = tFactory.newTransformer();
    		if(properties == null){
    			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    		}else
    			transformer.setOutputProperties(properties);
    		
    		DOMSource source = new DOMSource(node);
    		StreamResult sResult = new StreamResult(writer);
			transformer.transform(source, sResult);

		} catch (TransformerException te){
			throw new RuntimeException(te);
		}
    }
}
