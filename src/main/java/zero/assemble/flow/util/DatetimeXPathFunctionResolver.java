package zero.assemble.flow.util;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Datetime XPath Function Resolver
 * 
 */
public class DatetimeXPathFunctionResolver implements XPathFunctionResolver {

	private static final String CLASS_NAME = DatetimeXPathFunctionResolver.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, DatetimeXPathFunctionResolver.class.getPackage().getName() + ".messages");

	/**
	 * The DatetimeXPathFunctionResolver constructor.
	 */
	protected DatetimeXPathFunctionResolver() {
		super();
	}

	/**
	 * It resolve the supported XPath function and return the XPathFunction object.
	 * @param functionName - the QNanme of the extension XPath function
	 * @param arity - the number of arguments of the extension XPath function
	 * @return the XPathFunction object that would be used to execute the extension XPath function.
	 */
	public XPathFunction resolveFunction(QName functionName, int arity) {

		// Delegates to resolveFunctions.
		return resolveFunctions(functionName, arity);
	}

	/**
	 * Both functions live in the flow namespace, which is bound to the "zero" prefix in the
	 * default FlowNamespaceContext.
	 */
	private static final QName afterQN = new QName(FlowNamespaceContext.PZ_NAMESPACE, "after");
	private static final QName beforeQN = new QName(FlowNamespaceContext.PZ_NAMESPACE, "before");

	/**
	 * @param functionName - the QNanme of the extension XPath function
	 * @param arity - the number of arguments of the extension XPath function
	 * @return the XPathFunction object that would be used to execute the extension XPath function.
	 */
	public XPathFunction resolveFunctions(QName functionName, int arity) {

		// Arity is not checked here. evaluate rejects any argument count other than 2.
		if (functionName.equals(afterQN)) {
			return new After();
		} else if (functionName.equals(beforeQN)) {
			return new Before();
		}

		return null; // return null here for the next resolver in the case of multiple function resolvers is supported.
	}

	/**
	 * Before function
	 */
	private static class Before implements XPathFunction {
		/**
		 * @param args - the list of parameters of the before function
		 * @return the result object of the before function
		 */
		public Object evaluate(@SuppressWarnings("rawtypes") List args) throws XPathFunctionException {

			if (args.size() != 2) {
				throw new XPathFunctionException("The extension XPath function 'before' only allows 2 parameters!");
			}

			// The first argument may be a String, a Node or a NodeList. The second must be a
			// String, otherwise the cast throws ClassCastException.
			Date date = parseDatetime(args.get(0));
			if (date == null) {
				throw new XPathFunctionException("Could not convert argument into datetime!");
			}
			String checkDate = (String) args.get(1);

			Date normDate = getNormDateForComparison(checkDate);

			// Returns a Boolean, which the XPath engine uses as the function result.
			return date.before(normDate);
		}
	}

	/**
	 * After function
	 */
	private static class After implements XPathFunction {
		/**
		 * @param args - the list of parameters of the after function
		 * @return the result object of the after function
		 */
		public Object evaluate(@SuppressWarnings("rawtypes") List args)	throws XPathFunctionException {

			if (args.size() != 2) {
				throw new XPathFunctionException("The extension XPath function 'before' only allows 2 parameters!");
			}

			Date date = parseDatetime(args.get(0));
			if (date == null) {
				throw new XPathFunctionException("Could not convert argument into datetime!");
			}
			String checkDate = (String) args.get(1);

			Date normDate = getNormDateForComparison(checkDate);

			return date.after(normDate);
		}
	}

	/**
	 * Parses a String, a Node or the first node of a NodeList as a datetime.
	 * 
	 * @param arg - the argument to be checked for datetime value
	 * @return the parsed datetime
	 */
	public static Date parseDatetime(Object arg) {

		String datetimeStr = null;

		if (arg instanceof String) {
			datetimeStr = (String) arg;
		} else if (arg instanceof Node) {
			datetimeStr = ((Node) arg).getTextContent();
		} else if (arg instanceof NodeList) {
			// Only the first node of the list is read and the rest are ignored.
			NodeList nodes = (NodeList) arg;
			if (nodes.getLength() == 0) {
				return null;
			}
			datetimeStr = nodes.item(0).getTextContent();
		} else {
			throw new RuntimeException("Could not convert argument type into datetime!");
		}

		// Returns null when the node list is empty or no supported date format matches.
		return DateUtil.parseDate(datetimeStr);
	}

	/**
	 * If the value is a duration (e.g. P1D or -P1D), it is added to the current date;
	 * otherwise the value is parsed as a date.
	 * 
	 * @param dateStr - the date string
	 * @return the normalized date
	 */
	private static Date getNormDateForComparison(String dateStr) {

		// A "P" at position 0 or 1 marks a duration, so an optional sign is allowed. For example,
		// "-P1D" means the current time minus one day.
		int indexOfSign = dateStr.indexOf("P");
		if (indexOfSign > -1 && indexOfSign <= 1) {

			// The result depends on when the expression is evaluated.
			Date normDate = new Date();

			try {
				Duration duration = DatatypeFactory.newInstance().newDuration(dateStr);
				duration.addTo(normDate);
			} catch (DatatypeConfigurationException e) {
				throw new RuntimeException(e);
			}
			return normDate;
		}

		return DateUtil.parseDate(dateStr);
	}
}
