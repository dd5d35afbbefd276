package zero.assemble.flow.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The central XPathFunctionResolver. When asked, it delegates to the configured resolvers to
 * handle the actual XPathFunction resolution, and falls back to the built-in XPath functions.
 */
public class FlowXPathFunctionResolver implements XPathFunctionResolver {

	private static final String CLASS_NAME = FlowXPathFunctionResolver.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowXPathFunctionResolver.class.getPackage().getName() + ".messages");
	
	public static final String XPATHFUNCTIONRESOLVER_URI = "/config/assemble/flow/XPathFunctionResolver";
	
	/**
	 * Built when the class is loaded. The configured resolver list is read only once here, so
	 * later configuration changes are not seen.
	 */
	public static final FlowXPathFunctionResolver instance = new FlowXPathFunctionResolver();
	
	private List<XPathFunctionResolver> resolvers = new ArrayList<XPathFunctionResolver>();
	
	/**
	 * The FlowXPathFunctionResolver constructor.
	 */
	protected FlowXPathFunctionResolver() {
		super();
		
		@SuppressWarnings("unchecked")
		List<String> resolverNames = (List<String>)GlobalContext.zget(XPATHFUNCTIONRESOLVER_URI);
		if (resolverNames != null) {
			for (String className : resolverNames) {
				XPathFunctionResolver resolver = loadXPathFunctionResolver(className);
				
				// Classes that fail to load are logged and skipped, and the remaining resolvers
				// are still used.
				if (resolver != null) {
					resolvers.add(resolver);
				}
			}
		}
		
	}

	/**
	 * @param className - resolver class name
	 * @return the XPathFunctionResolver
	 */
	private XPathFunctionResolver loadXPathFunctionResolver(String className) {
		
		try {
			Class<?> clazz = Class.forName(className);
			// The class must implement XPathFunctionResolver and have an accessible no-argument
			// constructor.
			return (XPathFunctionResolver)clazz.newInstance();
		} catch (ClassNotFoundException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadXPathFunctionResolver", "LOAD_XPATHFUNCTIONRESOLVER_FAILURE", new Object[]{className, e});
		} catch (IllegalAccessException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadXPathFunctionResolver", "LOAD_XPATHFUNCTIONRESOLVER_FAILURE", new Object[]{className, e});
		} catch (InstantiationException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadXPathFunctionResolver", "LOAD_XPATHFUNCTIONRESOLVER_FAILURE", new Object[]{className, e});
		} catch (RuntimeException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadXPathFunctionResolver", "LOAD_XPATHFUNCTIONRESOLVER_FAILURE", new Object[]{className, e});
		} 
		
		return null;
	}
	
	/**
	 * It will try to resolve the extension function by delegating to appropriate resolvers.
	 * 
	 * @param functionName - the QNanme of the extension XPath function
	 * @param arity - the number of arguments of the extension XPath function
	 * @return the XPathFunction object that would be used to execute the extension XPath function.
	 */
	public XPathFunction resolveFunction(QName functionName, int arity) {
		
		XPathFunction func = null;
		
		// The first non-null result wins, so configured resolvers take precedence over built-in
		// functions with the same name.
		for (XPathFunctionResolver resolver : resolvers) {
			func = resolver.resolveFunction(functionName, arity);
			if (func != null) {
				return func;
			}
		}
		
		func = resolveFunctionByDefault(functionName, arity);
		
		return func;
	}

	private static final QName lowerCaseQN = new QName(FlowNamespaceContext.PZ_NAMESPACE, "toLowerCase");
	private static final QName upperCaseQN = new QName(FlowNamespaceContext.PZ_NAMESPACE, "toUpperCase");
	private static final QName containsIgnoreCaseQN = new QName(FlowNamespaceContext.PZ_NAMESPACE, "containsIgnoreCase");
	private static final QName equalsIgnoreCaseQN = new QName(FlowNamespaceContext.PZ_NAMESPACE, "equalsIgnoreCase");

	/**
	 * Resolve the built-in XPath functions.
	 * 
	 * @param functionName - the QNanme of the extension XPath function
	 * @param arity - the number of arguments of the extension XPath function
	 * @return the XPathFunction object that would be used to execute the extension XPath function.
	 */
	public XPathFunction resolveFunctionByDefault(QName functionName, int arity) {

		// Built-in functions match on both name and arity. A call with the wrong number of
		// arguments falls through to null.
		if (functionName.equals(lowerCaseQN) && arity == 1) {
			return new XPathUtils.LowerCase();
		} else if (functionName.equals(upperCaseQN) && arity == 1) {
			return new XPathUtils.UpperCase();
		} else if (functionName.equals(containsIgnoreCaseQN) && arity == 2) {
			return new XPathUtils.ContainsIgnoreCase();
		} else if (functionName.equals(equalsIgnoreCaseQN) && arity == 2) {
			return new XPathUtils.EqualsIgnoreCase();
		}
		
		// Logged for every lookup that no resolver and no built-in function handles.
		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "resolveFunctionByDefault", "CANNOT_RESOLVE_XPATH_FUNCTION", new Object[]{functionName, arity});
		return null;
	}
}
