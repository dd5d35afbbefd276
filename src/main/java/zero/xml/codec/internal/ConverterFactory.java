/*
 * Finds the Converter class configured in GlobalContext for a bean's class and creates an instance
 * of it. A name lookup tries the global key "/config/xml/converters#<class>" first and then the
 * element-scoped key "/config/xml/converters/<element>#<class>". getConverter tries the bean's own
 * class name first, and only when nothing is configured does it walk the registered list of
 * derived types, using the first one the bean is an instance of. The class found is created
 * through its no-argument constructor, and any reflection failure is logged at SEVERE and rethrown
 * as a RuntimeException.
 */
package zero.xml.codec.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.xml.codec.Converter;

public class ConverterFactory {

	private static final String CLASS_NAME                 = ConverterFactory.class.getCanonicalName();
	private static final Logger logger                     = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/**
	 * Key prefix for converter names; "#" plus a class name is appended, optionally after "/" plus
	 * an element name.
	 */
	private static final String Config_Xml_converters = "/config/xml/converters";

	/**
	 * Key for a list of class names matched by instanceof; "/" plus an element name gives an
	 * element-scoped list that is appended to the global one.
	 */
	private static final String Config_Xml_derivedConverters = "/config/xml/derivedConverters";

	/**
	 * Resolves by the given class name only, with no derived-type search; returns null when no
	 * converter is configured and a new instance on every successful call.
	 */
	public static Converter getConverterFromName(String clazzname, String element) {
		String METHOD_NAME = "getConverterFromName";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { clazzname, element });
		}

		String converterClazzName                              = getConverterClazzName(clazzname, element);
		if (converterClazzName == null) {return null;}

		try {
			// Class.newInstance needs an accessible no-argument constructor; a configured class
			// that does not implement Converter fails the cast with a ClassCastException, which
			// none of the catches below handles.
			return (Converter) Class.forName(converterClazzName).newInstance();
		} catch (ClassNotFoundException e) {
			LogHelper.log(logger,Level.SEVERE, CLASS_NAME, "getConverter", e.getClass().getSimpleName()+" on custom converter "+converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "+converterClazzName,e);
		} catch (InstantiationException e) {
			LogHelper.log(logger,Level.SEVERE, CLASS_NAME, "getConverter", e.getClass().getSimpleName()+" on custom converter "+converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "+converterClazzName,e);
		} catch (IllegalAccessException e) {
			LogHelper.log(logger,Level.SEVERE, CLASS_NAME, "getConverter", e.getClass().getSimpleName()+" on custom converter "+converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "+converterClazzName,e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, "getConverterFromName");
			}
		}	
	}
	
	/**
	 * The bean must be non-null because its runtime class is read. Example: for a
	 * java.util.ArrayList bean and element "item", the keys tried are
	 * "/config/xml/converters#java.util.ArrayList", then
	 * "/config/xml/converters/item#java.util.ArrayList", and only then the derived list.
	 */
	public static Converter getConverter(Object bean, String element) {
		String METHOD_NAME = "getConverter";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { bean, element });
		}

		// The exact lookup runs first so that a converter registered for the concrete class wins
		// over one registered for a supertype or interface it implements.
		String converterClazzName                              = getExactConverter(bean, element);
		if (converterClazzName == null) {
			converterClazzName                                 = getDerivedConverter(bean, element);
		}
		
		if (converterClazzName == null) {return null;}

		try {
			return (Converter) Class.forName(converterClazzName).newInstance();
		} catch (ClassNotFoundException e) {
			LogHelper.log(logger,Level.SEVERE, CLASS_NAME, "getConverter", e.getClass().getSimpleName()+" on custom converter "+converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "+converterClazzName,e);
		} catch (InstantiationException e) {
			LogHelper.log(logger,Level.SEVERE, CLASS_NAME, "getConverter", e.getClass().getSimpleName()+" on custom converter "+converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "+converterClazzName,e);
		} catch (IllegalAccessException e) {
			LogHelper.log(logger,Level.SEVERE, CLASS_NAME, "getConverter", e.getClass().getSimpleName()+" on custom converter "+converterClazzName, e);
			throw new RuntimeException("Exception on custom converter "+converterClazzName,e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, "getConverter");
			}
		}		
	}
	
	private static String getExactConverter(Object bean, String element) {
		String METHOD_NAME = "getExactConverter";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { bean, element });
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
		
		return getConverterClazzName(bean.getClass().getName(), element);
	}
	
	/**
	 * Returns the converter of the first registered type the bean is an instance of. Global
	 * entries come before element-scoped ones, so they take precedence. A matching entry with no
	 * converter configured returns null straight away without trying later entries.
	 */
	private static String getDerivedConverter(Object bean, String element) {
		String METHOD_NAME = "getDerivedConverter";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { bean, element });
		}

		// Collections.EMPTY_LIST is passed as the default for an absent key; the null check below
		// still guards the case where the lookup yields null.
		List<String> registeredDerivedConverters = GlobalContext.zget(Config_Xml_derivedConverters, Collections.EMPTY_LIST);
		if (element != null) {
			if (registeredDerivedConverters != null) {
				// copy so neither the configured list nor the immutable default is modified
				registeredDerivedConverters = new ArrayList<String>(registeredDerivedConverters);
				registeredDerivedConverters.addAll(GlobalContext.zget(Config_Xml_derivedConverters+"/"+element.toString(), Collections.EMPTY_LIST));
			} else {
				// With no global list, only the element-scoped list is used.
				registeredDerivedConverters = GlobalContext.zget(Config_Xml_derivedConverters+"/"+element.toString(), Collections.EMPTY_LIST);
			}
		}		

		for(String registeredDerivedConverter : registeredDerivedConverters) {
			try {
				// Class.forName loads and initializes each listed class; isInstance accepts
				// subclasses and interface implementations. Names that cannot be loaded are logged
				// as a warning and skipped.
				if (  Class.forName(registeredDerivedConverter).isInstance(bean) ) {
					return getConverterClazzName(registeredDerivedConverter,element);
				}
			} catch (ClassNotFoundException cnfe) {
				if (logger.isLoggable(Level.WARNING)) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, "INVALID_CLASS", registeredDerivedConverter, cnfe);
				}
			} finally {
				if (logger.isLoggable(Level.FINER)) {
					logger.exiting(CLASS_NAME, METHOD_NAME);
				}
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
		return null;
	}

	/**
	 * The global key is tried before the element-scoped one, so a global registration for a class
	 * overrides any per-element registration. The element key is consulted only when element is
	 * non-null. Returns null when neither key is set.
	 */
	private static String getConverterClazzName(String clazzName, String element) {
		final String METHOD_NAME = "getConverterClazzName";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { clazzName, element });
		}
		
		String converterClazzName = GlobalContext.zget(Config_Xml_converters+"#"+clazzName);
		if (element != null && converterClazzName == null) {
			converterClazzName = GlobalContext.zget(Config_Xml_converters+"/"+element.toString()+"#"+clazzName);
		}
		if (converterClazzName != null && logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger,Level.FINE, CLASS_NAME, METHOD_NAME, "Custom converter {0} registered for class {1}",new Object[]{converterClazzName,clazzName});
		}
		
		if (logger.isLoggable(Level.FINER)) {logger.exiting(CLASS_NAME, METHOD_NAME);}	
		return converterClazzName;
	}
	
}
