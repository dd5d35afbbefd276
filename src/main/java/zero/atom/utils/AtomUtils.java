package zero.atom.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Defines some utility constants and methods.
 *
 */
public class AtomUtils {

	private static final String CLASS_NAME = AtomUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
	        "zero.atom.messages");

	public static final String COLLECTION_URI_NO_REQUEST = "http://defaulturi";
	public static final String MEMBER_ID_NO_ID = "defaultid";

	/**
	 * Creates the path to the config atom resource. If the {@code pluralGroup} is
	 * null the standard config/atom path is used.
	 * <p>
	 * Result: /config/atom or /config/{pluralGroup}/atom
	 * </p>
	 *
	 * @param pluralGroup
	 *            - the plural name of the requested resource.
	 *
	 * @return the path to the config file.
	 */
	public static String config_resource_atom(String pluralGroup) {

		// For example, "members" gives "/config/members/atom".
		return (pluralGroup == null) ? "/config/atom"
		        : "/config/" + pluralGroup + "/atom";
	}

	/**
	 * Creates the path to the config atom edit resource. If {@code pluralGroup} is
	 * null the standard config/atom/edit path is created.
	 * <p>
	 * Result: /config/atom/edit or /config/{pluralGroup}/atom/edit
	 * </p>
	 *
	 * @param pluralGroup
	 *            - the plural name of the requested resource.
	 *
	 * @return the path to the edit atom config file.
	 */
	public static String config_resource_atom_edit(String pluralGroup) {
		return (pluralGroup == null) ? "/config/atom/edit"
		        : "/config/" + pluralGroup + "/atom/edit";
	}

	/**
	 * Builds a uri to the resource specific atom configuration. If the
	 * pluralGroup is null, {@code "/config/atom"} is returned.
	 *
	 * @param pluralGroup
	 *            - the plural name of the requested resource.
	 *
	 * @return the atom configuration to read.
	 */
	public static String configSourceAtomUri(String pluralGroup) {

		final String METHOD_NAME = "configSourceAtomUri";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
			        new Object[] { pluralGroup });
		}

		String result;

		// A null group yields "/config/atom", the same path config_resource_atom(null) returns.
		if (pluralGroup != null) {
			result = config_resource_atom(pluralGroup);
		} else {
			result = "/config/atom";
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}

	/**
	 * Is this a writable resource?
	 *
	 * @param pluralGroup
	 *            - name of the plural resource.
	 *
	 * @return true if the resource is writable.
	 */
	public static Boolean isEditableResource(String pluralGroup) {

		final String METHOD_NAME = "isEditableResource";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
			        new Object[] { pluralGroup });
		}

		// Editing defaults to on when a resource is named and to off when none is given.
		Boolean defaultEdit = (pluralGroup != null) ? true : false;
		// The resource-specific edit key gets the global "/config/atom/edit" lookup as its second
		// argument, and that lookup gets the default. With a null group both lookups read the same
		// key. A non-Boolean config value makes this cast throw.
		Boolean result = (Boolean) GlobalContext
		        .zget(config_resource_atom_edit(pluralGroup),
		                GlobalContext.zget("/config/atom/edit", defaultEdit));

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}

	/**
	 * Creates the plural form of the passed in string. It replaces a last
	 * character of y with "ies" and adds s in all other cases.
	 *
	 * @param name
	 *            - the singular name.
	 *
	 * @return the plural form of the name
	 */
	public static String plural(String name) {

		// A null name gives an empty string rather than "s".
		if (name == null) {
			return "";
		}

		// Only a lowercase final "y" is replaced: "category" gives "categories", "member" gives
		// "members", and "" gives "s".
		if (name.endsWith("y")) {
			return name.substring(0, name.length() - 1) + "ies";
		} else {
			return name + "s";
		}
	}

	/**
	 * <p>
	 * Extracts the extension elements of interest from the extension config data.
	 * <p>
	 * The config data will be in the following format:
	 *
	 * <pre><code>"extensions" : [
	 *          {"prefix" : "cos", "namespace" : "urn:ietf:params:xml:ns:cosXXX", "keys" : ["authorization_code" , "best_qos" ]},
	 *          {"prefix" : "exim", "namespace" : "urn:ietf:params:xml:ns:eximXXX", "keys" : ["tradeId" , "sourceSystem"]}]</code></pre>
	 * <p>
	 * Entries missing a prefix or namespace are skipped.
	 *
	 * @param configDataList
	 *            - a configuration extensions list, possibly containing the all of
	 *            the extensions and their keys.
	 *
	 * @return the filtered list of entry extensions map.
	 */
	public static List<Map<String, Object>> getExtensionConfig(
	        List<Object> configDataList) {

		final String METHOD_NAME = "getExtensionConfig";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
			        new Object[] { configDataList });
		}

		Map<String, Object> result = null;
		// A null list yields an empty list, never null.
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

		// if the data exists...
		if (configDataList != null) {

			resultList = new ArrayList<Map<String, Object>>();

			for (Object configData : configDataList) {

				// Elements that are not Maps are skipped without error.
				if (configData instanceof Map) {

					Map<String, Object> configDataMap = (Map<String, Object>) configData;

					Set<String> keys = null;
					String prefix = null;
					String namespace = null;

					if (configData != null) {

						// getKeys never returns null, so a missing "keys" entry still passes the
						// check below with an empty set. Only prefix and namespace decide whether
						// an entry is kept.
						keys = getKeys(configDataMap.get("keys"));
						// A prefix or namespace that is not a String makes these casts throw
						// ClassCastException.
						prefix = (String) configDataMap.get("prefix");
						namespace = (String) configDataMap.get("namespace");
					}

					if ((keys != null) && (namespace != null)
					        && (prefix != null)) {
						// Each kept entry is copied into a new map holding only keys, namespace
						// and prefix.
						result = new HashMap<String, Object>();
						result.put("keys", keys);
						result.put("namespace", namespace);
						result.put("prefix", prefix);
						resultList.add(result);
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, resultList);
		}

		return resultList;
	}

	/**
	 * <p>
	 * Extract the keys for the content root element for the resource. The
	 * configuration is looked up under "/entry#content" in the request, the
	 * resource and the default atom configuration. It can be a Map with a
	 * "keys" value, a List of keys or a single key.
	 * </p>
	 *
	 * @param resourceName
	 *            - the name of the plural
	 *
	 * @return a map with the content type and the set of keys, or null
	 */
	public static Map<String, Object> getContentConfig(String resourceName) {
		final String METHOD_NAME = "getContentConfig";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
			        new Object[] { resourceName });
		}

		Map<String, Object> result = null;

		String uriKey = "#content";
		String uriSeg = "/entry" + uriKey;

		// The request value is read first, with the resource config and then the default config
		// nested as its second arguments. For "members" the middle key is
		// "/config/members/atom/entry#content".
		Object configData = GlobalContext.zget("/request/atom" + uriSeg,
		        GlobalContext.zget(
		                configSourceAtomUri(resourceName) + uriSeg,
		                GlobalContext.zget("/config/atom" + uriSeg, null)));

		// A Map contributes only its "keys" value; a Map without one leaves null, so the result is
		// null.
		if (configData instanceof Map) {
			configData = ((Map<String, Object>) configData).get("keys");
		}

		if (configData != null) {
			Set<String> keys = getKeys(configData);
			// getKeys never returns null, so any non-null config gives a result; a value that is
			// neither a List nor a String gives an empty key set.
			if (keys != null) {
				result = new HashMap<String, Object>();
				result.put("type", "xoxo");
				result.put("keys", keys);
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}

	/**
	 * Anything that is neither a List nor a String gives an empty set, never null.
	 */
	private static Set<String> getKeys(Object list) {

		Set<String> keys;

		if (list instanceof List) {
			keys = getKeys((List) list);
		} else if (list instanceof String) {
			keys = getKeys((String) list);
		} else {
			keys = new HashSet<String>();
		}

		return keys;
	}

	private static Set<String> getKeys(List list) {

		Set<String> keys = new HashSet<String>();

		for (Object aList : list) {
			// Each element is cast to String, so a non-String element throws ClassCastException.
			keys.addAll(getKeys((String) aList));
		}
		return keys;
	}

	// "*" and "+" select all keys.
	private static Set<String> getKeys(String list) {
		Set<String> keys = new HashSet<String>();

		if (("*".equals(list)) || ("+".equals(list))) {
			// The marker replaces the wildcard, so "*" or "+" itself never appears in the set.
			keys.add("all_keys");
		} else {
			keys.add(list);
		}

		return keys;
	}
}
