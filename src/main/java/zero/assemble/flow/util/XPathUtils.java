/*
 * Builds and evaluates XPath expressions using a per-request namespace context and the flow's
 * function resolver. It also supplies case-insensitive string extension functions and a generator
 * for keyword filter expressions. The namespace context lives in the global context and is created
 * lazily the first time it is asked for. Every evaluate method compiles against a new XPath, so
 * the context in place at that moment is used. generateFilterCondition turns comma-separated
 * keywords into containsIgnoreCase tests over the Atom title, author, content and summary, and can
 * AND them with a caller-supplied condition.
 */
package zero.assemble.flow.util;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.core.context.GlobalContext;

public class XPathUtils {
	public static final String REQUEST_FLOW_NAMESPACE_CONTEXT = "/request/flow/namespaceContext";
	
	/**
	 * All callers share one factory, and JAXP does not promise that XPathFactory is thread-safe.
	 * createXPath therefore locks it while creating an XPath.
	 */
	static XPathFactory factory = XPathFactory.newInstance();
	
	public static void setCurrentNamespaceContext(FlowNamespaceContext nsctx){
		GlobalContext.zput(REQUEST_FLOW_NAMESPACE_CONTEXT, nsctx);
	}
	
	public static FlowNamespaceContext getCurrentNamespaceContext(){
		// The context is created on first use and stored, so later calls in the same context see
		// the same prefix bindings.
		FlowNamespaceContext nsctx = (FlowNamespaceContext)GlobalContext.zget(REQUEST_FLOW_NAMESPACE_CONTEXT);
		if(nsctx == null){
			nsctx = new FlowNamespaceContext();
			setCurrentNamespaceContext(nsctx);
		}
		return nsctx;
	}
	
	public static XPath createXPath(){
        XPath xpath;
        synchronized(factory){
        	xpath = factory.newXPath();
        }
        xpath.setNamespaceContext(getCurrentNamespaceContext());
        xpath.setXPathFunctionResolver(FlowXPathFunctionResolver.instance);
        return xpath;	
	}
	
	public static XPathExpression createXPathExpression(String expression) throws XPathExpressionException{
		XPath xpath = createXPath();
		return xpath.compile(expression);
	}
	
	/**
	 * Converts the string result by content. "true" and "false" become Booleans and numeric text
	 * becomes a Double, so "3" gives 3.0. Anything else, such as "abc" or "", fails parseDouble
	 * and is returned as the string.
	 */
	public static Object evaluate(Object item, String expression) throws XPathExpressionException{
		String result = evaluateString(item, expression);
		if(result != null){
			try {
				if(result.equals("true")){
					return true;
				}else if(result.equals("false")) {
					return false;
				}else
					return Double.parseDouble(result);
			} catch (Exception ex){
				return result;
			}
		}else
			return result;
	}
	
	public static String evaluateString(Object item, String expression) throws XPathExpressionException{
		XPath xpath = createXPath();
        return xpath.evaluate(expression, item);		
	}
	
	public static boolean evaluateBoolean(Object item, String expression) throws XPathExpressionException{
		XPath xpath = createXPath();
		// Asking for XPathConstants.BOOLEAN uses XPath boolean conversion, so a non-empty node-set
		// counts as true.
		return (Boolean)xpath.evaluate(expression, item, XPathConstants.BOOLEAN);
	}
	
	public static NodeList evaluateNodeList(Object item, String expression) throws XPathExpressionException{
		XPath xpath = createXPath();
		return (NodeList)xpath.evaluate(expression, item, XPathConstants.NODESET);
	}
	
