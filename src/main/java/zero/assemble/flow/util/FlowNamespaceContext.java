package zero.assemble.flow.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

/**
 * The NamespaceContext implementation.
 */
public class FlowNamespaceContext implements NamespaceContext, Serializable {

	public static final String PZ_NAMESPACE = "http://www.projectzero.org/assemble/flow";

	/**
	 * Generated Serial Version UID
	 */
	private static final long serialVersionUID = 1236753967452217561L;
	
	private Map<String, String> nsmap = new HashMap<String, String>();
	private boolean generatePrefix = false;
	/**
	 * Counter used for generated prefixes ns0, ns1 and so on.
	 */
	private int nsCount = 0;
	
	/**
	 * Constructs an empty context.
	 * @param generatePrefix whether getPrefix generates a prefix for an unknown namespace URI
	 */
	public FlowNamespaceContext(boolean generatePrefix) {
		// This constructor registers none of the predefined prefixes, so the map starts empty.
		this.generatePrefix = generatePrefix;
	}

	/**
	 * The FlowNamespaceContext constructor with the predefined namespaces.
	 */
	public FlowNamespaceContext() {
		super();
		// The empty prefix is bound to no namespace.
		nsmap.put("", "");
		nsmap.put("xml", "http://www.w3.org/XML/1998/namespace");
		nsmap.put("xmlns", "http://www.w3.org/2000/xmlns/");
		nsmap.put("atom", "http://www.w3.org/2005/Atom");
		nsmap.put("zero", "http://www.projectzero.org/assemble/flow");
	}

	/**
	 * @param prefix - prefix of the namespace URI
	 * @return Namespace URI
	 */
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException();
		}

		String ns = nsmap.get(prefix);
		if (ns == null) {
			// An unknown prefix yields "" (no namespace) rather than null.
			ns = "";
		}
		
		return ns;
	}

	/**
	 * @param namespaceURI - the namespace URI
	 * @return prefix 
	 */
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException();
		}
		
		// HashMap order is undefined, so when several prefixes share a URI, any one of them may be
		// returned.
		for (Map.Entry<String, String> entry: nsmap.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				return entry.getKey();
			}
		}
		
		if (generatePrefix) {
			String ns;
			// Prefix names already in use are skipped. For example, if "ns0" was set through
			// setNamespace, the first generated prefix is "ns1". The new binding is stored, so the
			// same URI gets the same prefix next time.
			do {
				ns = "ns" + nsCount++;
			} while (nsmap.containsKey(ns));
			nsmap.put(ns, namespaceURI);
			return ns;
		}

		// Null is returned only when the URI is unbound and prefix generation is off.
		return null;
	}

	/**
	 * @return iterator to the keyset
	 */
	public Iterator<String> getPrefixes() {
		// Lists every prefix, whatever namespace it is bound to.
		return nsmap.keySet().iterator();
	}

	/**
	 * @param namespaceURI namespace
	 * @return iterator over the prefixes bound to the namespace
	 */
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();

		for (Map.Entry<String, String> entry: nsmap.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				prefixes.add(entry.getKey());
			}
		}
		return prefixes.iterator();
	}

	/**
	 * Add the namespaces to the list
	 * @param prefix the prefix to be added
	 * @param namespaceURI the namespace to be added
	 */
	public void setNamespace(String prefix, String namespaceURI) {
		// Replaces any existing binding for the same prefix.
		nsmap.put(prefix, namespaceURI);
	}

	/**
	 * Set namespaces
	 * @param namespaceMap the map of namespaces (prefix with namespace URI)
	 */
	public void setNamespaces(Map<String, String> namespaceMap) {
		for (Map.Entry<String, String> entry: namespaceMap.entrySet()) {
			setNamespace(entry.getKey(), entry.getValue());
		}
	}
}
