/*
 * Loop wrapper that runs an inner composite once for each element of a collection computed by the
 * condition expression. On the first call it evaluates the expression and turns a List, array or
 * NodeList into a List. It then stores that list, a counter and the current item as flow
 * variables; later calls read the list back. Each time the inner composite finishes a pass, the
 * children are re-initialized, the next item is set and the inner composite restarts, until the
 * counter reaches the list size.
 */
package zero.assemble.flow.core.activity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.VariableResolver;

public class ForEachActivity extends CompositeActivityDelegate {

    private static final long serialVersionUID = 8353796654981158577L;

    private Expression condition;

    public ForEachActivity(CompositeActivity inner) {
        super(inner);
    }

    /**
     * Flow variable that holds the element for the current pass; it defaults to _item, so nested
     * loops that both keep the default overwrite each other's item.
     */
    private String itemName = "_item";

    public Expression getCondition() {
        return condition;
    }

    public void setCondition(Expression condition) {
        this.condition = condition;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @SuppressWarnings("unchecked")
    public List<Activity> nextChildren(ActivityContext activityContext, Activity child) {
        VariableResolver variableResolver = activityContext.getFlowContext().getVariableResolver();
        // Loop state is kept in flow variables keyed by the activity name; for example, a loop
        // named items uses _items_list and _items_counter.
        String listName = "_" + getName() + "_list";
        String counterName = "_" + getName() + "_counter";

        List list = null;
        if (child == null) {
            Object obj = null;
            try {
                obj = condition.eval(variableResolver);
            }
            catch (ExpressionException ex) {
                throw new FlowException("Failed to evaluate input of <for-each> activity '"
                        + this.getName() + "'", ex);
            }

            // A null input completes the loop immediately without running any child.
            if (obj == null) {
                return null;
            }
            else if (obj instanceof List) {
                list = (List) obj;
            }
            else if (obj.getClass().isArray()) {
                list = asList(obj);
            }
            else if (obj instanceof NodeList) {
                NodeList nl = (NodeList) obj;
                int n = nl.getLength();
                list = new ArrayList(n);
                for (int i = 0; i < n; i++) {
                    list.add(nl.item(i));
                }
            }
            else {
                // Any other non-null value, including a collection that is not a List, is
                // rejected.
                throw new FlowException("The input of <for-each> activity '" + this.getName()
                        + "' should be an array, org.w3c.dom.NodeList"
                        + " or Object implements the java.lang.Iterable!");
            }

            // An empty input completes the loop at once, before any loop variable is set.
            if (list.size() == 0) {
                return null;
            }

            // The counter always holds the index of the next item to use: it starts at 1 because
            // the item at index 0 is already current.
            variableResolver.setVariable(listName, list);
            variableResolver.setVariable(counterName, 1);
            variableResolver.setVariable(itemName, list.get(0));
        }
        else {
            // On resume, the list comes from the variable stored at the start of the loop.
            list = (List) variableResolver.getVariable(listName);
        }

        // The inner composite decides what follows child within the current pass, and null means
        // the pass is done.
        List<Activity> result = inner.nextChildren(activityContext, child);
        // This is a loop because a fresh pass can also return null at once. Each pass uses one
        // item. With three items, after the first pass the counter is 1, so index 1 becomes the
        // item and the counter becomes 2. After the third pass the counter 3 equals size 3, so the
        // list and counter variables are cleared and null completes the loop. The item variable
        // keeps the last element.
        while (result == null) {
            int counter = (Integer)variableResolver.getVariable(counterName);
            if (counter >= list.size()) {
                variableResolver.unsetVariable(listName);
                variableResolver.unsetVariable(counterName);
                break;
            }
            else {
                // Children are re-initialized before each new pass so they can run again, and the
                // inner composite restarts from its first child.
                initilazeChildren(activityContext);
                variableResolver.setVariable(itemName, list.get(counter++));
                variableResolver.setVariable(counterName, counter);
                result = inner.nextChildren(activityContext, null);
            }
        }

        return result;
    }

    public String getType() {
        return "for-each";
    }

    /**
     * Copies each element of an array of any component type, including primitive types, whose
     * values Array.get returns boxed.
     */
    private List asList(Object array) {
        int length = Array.getLength(array);
        List list = new ArrayList(length);
        for (int i = 0; i < length;) {
            list.add(Array.get(array, i++));
        }
        return list;
    }
}