    /**
     * Lowercases the text of its single argument, which is converted with getText.
     */
    public static class LowerCase implements XPathFunction {
        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 1) {
                throw new XPathFunctionException("The extension XPath function 'toLowerCase' only allows one parameter!");
            }
            return getText(args.get(0)).toLowerCase();
        }
    }

    public static class UpperCase implements XPathFunction {
        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 1) {
                throw new XPathFunctionException("The extension XPath function 'toUpperCase' only allows one parameter!");
            }
            return getText(args.get(0)).toUpperCase();
        }
    }
    
    public static class ContainsIgnoreCase implements XPathFunction {
        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 2) {
                throw new XPathFunctionException("The extension XPath function 'containsIgnoreCase' only allows two parameters!");
            }
            String container = getText(args.get(0));
            String containee = getText(args.get(1));
            // Both sides are lowercased before the substring test, so an empty containee always
            // matches.
            return container.toLowerCase().contains(containee.toLowerCase());
        }
    }

    public static class EqualsIgnoreCase implements XPathFunction {
        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 2) {
                throw new XPathFunctionException("The extension XPath function 'equalsIgnoreCase' only allows two parameters!");
            }
            String arg1 = getText(args.get(0));
            String arg2 = getText(args.get(1));
            return arg1.equalsIgnoreCase(arg2);
        }
    }

    /**
     * Accepts the value types an XPath function can receive: String, Boolean, Double, Node or
     * NodeList. A NodeList gives the joined text of its nodes, skipping null text, and an empty
     * list gives "". Any other type throws.
     */
    public static String getText(Object arg) throws XPathFunctionException {
        if (arg instanceof String) {
            return (String) arg;
        }else if(arg instanceof Boolean){
        	return arg.toString();
        }else if(arg instanceof Double){
        	return arg.toString();
        } else if (arg instanceof Node) {
            return ((Node)arg).getTextContent();
        } else if (arg instanceof NodeList) {
        	NodeList list = (NodeList) arg;
        	StringBuilder buf = new StringBuilder();
        	for(int i = 0;i < list.getLength();i ++){
        		Node node = list.item(i);
        		String str = node.getTextContent();
        		if(str != null)
        			buf.append(str);
        	}
        	return buf.toString();
        } else {
            throw new XPathFunctionException("Could not convert argument type");
        }
    }
    
    /**
     * The keyword terms are wrapped in parentheses so that "and condition" applies to the whole
     * or-chain. If there is no condition and no non-blank keyword, this throws.
     */
    public static String generateFilterCondition(String keywords, String condition){
    	// Null when keywords are null or every keyword is blank.
    	String generalCondition = processKeyWords(keywords);
		
		String result = null;
		if(condition != null){
			if(generalCondition != null){
				// For example, keywords "a,b" with condition "x" give "(<eight containsIgnoreCase
				// terms>) and x".
				result = "(" + generalCondition + ")" + " and " + condition;
			}else{
				result = condition;
			}
		}else if(generalCondition != null){
			result = generalCondition;
		}else if(generalCondition == null){
			throw new RuntimeException("A 'condition' attribute or a 'keywords' attribute must be provided in filterFeed activity!");
		}
		
		return result;		
    }
    
    // Builds an XPath string literal; XPath has no escape syntax, so single quotes are spliced in with concat()
    private static String encodeString(String str){
    	// With no apostrophe a plain quoted literal is enough. Otherwise "don't" becomes
    	// concat('don',"'",'t').
    	if(str.indexOf('\'') < 0){
    		return "'" + str + "'";
    	}
    	int n = str.length();
    	StringBuilder buf = new StringBuilder("concat('");
    	for(int j = 0;j < n;j ++){
    		char ch = str.charAt(j);     		
    		if(ch == '\''){
    			buf.append("',\"'\",'");
    		}else{
    			buf.append(ch);
    		}
    	}    	
    	buf.append("')");
    	return buf.toString();
    }
    
    /**
     * Each non-blank keyword is trimmed, lowercased and quoted, and gives four ORed
     * containsIgnoreCase tests; only the very first test has no leading " or ". For example,
     * {"Java"} gives tests on atom:title, atom:author, atom:content and atom:summary against
     * 'java'. The zero and atom prefixes must resolve when the result is compiled.
     */
    public static String generateXPathFromKeywords(final String[] keywordsArray){
    	StringBuilder condition = new StringBuilder();
		for(int i = 0;i < keywordsArray.length;i ++){
			String keyword = keywordsArray[i].trim().toLowerCase();
			if(keyword.length() > 0){
				keyword = encodeString(keyword);
				if(condition.length() == 0){
					condition.append("zero:containsIgnoreCase(atom:title,"  + keyword + ")");
				}else{
					condition.append(" or zero:containsIgnoreCase(atom:title," + keyword + ")");
				}
				condition.append(" or zero:containsIgnoreCase(atom:author," + keyword + ")");
				condition.append(" or zero:containsIgnoreCase(atom:content," + keyword + ")");
				condition.append(" or zero:containsIgnoreCase(atom:summary," + keyword + ")");
			}
		}
		return condition.toString();
    }
	
	private static String processKeyWords(final String keywords){
		if(keywords != null){			
			// Empty pieces from ",," or a trailing comma are blank and produce no terms.
			String[] keywordsArray = keywords.split(",");
			String generated = generateXPathFromKeywords(keywordsArray);
			// An empty expression is mapped to null, so keywords that are all blank count as
			// missing.
			return generated.length() > 0 ? generated : null;
		}else
			return null;				
	}
}
