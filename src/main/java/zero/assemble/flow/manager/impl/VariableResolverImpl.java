/*
 * Stores a flow instance's variables in insertion order, with every access synchronized on this
 * object. prepareSerialization must run before the owning context is written: it swaps each DOM
 * Node value for an XMLText holding its XML. getVariable swaps it back to a parsed Document the
 * first time the variable is read.
 */
package zero.assemble.flow.manager.impl;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zero.assemble.flow.core.VariableResolver;

/**
 * The variables of one flow instance. DOM values are kept as XML text while the instance is
 * serialized and read back as DOM documents.
 */
public class VariableResolverImpl implements VariableResolver {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

    /** A DOM value in its serializable form. */
    private static class XMLText implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String xml;

        XMLText(Node node) throws Exception {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
            xml = writer.toString();
        }

        Node toNode() throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware, so the rebuilt document keeps the namespaces of its elements and
            // attributes.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getVariable(String name) {
        Object value = variables.get(name);
        if (value instanceof XMLText) {
            try {
                value = ((XMLText) value).toNode();
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot read the XML value of variable " + name, ex);
            }
            // The parsed document replaces the text, so the XML is parsed once and later reads
            // return the same Document object.
            variables.put(name, value);
        }
        return (T) value;
    }

    public synchronized void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public synchronized void unsetVariable(String name) {
        variables.remove(name);
    }

    public synchronized boolean hasVariable(String name) {
        return variables.containsKey(name);
    }

    public synchronized Map<String, Object> getVariables() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // Names are copied first because getVariable may replace values while the loop runs;
        // stored XML text comes back as a Document.
        for (String name : variables.keySet().toArray(new String[0])) {
            result.put(name, getVariable(name));
        }
        return result;
    }

    public synchronized void prepareSerialization() {
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            if (entry.getValue() instanceof Node) {
                try {
                    // setValue through the entry is allowed during iteration; converted values
                    // stay as text in memory until read again, and if one conversion fails, the
                    // entries already converted stay converted.
                    entry.setValue(new XMLText((Node) entry.getValue()));
                } catch (Exception ex) {
                    throw new IllegalStateException("Cannot write the XML value of variable " + entry.getKey(), ex);
                }
            }
        }
    }
}
