/*
 * Reads a flow file into a DOM, checks that its root is <flow> with exactly one child element, and
 * builds the activity tree by recursion through parseActivity, which dispatches on the tag name.
 * Container tags add their child elements as activities through addChildren, while assign and the
 * generic event activity read their child elements themselves. The result is a FlowImpl, validated
 * only when asked.
 */
package zero.assemble.flow.manager.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.core.activity.BaseCompositeActivity;
import zero.assemble.flow.core.activity.EmptyActivity;
import zero.assemble.flow.core.activity.EventActivity;
import zero.assemble.flow.core.activity.ForEachActivity;
import zero.assemble.flow.core.activity.ParallelActivity;
import zero.assemble.flow.core.activity.SequenceActivity;
import zero.assemble.flow.core.activity.WaitActivity;
import zero.assemble.flow.core.activity.WhileActivity;
import zero.assemble.flow.expression.CopyExpression;
import zero.assemble.flow.expression.GroovyExpression;
import zero.assemble.flow.manager.Parser;

/**
 * Parses a flow file (*.flow), XML such as:
 * 
 * <pre>
 * &lt;flow name="orders" persist="on"&gt;
 *   &lt;sequence name="main"&gt;
 *     &lt;assign name="init"&gt;&lt;copy to="items" from="['a', 'b', 'c']"/&gt;&lt;/assign&gt;
 *     &lt;for-each name="loop" input="items" item="it"&gt;...&lt;/for-each&gt;
 *     &lt;while name="count" condition="i &amp;lt; 3"&gt;...&lt;/while&gt;
 *     &lt;parallel name="both"&gt;...&lt;/parallel&gt;
 *     &lt;wait name="pause" timeout="5"/&gt;
 *     &lt;POSTJMSMessage name="send" destination="orders"&gt;&lt;input from="order"/&gt;&lt;/POSTJMSMessage&gt;
 *     &lt;empty name="done"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/flow&gt;
 * </pre>
 * 
 * The flow holds one root activity. Expressions are Groovy over the flow variables. The bodies of
 * for-each and while are sequences. Any other element is an activity that its handlers perform: the
 * event &lt;element&gt;Activity is fired with its attributes and the values of its inputs. A flow's name defaults to the file name, persist to "on", an
 * activity's name to its type and number.
 */
public class XMLFlowParser implements Parser {

    /**
     * Numbers unnamed activities and is never reset: the first two unnamed empty elements give
     * "empty1" and "empty2", and a later file parsed by the same parser continues from 3.
     */
    private int count = 0;

    public Flow parse(File file, boolean validate) throws Exception {
        // The factory defaults leave the document not namespace-aware, so tag names are compared
        // as written, prefixes included.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        List<Element> activities = getElements(root);
        // Only element children count; text and comments between them are ignored.
        if (!"flow".equals(root.getTagName()) || activities.size() != 1) {
            throw new FlowException("The flow file " + file + " must hold one <flow> element with one activity");
        }
        // Everything from the last dot on is dropped: "orders.flow" gives "orders".
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        if (root.hasAttribute("name")) {
            name = root.getAttribute("name");
        }
        PersistPolicy policy = PersistPolicy.on;
        if (root.hasAttribute("persist")) {
            // The value must match a PersistPolicy constant exactly, such as on, off or failed, or
            // valueOf throws IllegalArgumentException.
            policy = PersistPolicy.valueOf(root.getAttribute("persist"));
        }
        Flow flow = new FlowImpl(name, policy, parseActivity(activities.get(0)));
        if (validate) {
            flow.validate();
        }
        return flow;
    }

    private static List<Element> getElements(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String getRequired(Element element, String attribute) {
        // hasAttribute separates a missing attribute from an empty one; an empty value passes.
        if (!element.hasAttribute(attribute)) {
            throw new FlowException("<" + element.getTagName() + "> needs the attribute '" + attribute + "'");
        }
        return element.getAttribute(attribute);
    }

    private <T extends BaseCompositeActivity> T addChildren(T composite, Element element) {
        for (Element child : getElements(element)) {
            composite.add(parseActivity(child));
        }
        return composite;
    }

    private Activity parseActivity(Element element) {
        String type = element.getTagName();
        // A name attribute, even an empty one, is used as given; the counter advances only for
        // unnamed elements.
        String name = element.hasAttribute("name") ? element.getAttribute("name") : type + (++count);
        if ("empty".equals(type)) {
            return new EmptyActivity(name);
        } else if ("assign".equals(type)) {
            AssignActivity assign = new AssignActivity(name);
            // Every child is read as a copy whatever its tag name, and each needs both to and
            // from.
            for (Element copy : getElements(element)) {
                String to = getRequired(copy, "to");
                String from = getRequired(copy, "from");
                assign.addCopy(to, from, new CopyExpression(to, new GroovyExpression(from)));
            }
            return assign;
        } else if ("sequence".equals(type)) {
            return addChildren(new SequenceActivity(name), element);
        } else if ("parallel".equals(type)) {
            return addChildren(new ParallelActivity(name), element);
        } else if ("for-each".equals(type)) {
            // The body sequence takes the for-each's name, and the input expression is set as the
            // for-each's condition; item is optional.
            ForEachActivity forEach = new ForEachActivity(addChildren(new SequenceActivity(name), element));
            forEach.setCondition(new GroovyExpression(getRequired(element, "input")));
            if (element.hasAttribute("item")) {
                forEach.setItemName(element.getAttribute("item"));
            }
            return forEach;
        } else if ("while".equals(type)) {
            // As with for-each, the body sequence carries the element's name.
            return new WhileActivity(addChildren(new SequenceActivity(name), element),
                    new GroovyExpression(getRequired(element, "condition")));
        } else if ("wait".equals(type)) {
            // A non-numeric timeout makes parseInt throw NumberFormatException.
            return new WaitActivity(name, Integer.parseInt(getRequired(element, "timeout")));
        }
        // Any other tag becomes an event activity, and every attribute, name included, is passed
        // on.
        HashMap<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        ArrayList<Expression> inputs = new ArrayList<Expression>();
        for (Element input : getElements(element)) {
            // Only <input> children are allowed here, each turned into a Groovy expression from
            // its from attribute, in document order.
            if (!"input".equals(input.getTagName())) {
                throw new FlowException("Unknown element <" + input.getTagName() + "> in <" + type + ">");
            }
            inputs.add(new GroovyExpression(getRequired(input, "from")));
        }
        return new EventActivity(name, type, attributes, inputs);
    }
}
